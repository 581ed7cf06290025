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
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 *  Active Map Tool for chosing a radius around a central point and selecting the features
 *  that fall within that circle on the selectable layers of the map.
 *
 */
public class RadiusSelectionMapTool extends ConfiningSelectionMapTool implements LayersChangeListener {

    /**
     * Set only by a drag, so a press and release with no drag in between selects nothing.
     */
    protected boolean stretching = false;
    protected boolean cancelled = false;
    protected int coordinateType = 0;
    protected RadiusStretchTracker rubberBand = new RadiusStretchTracker();
    final static int CIRCLE_SEGMENTS = 24; // number of segments in the circle feature added to the bounding layer.

    /**
     *  Generates the icons for use in the button and for the cursors created.
     *  The name for the state is taken from the properties file.
     */
    public RadiusSelectionMapTool() {
        icon = IconLoader.create("/images/circle.gif", this.getClass());
        selectedIcon = IconLoader.create("/images/circles.gif", this.getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Radius_Selection"));
        setEnabled(false);
    }


    /**
     *  Handle mouse presses on the map.
     *
     *  @param mapMouseEvent
     *    the mouse event created by the beans infrastructure.
     */
    public void mousePressed(MapMouseEvent mapMouseEvent) {
        // Reset on every press, so an Escape from an earlier drag does not cancel this one.
        cancelled = false;
        Object o = mapMouseEvent.getSource();
        if (o instanceof VisualMapJ) {
            // Holding Shift adds to the existing selections; otherwise each layer's selection is
            // replaced.
            replaceSelection = !mapMouseEvent.isShiftDown();
            VisualMapJ vmj = (VisualMapJ)o;
            vmj.interruptRenderer();
            rubberBand.initializePoints(mapMouseEvent.getDoublePoint());
        }
        else {
            throw new IllegalArgumentException("Invalid source object: " + o.toString());
        }
    }

    /**
     *  Handles mouse releases on the map. Selects the features within the circle and notifies
     *  with the collection of all layers whose selection changed.
     */
    public void mouseReleased(MapMouseEvent mapMouseEvent) {
        // A plain click never stretched the band, so there is no radius to search with.
        if (!stretching) {
            return;
        }
        // Cleared before the cancel check, so the next drag starts from a clean state either way.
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
        DoublePoint center;
        FeatureSet fs = null;
        try {
            // The radius is the cartesian distance from the pressed point to the released point,
            // both in numeric map coordinates.
            center = mapJ.transformScreenToNumeric(rubberBand.getAnchorPt());
            double radius = mapJ.cartesianDistance(center, mapJ.transformScreenToNumeric(rubberBand.getStretchedPt()));
            Layers layers = mapJ.getLayers();
            // Stays -1 until a layer returns features in FIRST mode.
            int bottomtableLayer = -1;
            for (int i = 0; i < layers.size(); i++) {
                Layer layer = layers.elementAt(i);
                // ignore this layer if it is the excluded layer OR the layer is NOT selectable
                if (layer.getName().equals(excludedLayerName) || !layer.isSelectable()) {
                    continue;
                }

                // Layers outside their zoom range are not searched; when replacing, their old
                // selection is still cleared.
                if (isOutOfZoomRange(layer, mapJ.getZoom())) {
                    if (replaceSelection && clearSelection(layer)) {
                        changedLayers.addElement(layer);
                    }
                }
                else {
                    Vector statusReports = new Vector();
                    QueryParams qp = new QueryParams(true, true, true, false, false, searchType);
                    fs = layer.searchWithinRadius(statusReports, center, radius, mapJ.getDistanceUnits(), qp);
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
                            setSelectionRendition(layer, rendition);
                        }
                        SelectionTheme st = getSelectionTheme(layer);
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
                                changedLayers.addElement(layer);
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
            // The circle is added whether or not any feature was selected.
            if (showBounding) {
                // add a circlular region feature to the bounding layer
                FeatureFactory factory = mapJ.getFeatureFactory();
                Layer l = getBoundingLayer(mapJ);
                addCircleFeature(center, radius, mapJ.getDistanceUnits(), factory, l);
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
     * Without replaceSelection, circles from earlier selections stay on the bounding layer.
     */
    private void addCircleFeature(DoublePoint center, double radius, LinearUnit unit, FeatureFactory factory, Layer api) throws Exception {
        // without a bounding layer no circle feature is added
        if (api == null) {
            return;
        }
        if (replaceSelection) {
            clearBoundingFeatures(api);
        }
        Rendition rendition = new RenditionImpl();
        // Zero fill opacity leaves only the outline, so features under the circle stay visible.
        rendition.setValue(Rendition.FILL_OPACITY, new Float(0.0));
        Attribute[] attributes = createBoundingAttributes();
        PrimaryKey key = new PrimaryKey(attributes);
        key = api.addFeature(factory.createCircularRegion(coordinateType, center, radius, unit, CIRCLE_SEGMENTS, rendition, attributes, key));
        // Keys are kept so clearBoundingFeatures can remove these circles later.
        boundingFeatureKeys.addElement(key);
    }

    /**
     *  Enables the circle selection based on whether any layer is present on the map.
     *
     *  @param layersChangeEvent the layers change version of the event
     */
    public void layersChange(LayersChangeEvent layersChangeEvent) {
        // The tool is usable only while the map has at least one layer.
        setEnabled(((MapJ)layersChangeEvent.getSource()).getLayers().size() > 0);
    }

}
