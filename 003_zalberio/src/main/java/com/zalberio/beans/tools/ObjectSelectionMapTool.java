/*
 * Selects the map features lying under a single mouse click. Each click converts the screen point
 * to map coordinates and walks the map's layers in order. For every selectable layer within its
 * zoom range, it searches at that point, optionally sets the layer's selection rendition, and adds
 * the hits to that layer's selection theme. Layers whose selection changed are gathered in
 * changedLayers and handed to selectionNotifier once the walk ends.
 */
package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;
import java.util.Vector;

public class ObjectSelectionMapTool extends SelectionMapTool implements LayersChangeListener, MapMouseListener, Serializable {

    /**
     * Starts disabled; layersChange enables the tool once the map reports at least one layer.
     */
    public ObjectSelectionMapTool() {
        icon = IconLoader.create("/images/select.gif", getClass());
        selectedIcon = IconLoader.create("/images/selects.gif", getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Selection"));
        setEnabled(false);
    }

    public void mouseClicked(MapMouseEvent event) {
        // A plain click replaces the existing selection and a shift-click adds to it. The flag
        // also decides whether out-of-range layers and the excluded layer's bounding features get
        // cleared.
        replaceSelection = !event.isShiftDown();
        changedLayers.removeAllElements();
        Object source = event.getSource();
        VisualMapJ map = (VisualMapJ)source;
        map.interruptRenderer();
        MapJ mapJ = map.getMapJ();

        FeatureSet fs = null;

        try {

            DoublePoint point = mapJ.transformScreenToNumeric(event.getDoublePoint());
            Layers layers = mapJ.getLayers();
            int firstSelectedLayer = -1;
            for (int i = 0; i < layers.size(); i++) {
                Layer layer = layers.elementAt(i);
                if (layer.getName().equals(excludedLayerName) || !layer.isSelectable()) {
                    continue;
                }
                // Layers outside the current zoom range are never searched, but on a replacing
                // click their old selection is still dropped.
                if (isOutOfZoomRange(layer, mapJ.getZoom())) {
                    if (replaceSelection && clearSelection(layer))
                        changedLayers.addElement(layer);
                    continue;
                }

                fs = layer.searchAtPoint(new Vector(),
                                         point,
                                         new QueryParams(true, true, true, false, false, SearchType.entire));
                if (fs != null) {
                    // rendition mode 2 leaves the layer's rendition untouched
                    if (renditionMode != 2) {
                        Rendition rendition;
                        if (renditionMode == 0) {
                            // Mode 0 derives the rendition from the result set, and the same set
                            // is then handed to selection.add, so it is wrapped as rewindable
                            // first. Mode 1 uses the default rendition.
                            if (!fs.isRewindable())
                                fs = new RewindableFeatureSet(fs);
                            rendition = createRendition(fs);
                        }
                        else
                            rendition = createDefaultRendition();
                        setSelectionRendition(layer, rendition);
                    }
                    Selection selection = getSelectionTheme(layer).getSelection();
                    boolean changed = false;
                    if (replaceSelection) {
                        changed |= selection.clear();
                    }
                    // In FIRST mode the set is rewound after add has read it, to test whether this
                    // layer yielded anything, so it needs a rewindable wrapper.
                    if  (selectionMode == SelectionMode.FIRST && !fs.isRewindable())
                        fs = new RewindableFeatureSet(fs);
                    // The non-short-circuit | keeps selection.add running even when clearing
                    // already changed the selection; with || the hits would be skipped whenever
                    // clear returned true.
                    if (changed | selection.add(fs))
                        changedLayers.addElement(layer);

                    if (selectionMode == SelectionMode.FIRST) {
                        fs.rewind();
                        // The set is tested after rewinding; when isEmpty returns false this
                        // layer is taken as the first selected layer and the search stops after
                        // it.
                        if (!isEmpty(fs))
                            firstSelectedLayer = i;
                    }
                    fs.dispose();
                    fs = null;
                    // On a replacing click, clearOtherSelections gets the index of the first layer
                    // with hits. The loop then stops, so later layers are not searched.
                    if (firstSelectedLayer >= 0) {
                        if (replaceSelection)
                            clearOtherSelections(layers, firstSelectedLayer);
                        break;
                    }
                }
            }
            applyToLayer(mapJ.getLayers().getLayer(excludedLayerName));
            selectionNotifier.fireSelectionMade(changedLayers);
        }
        catch (Exception e) {
            e.printStackTrace();
            if (fs != null) {
                try {
                    fs.dispose();
                    fs = null;
                }
                catch (Exception e2) {
                }
            }
        }
        map.repaint();
    }


    public void mousePressed(MapMouseEvent event) {
    }

    public void mouseReleased(MapMouseEvent event) {
    }

    public void mouseDragged(MapMouseEvent event) {
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void mouseMoved(MapMouseEvent event) {
    }

    /**
     * Only acts on a replacing click, clearing the bounding features on the layer named by
     * excludedLayerName. A null layer, meaning no layer has that name, is ignored.
     */
    private void applyToLayer(Layer layer) throws Exception {
        if (layer == null)
            return;

        if (replaceSelection)
            clearBoundingFeatures(layer);
    }

    public void layersChange(LayersChangeEvent event) {
        MapJ mapJ = (MapJ)event.getSource();
        setEnabled(mapJ.getLayers().size() > 0);
    }

}
