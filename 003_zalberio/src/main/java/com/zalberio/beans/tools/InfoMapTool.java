package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;

/** 
A map tool to query features on the map given point on map and
allow the features to be displayed in an InfoWindow component.
*/
 
 
public class InfoMapTool extends AbstractConstrainedAction 
implements LayersChangeListener, MapTool, MapMouseListener, ToolTipTextSetter, Serializable { 
 
//  data members  
 
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings"); 
 
    /**
     * Flags and defaults for the tool state; each setter fires a property change with the old
     * value.
     */
    protected boolean active = false; 
    protected boolean selected = false; 
    protected SearchMode searchMode = SearchMode.VISIBLE; 
    protected boolean infoWindowVisible = true; 
    protected boolean infoWindowToFront = true; 
 
    protected Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
 
    protected Icon icon = null; 
    protected Icon selectedIcon = null; 
 
    /**
     * featureSets and layerNames are parallel lists. Both are refilled on every click and passed
     * to listeners by reference.
     */
    protected Vector featureSets = new Vector(); 
    protected Vector candidateLayers = new Vector(); 
    protected Vector layerNames = new Vector();     
 
    protected InfoFrame infoFrame = new InfoFrame(strings.getString("Info_Tool")); 
 
    /**
     * The listener list is transient, so it is empty after deserialization only if it is
     * recreated; the field initializer does not run then.
     */
    private transient Vector infoListeners = new Vector(); 
 
//  constructors  
 
    /** 
Constructs the default InfoMapTool. 
    */ 
 
    public InfoMapTool() { 
 
        icon = IconLoader.create("/images/info.gif", this.getClass()); 
        selectedIcon = IconLoader.create("/images/infos.gif", this.getClass()); 
 
        putValue(Action.SMALL_ICON, icon); 
        putValue(Action.SHORT_DESCRIPTION, strings.getString("Info")); 
 
        // The frame listens from the start, which matches infoWindowVisible being true by default.
        addInfoObtainedListener(infoFrame); 
 
        setEnabled(false); 
    } 

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        infoListeners = new Vector();
        if (infoWindowVisible) {
            addInfoObtainedListener(infoFrame);
        } // if
    } // readObject(ObjectInputStream)
 
	
//  MapTool interface   
 
    /** 
Sets the selected state of the info tool. 
@param b Set the tool to be selected or deselected. 
@throws PropertyVetoException The constraint is preventing the tool from being selected at this time. 
Reason will be included in the exception. 
    */ 
 
    public void setSelected(boolean b) throws PropertyVetoException { 
       // A vetoing listener throws here before any state changes.
       fireVetoableChange("Selected", this.selected, b); 
 
       this.selected = b; 
 
       if (selected) { 
           putValue(Action.SMALL_ICON, selectedIcon); 
       } else { 
           putValue(Action.SMALL_ICON, icon); 
       } // if-else 
 
       firePropertyChange("Selected", new Boolean(!selected), new Boolean(selected)); 
       // The frame shows only while the tool is selected and the info window is enabled. It is
       // reset on every change of state.
       infoFrame.setVisible(b && infoWindowVisible); 
 
       infoFrame.reset(); 
    } // setSelected(boolean) 
 
 
    /** 
Returns whether the info tool is currently selected. 
@return True if tool is currently selected. False otherwise. 
    */ 
 
    public boolean isSelected() { 
        return selected; 
    } // isSelected() 
 
 
    /** 
Sets the cursor for this map tool. 
@param cursor The cursor to be set for this tool. 
    */ 
 
    public void setCursor(Cursor cursor) { 
        this.cursor = cursor; 
    } // setCursor(Cursor) 
 
 
    /** 
Returns the cursor for this map tool. 
@return The cursor for this map tool. 
    */ 
 
    public Cursor getCursor() { 
        return cursor; 
    } // getCursor() 
 
