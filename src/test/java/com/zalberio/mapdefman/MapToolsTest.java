package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.tools.InfoObtainedEvent;
import com.zalberio.beans.tools.MapToolBar;
import com.zalberio.beans.tools.RecenterMapTool;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The map tools of the manager's Map menu, used with the mouse on its map view. The map shows
 * 0..30 (degrees) on 300 by 300 pixels, with the shape layer "poly": squares alpha (0..2), beta
 * (10..12) and gamma (20..25). Mouse positions are given in map coordinates.
 */
public class MapToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;
    private VisualMapJ view;
    private MapJ map;

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() throws Exception {
        // The load dialog shown while the manager starts is hidden, as in the other tests.
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
        // Painting the tool bar hands its tools to the map view; without it the view does not take
        // the tools' mouse events.
        SwingDriver.paintToolBar(manager);
        File dir = tmp.newFolder();
        for (String n : new String[] {"poly.shp", "poly.shx", "poly.dbf"}) {
            try (InputStream in = ShapeTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        MapJ def = new MapJ();
        def.setDisplayCoordSys(CoordSys.longLatWGS84);
        def.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
        File mdf = new File(dir, "poly.mdf");
        def.saveMapDefinition(mdf.getPath());
        manager.loadFile(mdf.getPath());
        view = manager.mapView;
        map = manager.getMapJ();
        // Runs the events queued while loading on the event thread, so the view has its size
        // before it is read below.
        SwingUtilities.invokeAndWait(() -> { });
        // Device bounds are set from the view's real size before the map bounds, so 0..30 spans
        // the whole view.
        map.setDeviceBounds(new DoubleRect(0, 0, view.getWidth(), view.getHeight()));
        map.setBounds(new DoubleRect(0, 0, 30, 30));
    }

    @After
    public void close() {
        manager.dispose();
    }

    /**
     * Tools are actions; performing one makes it the current tool of the view.
     */
    private void select(Action tool) {
        tool.actionPerformed(null);
    }

    /**
     * Map coordinates are turned into screen pixels, rounded, then shifted by the view's border.
     */
    private void mouse(int id, double mapX, double mapY, int clicks, int modifiers) throws Exception {
        // the view draws the map inside its border
        DoublePoint p = map.transformNumericToScreen(new DoublePoint(mapX, mapY));
        mouseAt(id, (int) Math.round(p.x) + view.getInsets().left, (int) Math.round(p.y) + view.getInsets().top,
                clicks, modifiers);
    }

    /** A mouse event at a point of the view. */
    private void mouseAt(int id, int x, int y, int clicks, int modifiers) {
        // Events are dispatched on the calling thread, so the tool has acted when this returns.
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, clicks, false,
                MouseEvent.BUTTON1));
    }

    /**
     * A click is the full press, release and click sequence.
     */
    private void click(double x, double y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 1, 0);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, 1, 0);
    }

    /**
     * One drag event at the midpoint before the last one, so the tool sees movement before the
     * release.
     */
    private void drag(double x0, double y0, double x1, double y1) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, 1, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, 0, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, 0, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 1, 0);
    }

    private int selected() throws Exception {
        return selected(map.getLayers().getLayer("poly"));
    }

    /**
     * The size of the selection of the layer's first selection theme, or 0 if the layer has none.
     */
    private int selected(Layer poly) throws Exception {
        for (int i = 0; i < poly.getThemeList().size(); i++) {
            Theme t = poly.getThemeList().elementAt(i);
            if (t instanceof SelectionTheme) {
                return ((SelectionTheme) t).getSelection().size();
            }
        }
        return 0;
    }

    @Test
    public void zoomsInAndOut() throws Exception {
        double zoom = map.getZoom();
        select(manager.zoomInTool);
        click(11, 11);
        // Each click halves the zoom; the tolerance is relative, a millionth of the zoom.
        assertEquals(zoom / 2, map.getZoom(), zoom * 1e-6);
        // the clicked point (11, 11) becomes the center
        assertEquals(11.0, map.getCenter().x, 0.2);
        select(manager.zoomOutTool);
        click(11, 11);
        assertEquals(zoom, map.getZoom(), zoom * 1e-6);
    }

    /**
     * On the whole world, as after a geoset loads: zooming in halves the view, zooming out
     * stops at the whole world.
     */
    @Test
    public void zoomsInAndOutOnTheWholeWorld() throws Exception {
        map.setBounds(new DoubleRect(-180, -90, 180, 90));
        assertEquals(360, map.getBounds().width(), 1e-6);
        select(manager.zoomInTool);
        // The width goes from 360 to 180 degrees.
        click(0, 0);
        assertEquals(180, map.getBounds().width(), 1e-6);
        select(manager.zoomOutTool);
        // Two zoom-out clicks: the first gives back 360, the second would give 720 but stays at
        // 360.
        click(0, 0);
        click(0, 0);
        assertEquals(360, map.getBounds().width(), 1e-6);
    }

    @Test
    public void clickReadsThePointDrawnUnderIt() throws Exception {
        // the left side of beta (longitude 10) as the view draws it, on the row of latitude 11
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        view.setDoubleBuffered(false);
        view.print(g);
        // The pixel row of latitude 11, with the border added as the view draws it.
        int y = (int) Math.round(map.transformNumericToScreen(new DoublePoint(0, 11)).y) + view.getInsets().top;
        // The scan starts at longitude 5, left of beta and right of alpha's 0..2, on white.
        int x = (int) map.transformNumericToScreen(new DoublePoint(5, 11)).x;
        // Moves right to the first pixel that is not white, the left edge of beta.
        while ((image.getRGB(x, y) & 0xffffff) == 0xffffff) {
            x++;
        }
        // The map width of one pixel, the tolerance of the check below.
        double pixel = map.transformScreenToNumeric(new DoublePoint(1, 0)).x
                - map.transformScreenToNumeric(new DoublePoint(0, 0)).x;
        select(manager.zoomInTool);
        // Clicked at that exact pixel, so no rounding between map and screen is involved.
        mouseAt(MouseEvent.MOUSE_PRESSED, x, y, 1, 0);
        mouseAt(MouseEvent.MOUSE_RELEASED, x, y, 1, 0);
        mouseAt(MouseEvent.MOUSE_CLICKED, x, y, 1, 0);
        // the clicked point becomes the center
        assertEquals(10, map.getCenter().x, pixel);
    }

    @Test
    public void pansAndRecenters() throws Exception {
        DoublePoint c = map.getCenter();
        select(manager.panTool);
        // Drags from (15, 15) to (10, 15), 5 to the left.
        drag(15, 15, 10, 15);
        // dragging the map 5 to the left moves the center 5 to the right
        assertEquals(c.x + 5, map.getCenter().x, 0.2);
        assertEquals(c.y, map.getCenter().y, 0.2);

        RecenterMapTool recenter = new RecenterMapTool();
        // The tool is put on the view directly, not on the tool bar.
        view.add(recenter);
        select(recenter);
        click(3, 3);
        assertEquals(3, map.getCenter().x, 0.2);
        assertEquals(3, map.getCenter().y, 0.2);
    }

    /** A tool put on the tool bar after it was first painted works on the map as the others do. */
    @Test
    public void toolAddedToThePaintedToolBarWorksOnTheMap() throws Exception {
        RecenterMapTool recenter = new RecenterMapTool();
        // The tool bar was painted in start, so this tool comes after its first paint.
        SwingDriver.find(manager.getContentPane(), MapToolBar.class).add(recenter);
        select(recenter);
        click(3, 3);
        assertEquals(3, map.getCenter().x, 0.2);
        assertEquals(3, map.getCenter().y, 0.2);
    }

    @Test
    public void fullExtentShowsAllFeatures() throws Exception {
        map.setBounds(new DoubleRect(10, 10, 11, 11));
        // Starting from 10..11, full extent has to reach out to all three squares, 0..25, within
        // 0.01.
        manager.fullExtentAction.actionPerformed(null);
        DoubleRect b = map.getBounds();
        assertTrue(b.xmin <= 0.01 && b.xmax >= 24.99);
        assertTrue(b.ymin <= 0.01 && b.ymax >= 24.99);
    }

    @Test
    public void selectsByPointRectangleRadiusPolygonAndBoundary() throws Exception {
        // as the layer control's selectable box does
        map.getLayers().elementAt(0).setSelectable(true);
        select(manager.objectSelectionTool);
        click(11, 11);
        assertEquals(1, selected());

        // 9.5..23.5 by 9.5..29.5 holds beta entirely and gamma only partly
        select(manager.rectangleSelectionTool);
        // Only beta counts, so a rectangle selects only features lying wholly inside it.
        drag(9.5, 9.5, 23.5, 29.5);
        assertEquals(1, selected());

        // radius 7 around (11, 11)
        select(manager.radiusSelectionTool);
        // Dragging from the center (11, 11) to (18, 11) gives a radius of 7, reaching 4..18
        // across: beta only, since alpha ends at 2 and gamma starts at 20.
        drag(11, 11, 18, 11);
        assertEquals(1, selected());

        select(manager.polygonSelectionTool);
        // The polygon 9..14 by 9..14 encloses beta; the last click, back on the first point,
        // closes it.
        click(9, 9);
        click(14, 9);
        click(14, 14);
        click(9, 14);
        click(9, 9);
        assertEquals(1, selected());

        // the boundary is the region clicked in a layer; the features inside it are selected in
        // the layers above: here the point and the line of "mixed" inside alpha (0..2)
        File tab = tmp.newFolder();
        for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"}) {
            try (InputStream in = TABTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(tab, n).toPath());
            }
        }
        // Inserted at 0, so "mixed" is drawn above "poly".
        Layer mixed = map.getLayers().insert(new LocalDataProviderRef(new TABDataProviderHelper(tab.getPath())),
                new TABTableDescHelper("mixed.tab"), 0, "mixed");
        mixed.setSelectable(true);
        select(manager.boundarySelectionTool);
        // The point (0.3, 1.7) lies inside alpha.
        click(0.3, 1.7);
        assertEquals(2, selected(mixed));
    }

    @Test
    public void infoToolReportsFeaturesAtPoint() throws Exception {
        final Vector<InfoObtainedEvent> events = new Vector<InfoObtainedEvent>();
        manager.infoTool.addInfoObtainedListener(e -> events.add(e));
        select(manager.infoTool);
        click(11, 11);
        // One click reports once.
        assertEquals(1, events.size());
        assertEquals("poly", events.get(0).getLayerNames().elementAt(0));
        assertNotNull(manager.infoTool.getFeatureSets().elementAt(0));
    }

    @Test
    public void rulerMeasuresDistances() throws Exception {
        select(manager.rulerTool);
        click(10, 10);
        mouse(MouseEvent.MOUSE_MOVED, 20, 10, 0, 0);
        // 10 degrees along the parallel at 10N, in the map's distance units
        assertTrue(manager.rulerTool.getSegmentDistance() > 0);
        click(20, 10);
        mouse(MouseEvent.MOUSE_MOVED, 20, 20, 0, 0);
        // the first segment is kept in the total while the second is drawn
        assertTrue(manager.rulerTool.getTotalDistance() > 0);
        assertTrue(manager.rulerTool.getSegmentDistance() > 0);
    }
}
