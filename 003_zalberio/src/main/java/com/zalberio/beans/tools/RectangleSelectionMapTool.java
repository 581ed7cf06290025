package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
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
import com.zalberio.util.DoubleRect;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 *  Active Map Tool for drawing rectangles on the map and selecting the features found within the rectangle
 *  on the selectable layers of the map.
 *
 */
public class RectangleSelectionMapTool extends ConfiningSelectionMapTool implements LayersChangeListener {


    protected boolean stretching = false;
    protected boolean cancelled = false;
    /**
     * Defaults to 1, so the rectangle is searched as a region built from its four transformed
     * screen corners.
     */
    protected int coordinateType = 1;
    protected RectangleStretchTracker rubberBand = new RectangleStretchTracker();

    /**
     *  Generates the icons for use in the button and for the cursors created.
     *  Gets the name for this map tool from the localization object.
     */
    public RectangleSelectionMapTool() {
        icon = IconLoader.create("/images/rectangle.gif", this.getClass());
        selectedIcon = IconLoader.create("/images/rectangles.gif", this.getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Rectangle_Selection"));
        setEnabled(false);
    }

    /**
     *  Handle mouse presses on the map.
     *
     *  @param mapMouseEvent
     *    the mouse event created by the beans infrastructure.
     */
    public void mousePressed(MapMouseEvent mapMouseEvent) {
        cancelled = false;
        // Holding Shift adds to the existing selections; otherwise each layer's selection is
        // replaced.
        replaceSelection = !mapMouseEvent.isShiftDown();
        VisualMapJ vmj = (VisualMapJ)mapMouseEvent.getSource();
        vmj.interruptRenderer();
        rubberBand.initializePoints(mapMouseEvent.getDoublePoint());
    }

    /**
     *  Handles mouse releases on the map. Selects the features within the rectangle and notifies with the collection of all layers whose selection changed.
     *
     *  @param mapMouseEvent the mouse event created by the beans infrastructure.
     */
    public void mouseReleased(MapMouseEvent mapMouseEvent) {
        // A plain click never stretched the band, so there is no rectangle to search with.
        if (!stretching) {
            return;
        }
        stretching = false;

        VisualMapJ vmj = (VisualMapJ)mapMouseEvent.getSource();
        // Escape was pressed during the drag: repaint to remove the band and select nothing.
        if (cancelled) {
            vmj.repaint(false);
            return;
        }
        // Holds only the layers changed by this release, so listeners never see layers from an
        // earlier selection.
        changedLayers.removeAllElements();
        vmj.interruptRenderer();
        rubberBand.updatePointsOnStretch(mapMouseEvent.getDoublePoint());

        MapJ mapJ = vmj.getMapJ();
        DoublePoint stPt;
        DoublePoint endPt;
        FeatureSet fs = null;
        try {
            stPt = mapJ.transformScreenToNumeric(rubberBand.getAnchorPt());
            endPt = mapJ.transformScreenToNumeric(rubberBand.getStretchedPt());
            DoubleRect rect = new DoubleRect(stPt, endPt);
            // Replaced in both branches below.
            double[] corners = new double[8];
            // Type 0 uses the axis-aligned numeric rectangle. Otherwise each screen corner is
            // transformed on its own, so the region follows the rectangle drawn on screen.
            if (coordinateType == 0) {
                corners = rectToCorners(rect);
            }
            else {
                // transform each screen corner to numeric coordinates and build the region from them
                corners = screenRectToCorners(mapJ, rubberBand.getAnchorPt(),
                        rubberBand.getStretchedPt());
            }

            Layers layers = mapJ.getLayers();
            int bottomtableLayer = -1;
            for (int i = 0; i < layers.size(); i++) {
                Layer l = layers.elementAt(i);
                // ignore this layer if it is the excluded layer OR the layer is NOT selectable
                if (l.getName().equals(excludedLayerName) || !l.isSelectable()) {
                    continue;
                }
                // Layers outside their zoom range are not searched; when replacing, their old
                // selection is still cleared.
                if (isOutOfZoomRange(l, mapJ.getZoom())) {
                    if (replaceSelection && clearSelection(l)) {
                        changedLayers.addElement(l);
                    }
                }
                else {
                    Vector statusReports = new Vector();
                    QueryParams qp = new QueryParams(true, true, true, false, false, searchType);
                    // Type 0 searches the rectangle directly; otherwise a region with no
                    // rendition, attributes or key is built from the corners, and only its
                    // geometry is used.
                    if (coordinateType == 0) {
                        fs = l.searchWithinRectangle(statusReports, rect, qp);
                    }
                    else {
                        fs = l.searchWithinRegion(statusReports, mapJ.getFeatureFactory().createRegion(corners, null, null, null).getGeometry(), qp);
                    }
                    if (fs != null) {
                        Rendition rendition;
                        // mode 2 leaves the rendition alone, mode 0 derives it from the found features
                        if (renditionMode != 2) {
                            if (renditionMode == 0) {
                                // createRendition reads the features, so the set must be
                                // rewindable to be read again when it is added to the selection.
                                if (!fs.isRewindable()) {
                                    fs = new RewindableFeatureSet(fs);
                                }
                                rendition = createRendition(fs);
                            }
                            else {
                                rendition = createDefaultRendition();
                            }
                            setSelectionRendition(l, rendition);
                        }
                        SelectionTheme st = getSelectionTheme(l);
                        if (st != null) {
                            Selection sel = st.getSelection();
                            boolean modified = false;
                            // If this is not supposed to be added to the current selection, then
                            // clear the existing selection before adding the new selection
                            if (replaceSelection) {
                                modified |= sel.clear();
                            }
                            // if we are going to determine whether the selection is empty
                            // we need a rewindable feature set
                            if (selectionMode == SelectionMode.FIRST && !fs.isRewindable()) {
                                fs = new RewindableFeatureSet(fs);
                            }
                            // sel.add runs even if clear already changed the selection; the layer
                            // is recorded if either call changed it.
                            if (modified |= sel.add(fs)) {
                                changedLayers.addElement(l);
                            }
                        }
                        if (selectionMode == SelectionMode.FIRST) {
                            // Adding to the selection read through the set, so rewind before
                            // testing whether it is empty.
                            fs.rewind();
                            if (!isEmpty(fs)) {
                                bottomtableLayer = i;
                            }
                        }
                        // cleanup
                        fs.dispose();
                        fs = null;
                        // In FIRST mode the first layer with matches ends the search; layers after
                        // it are not searched, and when replacing, the other selections are
                        // cleared.
                        if (bottomtableLayer >= 0) {
                            if (replaceSelection) {
                                clearOtherSelections(layers, bottomtableLayer);
                            }
                            break;
                        }
                    }
                }
            }
            if (showBounding) {
                // The bounding region uses the same corners as the search, whether or not anything
                // was selected.
                addRegionFeature(corners, mapJ.getFeatureFactory(), getBoundingLayer(mapJ));
            }
            // Fired even when no layer changed; not fired if anything above throws.
            selectionNotifier.fireSelectionMade(changedLayers);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                if (fs != null) {
                    fs.dispose();
                    fs = null;
                }
            }
            catch (Exception ex) {}
        }
        vmj.repaint();
    }