//  properties  
 
    /** 
Returns the search mode of the info tool. 
@return The current search mode of the info tool. 
    */ 
 
    public SearchMode getSearchMode() { 
        return searchMode; 
    } // getSearchMode() 
 
 
    /** 
Sets the search mode of the info tool. 
 
@param searchMode The new search mode of the Info tool. 
<ul> 
<li>VISIBLE - Searches through all visible layers. 
<li>FIRST_VISIBLE - Searches until first hit. 
</ul> 
 
Default is VISIBLE. 
    */ 
 
    public void setSearchMode(SearchMode searchMode) { 
       // The old mode is copied before replacement so the event carries the previous value.
       SearchMode oldMode = new SearchMode(this.searchMode); 
       this.searchMode = searchMode; 
       firePropertyChange("SearchMode", oldMode, this.searchMode); 
    } // setSearchMode(SearchMode) 
 
 
    /** 
Sets whether or not the info window will appear after 
mouse click. 
@param infoWindowVisible True for this behaviour. False otherwise. 
    */ 
 
    public void setInfoWindowVisible(boolean infoWindowVisible) { 
       boolean prevStatus = this.infoWindowVisible; 
       this.infoWindowVisible = infoWindowVisible; 
 
       // Hiding the window also unsubscribes the frame, so it gets no results while hidden.
       if (infoWindowVisible) { 
           this.addInfoObtainedListener(infoFrame); 
       } else { 
           this.removeInfoObtainedListener(infoFrame); 
       } // if-else 
 
       firePropertyChange("InfoWindowVisible", new Boolean(prevStatus), new Boolean(this.infoWindowVisible)); 
    } // setInfoWindowVisible(boolean) 
 
 
    /** 
Returns whether or not the info window will be visible. 
@return True if the info window will be made visible. False otherwise. 
    */ 
 
    public boolean isInfoWindowVisible() { 
        return infoWindowVisible; 
    } // isInfoWindowVisible() 
 
 
    /** 
Sets whether the info window will come to front. 
 
@param infoWindowToFront The boolean value to determine whether the InfoWindow should be brought 
 
 * to be the top component. 
 
    */ 
 
    public void setInfoWindowToFront(boolean infoWindowToFront) { 
        boolean prevStatus = this.infoWindowToFront; 
        this.infoWindowToFront = infoWindowToFront;
 

        firePropertyChange("InfoWindowToFront", new Boolean(prevStatus), new Boolean(this.infoWindowToFront)); 
    } // setInfoWindowToFront(boolean) 
 
 
    /** 
Returns whether the info window will come to the front of the desktop. 
@return True if the the info window will come to front. False otherwise 
    */ 
 
    public boolean isInfoWindowToFront() { 
        return this.infoWindowToFront; 
    } // isInfoWindowToFront() 
 
 
    /** 
Gets the InfoFrame used to display the results. 
@return The Infoframe used by this info tool. 
    */ 
 
    public JFrame getInfoFrame() { 
        return infoFrame; 
    } // getInfoFrame() 
 
//  ActionListener interface 
    /** Toggles the selected state of this tool. */
    public void actionPerformed(ActionEvent e) { 
        // A veto leaves the state unchanged and is ignored.
        try {
            setSelected(!isSelected());
        } catch(Exception oops) {}
    } // actionPerformed(ActionEvent)
 
//  listeners  
 
    /** 
Adds the specified <code>InfoObtainedListener</code> to receive 
the event fired by this <code>InfoMapTool</code> object. 
@param listener The InfoObtainedListener to add. 
    */ 
 
    public synchronized void addInfoObtainedListener(com.zalberio.beans.tools.InfoObtainedListener listener) { 
        // Adding a listener twice has no effect, so it is never notified twice.
        if (!infoListeners.contains(listener)) { 
            infoListeners.addElement(listener); 
        } // if 
    } // addInfoObtainedListener(InfoObtainedListener) 
 
 
    /** 
Removes the specified <code>InfoObtainedListener</code> from
   * receiving the event fired by this <code>InfoMapTool</code> object. 
@param listener The InfoObtainedListener to remove. 
    */ 
 
    public synchronized void removeInfoObtainedListener(com.zalberio.beans.tools.InfoObtainedListener listener) { 
        if (infoListeners.contains(listener)) { 
            infoListeners.removeElement(listener); 
        } //if 
    } // removeInfoObtainedListener(InfoObtainedListener) 
 
 
 
