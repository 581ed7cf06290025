package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.util.DoublePoint;

import java.awt.Graphics;
import java.util.Vector;

/**
 * The Boundary selection map tool lets a user click on a region feature
 * and then select all other features within that boundary using the tools selection mode.
 */
public class BoundarySelectionMapTool extends ConfiningSelectionMapTool implements LayersChangeListener {
    
//  data members  
    /**
     * Stores the newly acquired boundary feature.
     */
    Feature boundaryFeature = null;
    
    /**
     * Stores the index of the newly acquired boundary feature.
     */
    int layerIndex = -1;
    
//  constructors  
    /**
     * Constructs the default BoundarySelectionMapTool with Boundary Selection as the 
     * string for the icon description.
     */
    public BoundarySelectionMapTool() {
        icon = IconLoader.create("/images/boundary.gif", getClass());
        selectedIcon = IconLoader.create("/images/boundarys.gif", getClass());

        putValue("SmallIcon", icon);
        putValue("ShortDescription", strings.getString("Boundary_Selection"));
        setEnabled(false);
    }
    
//  MapMouseListener methods    
    /**
     * The mouse listener for the Boundary Selection maptool. Once the mouse is clicked the tool
     * checks to make sure something was clicked on, and then applies the selection operation
     * on everything within the feature.
     * @param mme The MapMouseEvent which will contain data about the mouse click.
     */
    public void mouseClicked(MapMouseEvent mme) {
        // Holding Shift adds to the existing selection; a plain click replaces it.
        replaceSelection = !mme.isShiftDown();

        VisualMapJ vmj = (VisualMapJ)mme.getSource();
        MapJ mj = vmj.getMapJ();
        DoublePoint dp = mme.getDoublePoint();

        try {
            // Any failure while searching leaves the current selection untouched, because the
            // method returns before any selection work is done.
            findBoundaryFeature(mj, dp);            
        } catch(Exception e) {
            e.printStackTrace();
            return;
        } // catch
        
        // A click that hits no region on any searchable layer does nothing.
        if(boundaryFeature == null) {
            return;           
        } // if
       
        applyBoundarySelection(vmj);
        vmj.repaint();
    } // mouseClicked(MapMouseEvent)
    
//  methods  
    /**
     * This method is called whenever the BoundarySelectionMapTool is clicked. It searches
     * for the first polygon that contains the clicked point, it then stores the layerindex of
     * that polygon.
     * @param mj The MapJ that contains the Layers to search.
     * @param dp The DoublePoint that contains the point to check containment for.
     * @throws Exception
     */
    protected void findBoundaryFeature(MapJ mj, DoublePoint dp) throws Exception  {
        // Both results are reset first, so an empty or failed search always leaves boundaryFeature
        // null and layerIndex at -1.
        FeatureSet fs = null;
        boundaryFeature = null;
        layerIndex = -1;

        try {
            // The click arrives in screen coordinates, but the layer search works in map
            // coordinates.
            dp = mj.transformScreenToNumeric(dp);

            // retrieve all layers
            Layers layers = mj.getLayers();
            int numLayers = layers.size();

            Vector pk = new Vector();
            for (int i = 0; i < numLayers; i++) {
                Layer layer = layers.elementAt(i);
                // The layer this tool draws into is skipped, so an earlier saved boundary is never
                // picked up as the new boundary.
                if (layer.getName().equals(excludedLayerName)) {
                    continue;
                }

                // skip over non-searchable layers
                if (!layer.isVisible()) {
                    continue;
                }

                // skip over layer if they are out of boundarys
                if (layer.isZoomLayer()) {
                    // The bounds are exclusive here: a zoom exactly equal to getZoomMin or
                    // getZoomMax still counts as in range.
                    if ((mj.getZoom() > layer.getZoomMax()) || (mj.getZoom() < layer.getZoomMin())) {
                        continue;
                    } // if
                } // if
                
                // Layers are searched in index order, and only the first feature at the point is
                // examined; a non-region hit moves on to the next layer.
                fs = layer.searchAtPoint(pk, dp, null);
                if (fs != null) {
                    Feature feature = fs.getNextFeature();
                    if (feature != null) {
                        Geometry g = feature.getGeometry();
                        // geometry type 3 is a region
                        if ((g != null) && (g.getType() == 3)) {

                            // found the feature for the boundary
                            FeatureImpl fi = new FeatureImpl(feature);

                            // Now set up rendition for the region drawn on screen
                            Rendition r = new RenditionImpl();
                            // A fill opacity of 0 draws the saved region as an outline only, so
                            // the features under it stay visible.
                            r.setValue(Rendition.FILL_OPACITY, new Float(0.0));
                            fi.setRendition(r);

                            // set the attributes
                            Attribute[] attributes = createBoundingAttributes();
                            fi.setAttributes(attributes);

                            // set up primary key
                            fi.setPrimaryKey(new PrimaryKey(attributes));

                            // The copy is stored and the method returns with fs still open; the
                            // finally block disposes of it.
                            boundaryFeature = new FeatureImpl(fi);
                            layerIndex = i;
                            return;
                        } // if 
                    } // if

                    // fs is set to null after disposal so the finally block does not dispose of it
                    // a second time.
                    fs.dispose();
                    fs = null;
                } // if
            } // for
        } finally {  
            if (fs != null) {
                fs.dispose();
            } // if
        } // finally
    }  // findBoundaryFeature(MapJ, DoublePoint)
    