    /**
     *  Handles mouse dragged events - currently only calls the rubber band stretch function to keep the rubber band at the right point.
     *
     *  @param mapMouseEvent the mouse event created by the beans infrastructure.
     */
    public void mouseDragged(MapMouseEvent mapMouseEvent) {
        // After Escape, further drags stop the band from being drawn, and the release returns
        // early.
        if (cancelled) {
            stretching = false;
        }
        else {
            stretching = true;
            rubberBand.updatePointsOnStretch(mapMouseEvent.getDoublePoint());
        }
        ((VisualMapJ)mapMouseEvent.getSource()).repaint(false);
    }

    /**
     *  Paints the rubber band tool onto the map
     *
     *  @param g the graphics object for the map.
     */
    public void paintOnMap(Graphics g) {
        if (stretching) {
            rubberBand.drawCurrent(g);
        }
    }

    /**
     *  Handles key release events including the escape key to enable canceling of the rubber band.
     *
     *  @param keyEvent the key event created by Swing.
     */
    public void keyReleased(KeyEvent keyEvent) {
        // Only sets a flag; it takes effect on the next drag or release.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancelled = true;
        }
    }

    /**
     *  Set the coordinate system type for performing the selections
     *
     *  @param type
     *    the type of coodinate system to be used when selecting each layer; any value other than 0 is stored as 1.
     */
    public void setCoordinateType(int type) {
        if (type == 0) {
            coordinateType = type;
        }
        else {
            coordinateType = 1;
        }
    }

    /**
     *  Get the coordinate system type for performing the selections
     *
     *  @return returns the settin of the coordinate system type. Either 0 or 1
     */
    public int getCoordinateType() {
        return coordinateType;
    }

    /**
     * Returns the four points filled in by r.get as x,y pairs, in the order first, third, second,
     * fourth.
     */
    private double[] rectToCorners(DoubleRect r) {
        double[] corners = new double[8];
        {
            double[] c = new double[8];
            r.get(c, 4);
            corners[0] = c[0];
            corners[1] = c[1];
            corners[2] = c[4];
            corners[3] = c[5];
            corners[4] = c[2];
            corners[5] = c[3];
            corners[6] = c[6];
            corners[7] = c[7];
        }
        return corners;
    }

    private double[] screenRectToCorners(MapJ mapJ, DoublePoint screenAnchor, DoublePoint screenStretch) {
        // returns null if a corner cannot be transformed to numeric coordinates
        double[] corners = new double[8];
        // The two remaining screen corners. For example, anchor (10,20) and stretch (110,70) give
        // (10,70) and (110,20), so the corners run anchor, (10,70), stretch, (110,20) around the
        // rectangle.
        DoublePoint dp1 = new DoublePoint(screenAnchor.x, screenStretch.y);
        DoublePoint dp2 = new DoublePoint(screenStretch.x, screenAnchor.y);
        try {
            DoublePoint stPt = mapJ.transformScreenToNumeric(screenAnchor);
            DoublePoint endPt = mapJ.transformScreenToNumeric(screenStretch);
            DoublePoint cornerPt1 = mapJ.transformScreenToNumeric(dp1);
            DoublePoint cornerPt2 = mapJ.transformScreenToNumeric(dp2);
            corners[0] = stPt.x;
            corners[1] = stPt.y;
            corners[2] = cornerPt1.x;
            corners[3] = cornerPt1.y;
            corners[4] = endPt.x;
            corners[5] = endPt.y;
            corners[6] = cornerPt2.x;
            corners[7] = cornerPt2.y;
        }
        catch(Exception e) {
            return null;
        }
        return corners;
    }

    private void addRegionFeature(double[] corners, FeatureFactory factory, Layer api) throws Exception {
        // without a bounding layer no region feature is added
        if (api == null) {
            return;
        }
        // Without replaceSelection, regions from earlier selections stay on the bounding layer.
        if (replaceSelection) {
            clearBoundingFeatures(api);
        }
        Rendition rendition = new RenditionImpl();
        // Zero fill opacity leaves only the outline, so features under the region stay visible.
        rendition.setValue(Rendition.FILL_OPACITY, new Float(0.0));
        Attribute[] attributes = createBoundingAttributes();
        PrimaryKey key = new PrimaryKey(attributes);
        key = api.addFeature(factory.createRegion(corners, rendition, attributes, key));
        // Keys are kept so clearBoundingFeatures can remove these regions later.
        boundingFeatureKeys.addElement(key);
    }

    /**
     *  Enables the rectangle selection based on whether any layer is present on the map.
     *
     *  @param layersChangeEvent the layers change version of the event
     */
    public void layersChange(LayersChangeEvent layersChangeEvent) {
        // The tool is usable only while the map has at least one layer.
        setEnabled(((MapJ)layersChangeEvent.getSource()).getLayers().size() > 0);
    }
}