//  ToolTipTextSetter interface 
 
    /** 
Returns a string that will be used as the tooltip text.
@param mapMouseEvent The MapMouseEventused to retrieve the text from. 
@return The first attribute of the feature found at the point, or null. 
    */ 
 
    public String getToolTipText(MapMouseEvent mapMouseEvent) {
        String toolTipText = null; 
 
        FeatureSet fs = null; 
 
        Object source = mapMouseEvent.getSource(); 
        if(!(source instanceof VisualMapJ)) { 
            // Only VisualMapJ sources are supported; any other source is rejected.
            throw new IllegalArgumentException(); 
        } // if 
 
        VisualMapJ vmj = (VisualMapJ) source; 
        MapJ mj = vmj.getMapJ(); 
 
        Layers layers = mj.getLayers(); 
        int numLayers = layers.size(); 
        if(numLayers == 0) { 
            return null;
        } // if 
 
        try { 
            for(int i=0; i<numLayers; i++) {
                Layer layer = layers.elementAt(i);
 
                // Unlike clicks, the tooltip checks zoom bounds exclusively and ignores the search
                // mode.
                if(!isLayerInRange(layer, mj.getZoom())) { 
                   continue; 
                } // if 
 
                Vector columnNames = getColumnNames(layer); 
 
                QueryParams queryParams = new QueryParams(false, false, true, false, false, null); 
                if (fs != null) { 
                    try { 
                        fs.dispose(); 
                    } catch(Exception e)  {} 
                    fs = null; 
                } // if 
                fs = layer.searchAtPoint(columnNames, mj.transformScreenToNumeric( 
                  mapMouseEvent.getDoublePoint()), queryParams); 
                if (fs != null) { 
                    Feature f = fs.getNextFeature(); 
                    if (f != null) { 
                        int attribCount = f.getAttributeCount(); 
                        if (attribCount == 0) { 
                            // A feature with no attributes skips the whole layer, and fs stays
                            // open until the next search or the finally block.
                            continue; 
                        } // if 
 
                        Attribute attribute = f.getAttribute(0); 
                        toolTipText = attribute.getString(); 
                        fs.dispose(); 
                        fs = null; 
                        break; 
                    } // if 
                } // if 
            } // for
        } catch(Exception e) { 
            // Any failure yields no tooltip, never an exception.
            toolTipText = null; 
        } finally { 
            if(fs != null) { 
                try { 
                    fs.dispose(); 
                } catch(Exception e)  {} 
            } // if 
        } // finally 
 
        return toolTipText; 
    } // getToolTipText(MapMouseEvent) 
 
 
//  MapMouseListener interface  
 
        /** 
Searches the layers at the clicked point and passes the found feature sets to the info listeners. 
@param mme The MapMouseEventwhich will contain data about the mouse click. 
    */ 
 
    public void mouseClicked(MapMouseEvent mme) { 
        if (infoWindowToFront) { 
            infoFrame.toFront(); 
        } // if 
 
        Object source = mme.getSource(); 
        if(!(source instanceof VisualMapJ)) { 
            throw new IllegalArgumentException(); 
        } // if 
 
        // clears and disposes previously stored sets and layerNames 
        for(int i=0, count=featureSets.size(); i<count; i++) { 
           FeatureSet fs = (FeatureSet)featureSets.elementAt(i); 
           try { 
               fs.dispose(); 
           } catch(Exception e)  {} 
        } // for 
        layerNames.removeAllElements(); 
        featureSets.removeAllElements(); 
        candidateLayers.removeAllElements(); 
 
        VisualMapJ vmj = (VisualMapJ)source; 
        MapJ mj = vmj.getMapJ(); 
        FeatureSet fs = null; 
 
        try { 
           DoublePoint doublePoint = mj.transformScreenToNumeric(mme.getDoublePoint()); 
 
           collectQueryableLayers(mj.getLayers(), mj.getZoom()); 
 
           int numCandidateLayers = candidateLayers.size(); 
 
           for(int i=0; i<numCandidateLayers; i++) { 
              Layer layer = (Layer)candidateLayers.elementAt(i);  
              Vector columnNames = getColumnNames(layer); 
              // Layers without table info or columns are skipped, since nothing could be shown for
              // them.
              if (columnNames == null || columnNames.size() <= 0) { 
                  continue; 
              } // if 
 
              fs = layer.searchAtPoint(columnNames, doublePoint, new QueryParams(false, false, true, false, false, null)); 
              if (fs != null) { 
                 // The first feature is read to test for results, so fs must be rewindable to hand
                 // listeners a complete set.
                 if (!fs.isRewindable()) { 
                    fs = new RewindableFeatureSet(fs); 
                 } // if 
 
                 // make sure there is at least one feature 
                 if (fs.getNextFeature() != null) { 
                    fs.rewind(); 
 
                    layerNames.addElement(layer.getName()); 
                    featureSets.addElement(fs); 
 
                    // In FIRST_VISIBLE mode only the topmost layer with a hit is reported.
                    if (searchMode.equals(SearchMode.FIRST_VISIBLE)) { 
                       break; 
                    } // if 
                 } else { 
                    try { 
                       fs.dispose(); 
                    } catch(Exception e)  {} 
                 } // if-else 
              } // if 
           } // for 
           // Listeners are notified even when nothing is found, with empty lists.
           fireInfoObtained(new InfoObtainedEvent(this, layerNames, featureSets)); 
 
        } catch(Exception e) { 
           e.printStackTrace(); 
        } 
 
    } // mouseClicked(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mouseEntered(MapMouseEvent mme) { 
    } // mouseEntered(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mouseExited(MapMouseEvent mme) { 
    } // mouseExited(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mousePressed(MapMouseEvent mme) { 
    } // mousePressed(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mouseReleased(MapMouseEvent mme) { 
    }// mouseReleased(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mouseDragged(MapMouseEvent mme) { 
    } // mouseDragged(MapMouseEvent) 
 
 
    /** 
Does nothing. 
@param mme The MapMouseEvent. 
    */ 
 
    public void mouseMoved(MapMouseEvent mme) { 
    } // mouseMoved(MapMouseEvent) 
 
 
