package com.zalberio.dp.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads poly.shp/.shx/.dbf (made with ogr2ogr): three squares "alpha" (0..2), "beta" (10..12)
 * and "gamma" (20..25) with the columns NAME and VAL.
 */
public class ShapeDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives column 0 of each feature, trimmed of padding, and disposes the set.
     */
    private static List<String> names(FeatureSet fs) throws Exception {
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            list.add(f.getAttribute(0).getString().trim());
        }
        fs.dispose();
        return list;
    }

    /**
     * Each table gets its own fresh folder, so tests never share or alter each other's files. A
     * missing resource makes Files.copy throw.
     */
    private File copy(String table) throws Exception {
        File dir = tmp.newFolder();
        for (String ext : new String[] {".shp", ".shx", ".dbf"}) {
            try (InputStream in = getClass().getResourceAsStream(table + ext)) {
                Files.copy(in, new File(dir, table + ext).toPath());
            }
        }
        return dir;
    }

    @Test
    public void readsShapeTableThroughLayerHandler() throws Exception {
        File dir = copy("poly");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("shape");
        DataProvider dp = handler.createDataProvider(
                MapCommonElements.createConnection("shape:" + dir.getPath(), null, null, null));
        // the table description goes through the layer XML the handler writes and reads back
        Element layer = new Element("Layer");
        // The table description is written to XML by the handler and parsed back, so the helper
        // used below is the read-back one.
        layer.addContent(handler.createQueryElement(new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null)));
        TableDescHelper tdh = handler.createTableDescHelper(layer);
        CoordSys cs = CoordSys.longLatWGS84;
        String[] cols = {"NAME", "VAL"};
        QueryParams qp = new QueryParams();

        // Three columns, one more than the NAME and VAL of the file.
        assertEquals(3, dp.getTableInfo(tdh).getColumnCount());
        List<String> all = names(dp.queryAll(tdh, cols, cs, qp));
        assertEquals(3, all.size());
        assertEquals("alpha", all.get(0));

        // Only beta (10..12) lies within 9..13. alpha ends at 2 and gamma starts at 20.
        List<String> inRect = names(dp.queryInRect(tdh, cols, cs, new DoubleRect(9, 9, 13, 13), qp));
        assertEquals(1, inRect.size());
        assertEquals("beta", inRect.get(0));

        FeatureSet fs = dp.queryByAttribute(tdh, cols, cs, new Attribute("gamma"), "NAME", qp);
        Feature f = fs.getNextFeature();
        // Column 1 is VAL, in the order the columns were asked for; gamma's VAL is 3 and its
        // square ends at 25.
        assertEquals(3, f.getAttribute(1).getInt());
        assertEquals(25.0, f.getGeometry().getBounds().xmax, 1e-9);
        fs.dispose();

        // Key 2 gives "beta", the second record, so shape keys are record numbers counted from 1.
        List<String> byId = names(dp.queryByPrimaryKey(tdh, cols, cs,
                new PrimaryKey[] {new PrimaryKey(new Attribute(2))}, qp));
        assertEquals(1, byId.size());
        assertEquals("beta", byId.get(0));
        dp.dispose();
    }

    /**
     * multi.shp holds one multipoint, "pair", of the points (0,0) and (10,10): its layer, loaded
     * from a map definition, finds it at each of its points and draws each of them.
     */
    @Test
    public void multipointIsFoundAndDrawnAtEachOfItsPoints() throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(copy("multi").getPath())),
                new ShapeTableDescHelper("multi.shp", CoordSys.longLatWGS84, null), "multi");
        MapJ loaded = LocalRendererTest.reload(map);
        Layer layer = loaded.getLayers().elementAt(0);
        Vector<String> name = new Vector<String>(Arrays.asList("NAME"));
        assertEquals("[pair]", names(layer.searchWithinRectangle(name, new DoubleRect(9, 9, 11, 11), null)).toString());
        assertEquals("[pair]", names(layer.searchAtPoint(name, new DoublePoint(10, 10), null)).toString());
        // (5,5) lies inside the bounds 0..10 of the multipoint but on neither of its points. The
        // empty result shows that the points are tested one by one, not the bounds.
        assertEquals("[]", names(layer.searchAtPoint(name, new DoublePoint(5, 5), null)).toString());

        // The view -1..11 is 12 units over 120 pixels, so 10 pixels per unit: map (0,0) falls on
        // pixel (10,110) and map (10,10) on pixel (110,10).
        BufferedImage image = LocalRendererTest.draw(loaded, new DoubleRect(-1, -1, 11, 11), 120, 120);
        // map (x, y) lies at pixel (10x + 10, 110 - 10y)
        assertEquals(0, image.getRGB(10, 110) & 0xFFFFFF);
        // Black at both pixels means each point is drawn, not only the first.
        assertEquals(0, image.getRGB(110, 10) & 0xFFFFFF);
    }

    /** dated.shp holds two points with the D column DT: 1999-12-31 and 2024-01-15. */
    @Test
    public void dateColumnMatchesItsDay() throws Exception {
        DataProvider dp = new ShapeDataProvider(copy("dated").getPath());
        TableDescHelper tdh = new ShapeTableDescHelper("dated.shp", CoordSys.longLatWGS84, null);
        // dates are read as noon of their day
        Calendar noon = Calendar.getInstance();
        // clear() zeroes the milliseconds getInstance takes from the clock; without it the Date
        // would not equal the stored noon.
        noon.clear();
        noon.set(2024, Calendar.JANUARY, 15, 12, 0, 0);
        FeatureSet fs = dp.queryByAttribute(tdh, new String[] {"DT", "MapInfo_ID"}, CoordSys.longLatWGS84,
                new Attribute(noon.getTime()), "DT", new QueryParams());
        Feature f = fs.getNextFeature();
        assertEquals(noon.getTime(), f.getAttribute(0).getDate());
        // MapInfo_ID 2: the matching point is the second record. The 1999 record must not match,
        // so no second feature follows.
        assertEquals(2, f.getAttribute(1).getInt());
        assertNull(fs.getNextFeature());
        dp.dispose();
    }

    /**
     * parts.shp: "holed", the square 0..10 with the hole 4..6, and "twin", the squares 20..22 and
     * 30..32 of one multipolygon. Each ring counts, when searched at a point and when drawn.
     */
    @Test
    public void everyRingOfAPolygonCounts() throws Exception {
        File dir = copy("parts");
        DataProvider dp = new ShapeDataProvider(dir.getPath());
        TableDescHelper tdh = new ShapeTableDescHelper("parts.shp", CoordSys.longLatWGS84, null);
        String[] at = new String[3];
        // (31,31) lies in the second square of "twin", (5,5) in the hole of "holed", and (1,1) in
        // "holed" outside its hole. The expected result is therefore [twin], [], [holed].
        double[][] points = {{31, 31}, {5, 5}, {1, 1}};
        for (int i = 0; i < 3; i++) {
            at[i] = names(dp.queryAtPoint(tdh, new String[] {"NAME"}, CoordSys.longLatWGS84,
                    new DoublePoint(points[i][0], points[i][1]), CoordSys.longLatWGS84, new QueryParams())).toString();
        }
        assertEquals("[[twin], [], [holed]]", java.util.Arrays.toString(at));
        dp.dispose();

        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())), tdh, "parts");
        // The view 0..40 over 400 pixels gives 10 pixels per unit. Pixel (315,85) is map
        // (31.5,31.5), inside the second square of "twin", and must be painted. Pixel (50,350) is
        // map (5,5), in the hole of "holed", and must stay white.
        BufferedImage image = LocalRendererTest.draw(map, new DoubleRect(0, 0, 40, 40), 400, 400);
        // map (x, y) lies at pixel (10x, 400 - 10y)
        assertTrue(0xFFFFFF != (image.getRGB(315, 85) & 0xFFFFFF));
        assertEquals(0xFFFFFF, image.getRGB(50, 350) & 0xFFFFFF);
    }

    /**
     * blank.shp (made with ogr2ogr): the points "a" and "b" with the columns VAL (N) and DT (D);
     * the empty VAL and DT of "a" were then blanked with spaces, as dBase writes them. They read
     * as nulls.
     */
    @Test
    public void blankNumberAndDateReadAsNulls() throws Exception {
        DataProvider dp = new ShapeDataProvider(copy("blank").getPath());
        TableDescHelper tdh = new ShapeTableDescHelper("blank.shp", CoordSys.longLatWGS84, null);
        FeatureSet fs = dp.queryAll(tdh, new String[] {"NAME", "VAL", "DT"}, CoordSys.longLatWGS84, new QueryParams());
        Feature a = fs.getNextFeature();
        assertEquals("a", a.getAttribute(0).getString().trim());
        assertTrue(a.getAttribute(1).isNull());
        assertTrue(a.getAttribute(2).isNull());
        // "b" keeps its written VAL 3.5 exactly (delta 0), so only the space-filled fields read as
        // null.
        assertEquals(3.5, fs.getNextFeature().getAttribute(1).getDouble(), 0);
        fs.dispose();
        dp.dispose();
    }
}
