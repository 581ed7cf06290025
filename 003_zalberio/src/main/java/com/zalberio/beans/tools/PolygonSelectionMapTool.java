/*
 * Lets the user draw a polygon with clicks, then selects the features within it on every
 * selectable layer. Each click after the first fixes the rubber-band segment from currentPolygon
 * into the polygons list and starts a new segment at the click, while mouse movement stretches the
 * live segment. Clicking near the first vertex with at least three segments, or double-clicking
 * with more than two, ends the drawing. The segment anchors then become a map-coordinate region,
 * the layers are searched, the region is optionally shown on the bounding layer, and the state is
 * reset. Escape abandons the drawing.
 */
package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.util.DoublePoint;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class PolygonSelectionMapTool extends ConfiningSelectionMapTool implements LayersChangeListener {

    protected boolean invalidated = false;
    /**
     * True until the first click of a polygon. That click alone reads the shift key, deciding
     * replace versus add for the whole polygon.
     */
    protected boolean awaitingFirstClick = true;
    protected boolean closed = false;
    /**
     * currentPolygon is the segment still following the mouse; polygons holds the fixed segments
     * in drawing order, whose anchor points become the region's vertices.
     */
    protected SelectionPolygon currentPolygon = null;
    protected java.util.Vector polygons = new Vector();

    /**
     * Squared screen-pixel distance for closing the polygon, so the end point must lie within
     * about 3.7 pixels of the first vertex.
     */
    private static final double closeToleranceSq = 14;

    public PolygonSelectionMapTool() {
        super();
        icon = IconLoader.create("/images/polygon.gif",getClass());
        selectedIcon = IconLoader.create("/images/polygons.gif",getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Polygon_Selection"));
        setEnabled(false);
    }

    public void mousePressed(MapMouseEvent e) {
    }

    public void mouseClicked(MapMouseEvent e) {
        // The SelectionPolygon made here is not kept: polygons is still empty, so either branch
        // below replaces it with one initialized at the click point.
        if (awaitingFirstClick) {
            replaceSelection = !e.isShiftDown();
            awaitingFirstClick = false;
            currentPolygon = new SelectionPolygon();
        }
        else {
            // The clicked point becomes the end of the live segment before that segment is fixed
            // into polygons.
            updateStretch(e);
            polygons.addElement(currentPolygon);
        }
        if (e.getClickCount() == 1) {
            // For example, take three fixed segments starting at (100,100). A click whose segment
            // ends at (102,103) gives 4 + 9 = 13, under 14, so the polygon closes. Otherwise a new
            // segment starts at the click.
            if (isNearStart()) {
                selectWithinPolygon((VisualMapJ)e.getSource());
                resetPolygon();
            }
            else {
                currentPolygon = new SelectionPolygon();
                currentPolygon.initializePoints(e.getDoublePoint());
            }
        }
        else {
            // A double-click closes the polygon without the distance test, but only once more than
            // two segments are fixed; with fewer, drawing continues.
            if (polygons.size() > 2) {
                selectWithinPolygon((VisualMapJ)e.getSource());
                resetPolygon();
            }
            else {
                currentPolygon = new SelectionPolygon();
                currentPolygon.initializePoints(e.getDoublePoint());
            }
        }
    }

    public void mouseReleased(MapMouseEvent e) {
    }

    public void mouseEntered(MapMouseEvent e) {
    }

    public void mouseExited(MapMouseEvent e) {
    }

    /**
     * Dragging and moving only stretch after the first click has created currentPolygon; before
     * that they do nothing.
     */
    public void mouseDragged(MapMouseEvent e) {
        if (currentPolygon != null) {
            updateStretch(e);
        }
    }

    public void mouseMoved(MapMouseEvent e) {
        if (currentPolygon != null) {
            updateStretch(e);
        }
    }

    /**
     * Draws the fixed segments first and the live segment last, skipping null entries.
     */
    public void paintOnMap(Graphics g) {
        int handleCount = polygons.size();
        for (int i = 0; i < handleCount; i++) {
            SelectionPolygon poly = (SelectionPolygon)polygons.elementAt(i);
            if (poly != null)
                poly.drawCurrent(g);
        }
        if (currentPolygon != null)
            currentPolygon.drawCurrent(g);
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    /**
     * Escape discards the partly drawn polygon without selecting anything; other keys are ignored.
     */
    public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            Object source = event.getSource();
            if (source instanceof VisualMapJ) {
                resetPolygon();
                ((VisualMapJ)source).repaint(false);
            }
            else {
                throw new IllegalArgumentException();
            }
        }
    }

    //
    // Internals.
    //

    protected void updateStretch(MapMouseEvent e) {
        Object source = e.getSource();
        currentPolygon.updatePointsOnStretch(e.getDoublePoint());
        VisualMapJ map = (VisualMapJ)source;
        map.interruptRenderer();
        map.repaint(false);
    }


    /**
     * Requires at least three fixed segments. It compares the first segment's anchor with the last
     * segment's stretched end in squared screen pixels, which avoids a square root.
     */
    protected boolean isNearStart() {
        if (polygons.size() < 3)
            return false;
        SelectionPolygonBase firstElement = (SelectionPolygon)polygons.firstElement();
        SelectionPolygonBase lastElement = (SelectionPolygon)polygons.lastElement();
        DoublePoint pt1 = firstElement.getAnchorPt();
        DoublePoint pt2 = lastElement.getStretchedPt();
        return (pt1.x - pt2.x)*(pt1.x - pt2.x) + (pt1.y - pt2.y)*(pt1.y - pt2.y) < closeToleranceSq;
    }

    /**
     * Walks the layers the same way as the click selection, but searches within the drawn region
     * using the configured searchType. The region gets a rendition with zero fill opacity, so it
     * is not filled when shown on the bounding layer.
     */
    protected void selectWithinPolygon(VisualMapJ vmap) {
        changedLayers.removeAllElements();
        vmap.interruptRenderer();
        MapJ mapJ = vmap.getMapJ();
        FeatureFactory factory = mapJ.getFeatureFactory();
        FeatureSet fs = null;

        try {
            double[] vertices = toNumericVertices(mapJ);

            Rendition rendition = new RenditionImpl();
            rendition.setValue(Rendition.FILL_OPACITY, new Float(0.0));

            Attribute[] attributes = createBoundingAttributes();
            Feature region = factory.createRegion(vertices, rendition, attributes, new PrimaryKey(attributes));
            Geometry polygon = region.getGeometry();

            Layers layers = mapJ.getLayers();
            int firstSelectedLayer = -1;
            for (int i = 0; i < layers.size(); i++) {
                Layer layer = layers.elementAt(i);
                if (layer.getName().equals(excludedLayerName) || !layer.isSelectable()) {
                    continue;
                }
                if (isOutOfZoomRange(layer, mapJ.getZoom())) {
                    if (replaceSelection && clearSelection(layer))
                        changedLayers.addElement(layer);
                    continue;
                }

                fs = layer.searchWithinRegion(new Vector(),
                                              polygon,
                                              new QueryParams(true, true, true, false, false, searchType));
                if (fs != null) {
                    // rendition mode 2 leaves the layer's rendition untouched
                    if (renditionMode != 2) {
                        Rendition rend;
                        if (renditionMode == 0) {
                            if (!fs.isRewindable())
                                fs = new RewindableFeatureSet(fs);
                            rend = createRendition(fs);
                        }
                        else
                            rend = createDefaultRendition();
                        setSelectionRendition(layer, rend);
                    }
                    SelectionTheme theme = getSelectionTheme(layer);
                    // Layers for which getSelectionTheme returns null are searched, but nothing is
                    // added to them and they are not reported as changed.
                    if (theme != null) {
                        Selection selection = theme.getSelection();
                        boolean changed = false;
                        if (replaceSelection) {
                            changed |= selection.clear();
                        }
                        if  (selectionMode == SelectionMode.FIRST && !fs.isRewindable())
                            fs = new RewindableFeatureSet(fs);
                        // Single | keeps selection.add running even when clearing already changed
                        // the selection.
                        if (changed | selection.add(fs))
                            changedLayers.addElement(layer);
                    }
                    if (selectionMode == SelectionMode.FIRST) {
                        fs.rewind();
                        if (!isEmpty(fs))
                            firstSelectedLayer = i;
                    }
                    fs.dispose();
                    fs = null;
                    if (firstSelectedLayer >= 0) {
                        if (replaceSelection)
                            clearOtherSelections(layers, firstSelectedLayer);
                        break;
                    }
                }
            }

            if (showBounding)
                addFeatureToLayer(region, getBoundingLayer(mapJ));

            selectionNotifier.fireSelectionMade(changedLayers);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (fs != null) {
                try {
                    fs.dispose();
                    fs = null;
                }
                catch (Exception ex2) {
                }
            }
        }
        vmap.repaint();
    }

    private void resetPolygon() {
        awaitingFirstClick = true;
        polygons.removeAllElements();
        currentPolygon = null;
    }

    /**
     * Flattens the fixed segments' anchor points, converted from screen to map coordinates, into
     * x,y pairs. Three segments give six doubles: x0 y0 x1 y1 x2 y2. The last segment's stretched
     * end is not added.
     */
    private double[] toNumericVertices(MapJ mapJ) throws Exception {
        int handleCount = polygons.size();
        double[] vertices = new double[2*handleCount];
        for (int i = 0; i < handleCount; i++) {
            DoublePoint pt = mapJ.transformScreenToNumeric(((SelectionPolygonBase)polygons.elementAt(i)).getAnchorPt());
            vertices[2*i] = pt.x;
            vertices[2*i+1] = pt.y;
        }
        return vertices;
    }

    /**
     * On a replacing selection the previous bounding features are cleared first. The new feature's
     * primary key is kept in boundingFeatureKeys, and a null layer skips both steps.
     */
    private void addFeatureToLayer(Feature f, Layer layer) throws Exception {
        if (layer == null)
            return;

        if (replaceSelection)
            clearBoundingFeatures(layer);

        PrimaryKey k = layer.addFeature(f);
        boundingFeatureKeys.addElement(k);
    }

    /**
     * Enabled only while the map has at least one layer.
     */
    public void layersChange(LayersChangeEvent event) {
        MapJ mapJ = (MapJ)event.getSource();
        setEnabled(mapJ.getLayers().size() > 0);
    }

}