//  methods  
 
    /** 
Returns the feature sets found by the info tool. 
@return The feature sets found by the info tool. 
    */ 
 
    public Vector getFeatureSets() { 
        return featureSets; 
    } // getFeatureSets() 
 
 
    private void collectQueryableLayers(Layers layers, double currentZoom) { 
        for(int i=0, count=layers.size(); i<count; i++) { 
            Layer layer = layers.elementAt(i); 
            switch(searchMode.getMode()) { 
                // Modes 0 and 2 take only layers visible at the current zoom; mode 1 takes every
                // layer.
                case 0: 
                case 2: 
                     if(LayerUtils.isVisibleAtZoom(layer, currentZoom)) {
                        candidateLayers.addElement(layer); 
                     } // if
                     break; 
 
                case 1: 
                     candidateLayers.addElement(layer); 
                     break; 
            } // switch 
        } // for 
    } // collectQueryableLayers(Layers, double) 
 
 
    private Vector getColumnNames(Layer layer) throws Exception { 
        Vector columnNames = null; 
        TableInfo ti = layer.getTableInfo(); 
        // Returns null, not an empty Vector, when the layer has no table info.
        if (ti != null) { 
            int columnCount = ti.getColumnCount(); 
            columnNames = new Vector(); 
 
            for(int i=0; i<columnCount; i++) { 
               columnNames.addElement(ti.getColumnName(i)); 
            } // for 
        } // if 
 
        return columnNames; 
    } // getColumnNames(Layer) 
 
 
    private void fireInfoObtained(InfoObtainedEvent infoEvent) { 
        if(infoWindowVisible && !infoFrame.isVisible()) { 
            infoFrame.setVisible(true); 
        } 
 
        Vector l; 
        // Listeners are called on a copy, so they may add or remove listeners during dispatch.
        synchronized(this) { 
            l = (Vector) infoListeners.clone(); 
        } // synchronized 
 
        for (int i = 0, count = l.size(); i < count; i++) { 
            ((InfoObtainedListener)l.elementAt(i)).infoObtained(infoEvent); 
        } // for 
    } // fireInfoObtained(InfoObtainedEvent) 
 
 
    private boolean isLayerInRange(Layer layer, double currentZoom) { 
        boolean result = layer.isVisible() && (!layer.isZoomLayer() 
                            || (layer.isZoomLayer() 
                            && (layer.getZoomMin() < currentZoom) 
                            && (currentZoom < layer.getZoomMax()))); 
        return result; 
    } // isLayerInRange(Layer, double) 
 
 
//  LayersChangeListener interface  
 
    /** 
Updates the state of the tool if a layer is added, removed or changes layer position. 
    */ 
 
    public void layersChange(LayersChangeEvent evt) { 
        setEnabled(((MapJ) evt.getSource()).getLayers().size() > 0); 
    } // layersChange(LayersChangeEvent) 
 
} // class
