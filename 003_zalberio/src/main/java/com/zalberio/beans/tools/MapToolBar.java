package com.zalberio.beans.tools;

import com.zalberio.beans.layercontrol.LayerControl;
import com.zalberio.beans.vmapj.VisualMapJ;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * MapToolBar.java displays a Toolbar containing different tools for panning and zooming. 
 */

public class MapToolBar extends JToolBar implements Serializable
{
    
    private static final int initialCapacity = 20;
//  data  
    
    /** Stores any MapTools in a HashTable. */
    private Hashtable mapTools = new Hashtable(initialCapacity);

    /** Stores any other actions in a HashTable. */
    private Hashtable otherActions = new Hashtable(initialCapacity);

    /** The Component to look for a VisualMapJ, can be the MapToolBar or any of it's parent's. */
    private Container parentContainer = null;

    /** Stores a LayerControl which will interact with the VisualMapJ. */
    private LayerControl layerControl = null;

    /** The button containing the LayerControl icon. */
    private JButton layerControlButton = null;

//  constructors  
    
    /** Constructs a default MapToolBar. */
    public MapToolBar() 
    {
        super();
        // The client property turns on rollover-style buttons for this toolbar.
        putClientProperty("JToolBar.isRollover", Boolean.TRUE); //$NON-NLS-1$
        add(new ZoomInMapTool2());
        add(new ZoomOutMapTool());
        add(new PanMapTool());
        add(new RulerMapTool());
        add(new InfoMapTool());
        // LayerControl is added through add(Action) and is tracked separately from map tools.
        add(new LayerControl());
    } // MapToolBar()
    
    /** Constructs an <code>MapToolBar</code> with an initial set of MapTools. */
    public MapToolBar(Vector mapTools) 
    {
        super();
        putClientProperty("JToolBar.isRollover", Boolean.TRUE); //$NON-NLS-1$
        setMapTools(mapTools);
    } // MapToolBar(Vector)

//  action management methods  
    // these must be public as they override those of JToolBar  
    /** Adds the specified action and returns a new button for the
     * toolbar.
     * @param a Action object to insert
     * @return The button added
     */
    public JButton add(Action a) 
    {
	// Add the button
        JButton b = super.add(a);
        // The tooltip is taken from the action's short description.
        b.setToolTipText((String)a.getValue(Action.SHORT_DESCRIPTION));
   
        if(a instanceof MapTool)
        {
            mapTools.put(a, b);
            if(parentContainer != null)
            {
                VisualMapJ vmj = findVisualMapJ();
                if(vmj != null)
                    vmj.add((MapTool)a);
            }
        }
        else if(a instanceof LayerControl)
        {
            // Only one layer control is kept; adding another removes the old one's button.
            if(layerControl != null)
                removeLayerControl(layerControl);
            layerControl = (LayerControl)a;
            layerControlButton = b;
        }
        else
            otherActions.put(a, b);
       
        return b;
    } // add(Action)
    
    /** Removes the button that corresponds to the map tool.
     * @param mapTool MapTool object to remove.
     * @return True if an action was removed. False otherwise.
     */
    public boolean removeMapTool(MapTool mapTool)
    {
        // The Hashtable is keyed by action, and the button is the value.
        Object ob = mapTools.remove(mapTool);
        boolean b = (ob != null);
       
        if(b)
        {
            JButton button = (JButton)ob;
            remove(button);
        }//if
       
        return b;
    } // removeMapTool(MapTool)

    /** Removes the button that corresponds to the layer control.
     * @param lc LayerControl object to remove.
     * @return True if an action was removed. False otherwise.
     */
    public boolean removeLayerControl(LayerControl lc)
    {
        // We'll use the object comparison rather than ==
        if(layerControl != null && layerControl.equals(lc))
        {
            remove(layerControlButton);
            layerControlButton = null;
            layerControl = null;
            return true;
        }
        return false;
    } // removeLayerControl(LayerControl)
    
    /** Removes all MapTools associated with the toolbar. */
    public void removeAllMapTools() 
    {
        for(Enumeration e = mapTools.elements(); e.hasMoreElements(); ) 
            remove((JButton)e.nextElement());   
        // Buttons are removed before the table is cleared, because clearing first would lose the
        // references to them.
        mapTools.clear();
    } // removeAllMapTools()
    
    /** Gets a list of all of the MapTools being used by this toolbar. */
    public Enumeration getMapTools() 
    {
        return mapTools.keys();
    } // getMapTools()

    /**
     * Gets the Layer Control being used by this toolbar.
     * @return the Layer Control being used by this toolbar.
     */
    public LayerControl getLayerControl() 
    {
        return layerControl;
    } // getLayerControl()
	
//  other methods  
    public void setMapTools(Vector mapTools) 
    {
        if (mapTools == null) 
            return;   

        // Existing map tools are replaced, but other actions and the layer control stay.
        removeAllMapTools();   
        for (int i = 0, count = mapTools.size(); i < count; i++) 
        {
            Object tool = mapTools.elementAt(i);
            // Entries that are not both a MapTool and an Action are silently skipped.
            if (tool instanceof MapTool && tool instanceof Action)
                add((Action) tool);
        }
    } // setMapTools
    
    public void paint(Graphics g) 
    {
        super.paint(g);

        // If we don't already have a parent, then we'll try to find the "nearest" VisualMapJ and
        // Attach all the actions to it.
        if(parentContainer == null) 
        {
            // Binding happens once, on the first paint, since parentContainer is set even when no
            // VisualMapJ is found. Map tools added later are attached in add(Action).
            parentContainer = getParent();

            VisualMapJ vmj = null;
            if((vmj = findVisualMapJ()) != null) 
            {
                // MapTools
                for(Enumeration e = mapTools.keys(); e.hasMoreElements(); )
                    vmj.add((MapTool)e.nextElement());

                // Layer Control
                if (layerControl != null) {
                    try {
                        layerControl.setVisualMapJ(vmj);
                    } catch (Exception ignore) {
                    }
                }

                // Other actions
                for(Enumeration e = otherActions.keys(); e.hasMoreElements(); )
                    vmj.add((AbstractAction)e.nextElement());
            }// if
        }// if
    } // paint(Graphics)
    
    /** Finds the <code>VisualMapJ</code> bean if there is one. */
    protected VisualMapJ findVisualMapJ() 
    {
        // Only direct siblings are searched, not nested containers.
        Component [] components = parentContainer.getComponents();
        for(int i = 0, len = components.length; i < len; i++) 
        {
            if(components[i] instanceof VisualMapJ) 
                return (VisualMapJ) components[i];
        }
        return null;
    } // findVisualMapJ()
	
} // class