    /**
     * Does nothing except override the paintOnMap function of the common class.
     * @param g Unused value.
     */
    public void paintOnMap(Graphics g) {
        return;
    } // paintOnMap(Graphics)
    
    /**
     * Performs the selection within the boundary feature.
     * @param vmj The VisualMapJ that will contain the map to search.
     */
    protected void applyBoundarySelection(VisualMapJ vmj) {
        // changedLayers collects only this click's layers, which are later reported to selection
        // listeners.
        changedLayers.removeAllElements();
        vmj.interruptRenderer();
        MapJ mj = vmj.getMapJ();

        FeatureSet fs = null;
        
        try {
            int boundarySelectedLayerIndex = -1;
            Geometry boundaryGeometry = boundaryFeature.getGeometry();
            Layers layers = mj.getLayers();

            // do selection upto the layer with the region feature drawn
            for(int i = 0; i < layerIndex; i++) {
                Layer layer = layers.elementAt(i);
                if(layer.getName().equals(excludedLayerName)) {
                    continue;
                } // if
               
                if(!layer.isSelectable()) {
                    continue;
                } // if

                // layers out of zoom range only get their selection cleared
                if(isOutOfZoomRange(layer, mj.getZoom())) {
                    if(replaceSelection && clearSelection(layer)) {
                        changedLayers.addElement(layer);
                    } // if
                    continue;
                } // if
      
                // The QueryParams are built from super.searchType, so the tool's search type
                // decides which features count as within the region.
                fs = layer.searchWithinRegion(new Vector(), boundaryGeometry, new QueryParams(true, true, true, false, false, super.searchType));
                if(fs != null) {
                    if(renditionMode != 2) {
                        Rendition r = null;
                        if(renditionMode == 0) {
                            // In rendition mode 0 the rendition is built by reading fs, so fs must
                            // be rewindable to be read again for the selection.
                            if(!fs.isRewindable()) {
                                fs = new RewindableFeatureSet(fs);
                            } // if
                            r = createRendition(fs);
                        } else {
                            r = createDefaultRendition();
                        } // if-else
                        setSelectionRendition(layer, r);
                    } // if
                    
                    // add the selection to the selection layer of the current layer
                    SelectionTheme st = getSelectionTheme(layer);
                    if(st != null) {
                        Selection selection = st.getSelection();           

                        // clear it if we are supposed to
                        boolean b_changed = false;
                        if(replaceSelection) {
                            b_changed |= selection.clear();
                        } // if

                        // In FIRST mode fs is read again below to test for emptiness, so it must
                        // survive the first pass made by selection.add.
                        if((selectionMode == SelectionMode.FIRST) && !fs.isRewindable()) {
                            fs = new RewindableFeatureSet(fs);
                        } // if
            
                        // then add the features selected for this selectable layer
                        if((b_changed |= selection.add(fs))) {
                            changedLayers.addElement(layer);
                        } // if
                    } // if

                    if(selectionMode == SelectionMode.FIRST) {
                        fs.rewind();
                        // In FIRST mode the loop stops at the first layer that yields any feature.
                        if(!isEmpty(fs)) {
                            boundarySelectedLayerIndex = i;
                        } // if
                    } // if

                    fs.dispose();
                    fs = null;
                    if(boundarySelectedLayerIndex >= 0) {
                        break;
                    } // if
                } // if
            } // for

            // When a replacing selection stops early, layers below the hit lose their old
            // selection. With no hit, clearing starts after layerIndex - 1, which takes in the
            // boundary layer itself.
            if(replaceSelection) {
                if (boundarySelectedLayerIndex >= 0) {
                    clearOtherSelections(layers, boundarySelectedLayerIndex);
                } else {
                    clearOtherSelections(layers, layerIndex - 1);
                } // if-else
            } // if
            
            // The boundary is saved only after the selection succeeds; an exception above skips
            // it.
            if(super.showBounding) {
                Layer saveLayer = null;
                saveLayer = getBoundingLayer(mj);
                addFeatureToLayer(boundaryFeature, saveLayer);
            } // if

            selectionNotifier.fireSelectionMade(changedLayers);
        } catch(Exception e) {  
            e.printStackTrace();
            if(fs != null) {
                try {
                    fs.dispose();
                    fs = null;
                } catch(Exception ee) {
                } // catch
            } // if
        } // try-catch

        vmj.repaint();
    } // applyBoundarySelection(VisualMapJ)

    /**
     * Helper function for inseting a feature within a layer.
     * @param feature The Feature to insert into the layer.
     * @param saveLayer The layer to insert the feature into.
     * @throws Exception
     */
    private void addFeatureToLayer(Feature feature, Layer saveLayer) throws Exception {
        if (saveLayer == null) {
            return;
        } // if
        
        // A replacing click first empties the save layer, so it holds only the latest boundary.
        if (replaceSelection) {
            clearBoundingFeatures(saveLayer);
        } // if

        PrimaryKey pk = saveLayer.addFeature(feature);
        // Keys of added features are recorded so they can be found later.
        boundingFeatureKeys.addElement(pk);
    } // addFeatureToLayer(Feature, Layer)

//  listener interface methods  
    /**
     * The listener function for layer change events. It updates the enabled state depending on 
     * whether there is a layer.
     * @param e The LayerChangeEvent containing the layer data.
     */
    public void layersChange(LayersChangeEvent e) {
        // The tool stays disabled until the map has at least one layer.
        setEnabled(((MapJ) e.getSource()).getLayers().size() > 0);
    } // layersChange(LayersChangeEvent)
    
} // class
