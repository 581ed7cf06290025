/*
 * Turns input from a layer tree and its buttons, and change notices from the map and theme lists,
 * into LayerControlEvents for registered LayerControlListeners. A click on a node's icon area
 * first flips the matching layer or theme flag and then notifies listeners. A button's action
 * command is matched against localized labels to pick the event type. A selection change reports
 * layer and theme indexes, and outside changes to layers or theme lists all become
 * LAYERS_CHANGED_EXTERNAL. The inherited listeners Vector is guarded by this object's lock, and
 * each event is sent to a copy of it.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeListEvent;
import com.zalberio.labeltheme.LabelThemeListListener;
import com.zalberio.mapj.EventSupport;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeListEvent;
import com.zalberio.theme.ThemeListListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A barebones treeview-based bean that provides
 * event distribution in the layer control.
 * 
 */
public class LayerControlBean extends EventSupport implements MouseListener, ActionListener, 
	TreeSelectionListener, LayersChangeListener, ThemeListListener, LabelThemeListListener{
	
	/////////////////////////////////////////////////////////////////////////////
    // local Properties.
	
    /** LayerControlResources */
    private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.beans.layercontrol.LayerControlResources");

	/////////////////////////////////////////////////////////////////////////////
	// life cycle
	
    public LayerControlBean(Object source)
    {
    	// The object passed here is handed to EventSupport unchanged.
    	super(source);
    }

	/////////////////////////////////////////////////////////////////////////////
	// public methods
    
	public synchronized void addLayerControlListener(LayerControlListener l) 
	{
		// Synchronized on this, the same lock fireLayerControlChange holds while copying the
		// listener list.
		this.addEventListener(l);
	}

	public synchronized void removeLayerControlListener(LayerControlListener l)
	{
		this.removeEventListener(l);
	}

	/////////////////////////////////////////////////////////////////////////////
	// mouse listener event callbacks.

	public void mouseClicked(MouseEvent e)
	{
		// Toggle the state under the clicked icon of the tree node and notify listeners.
		Point pt = e.getPoint();
		JTree tree = (JTree) e.getSource();
		
		// The path is null when the click misses every row; then nothing is toggled, sent or
		// repainted.
		TreePath selectionpath = tree.getPathForLocation((int)pt.getX(), (int)pt.getY());
		if(selectionpath!=null)
		{
			Rectangle bounds = tree.getPathBounds(selectionpath);
			Point ptinbounds = new Point(pt);
			// Makes the point relative to the clicked row, so it compares with the icon bounds
			// stored on the node; for example, a click at (130,45) on a row at (100,40) becomes
			// (30,5).
			ptinbounds.x -= bounds.getX();
			ptinbounds.y -= bounds.getY();

			LayerTreeNode selectednode = (LayerTreeNode) selectionpath.getLastPathComponent();
			// The areas are tested in a fixed order (visible, auto-label, selectable), so a click
			// toggles at most one flag.
			if(selectednode instanceof LayerNode){
				LayerNode layernode = (LayerNode)selectednode;
				Layer layer = layernode.getLayer();
				// The layer changes before listeners are told, so they see the new state.
				if(layernode.isClickInVisible(ptinbounds)){
					layer.setVisible( !layer.isVisible() );
					fireLayerControlChange(new LayerControlEvent(layernode, LayerControlEvent.LAYER_VISIBLE_EVENT));
				}else if(layernode.isClickInAutoLabel(ptinbounds)){
					layer.setAutoLabel( !layer.isAutoLabel() );
					fireLayerControlChange(new LayerControlEvent(layernode, LayerControlEvent.LAYER_AUTOLABEL_EVENT));
				}else if(layernode.isClickInSelectable(ptinbounds)){
					layer.setSelectable( !layer.isSelectable());
					fireLayerControlChange(new LayerControlEvent(layernode, LayerControlEvent.LAYER_SELECTABLE_EVENT));
				}
			}
			else if(selectednode instanceof ThemeNode){
				
				ThemeNode themenode = (ThemeNode)selectednode;
				Theme theme = themenode.getTheme();
				if(themenode.isClickInVisible(ptinbounds)){
					// Theme and label theme toggles reuse the layer-visible event type.
					theme.setEnabled(!theme.isEnabled());
					fireLayerControlChange(new LayerControlEvent(themenode, LayerControlEvent.LAYER_VISIBLE_EVENT));
				}
			}
			else if(selectednode instanceof LabelThemeNode){
				
				LabelThemeNode themenode = (LabelThemeNode)selectednode;
				LabelTheme theme = themenode.getLabelTheme();
				if(themenode.isClickInVisible(ptinbounds)){
					theme.setEnabled(!theme.isEnabled());
					fireLayerControlChange(new LayerControlEvent(themenode, LayerControlEvent.LAYER_VISIBLE_EVENT));
				}
			}
			
			// Repaints the row at once so the icon shows the flipped state.
			tree.paintImmediately(bounds);
		}
	}
	
	public void mouseEntered(MouseEvent e)
	{
		// do nothing
	}
	
	public void mouseExited(MouseEvent e)
	{
		// do nothing
	}
	
	public void mousePressed(MouseEvent e)
	{
		// do nothing
	}
	
	public void mouseReleased(MouseEvent e)
	{
		// do nothing		
	}
	
	
	public void mouseDragged(MouseEvent e)
	{
		//do nothing
	}
	
	public void mouseMoved(MouseEvent e)
	{
		// do nothing
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// action listener event callbacks.

	public void actionPerformed(ActionEvent e)
	{
		// button press section
		if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_up")))
		{
	        // Each branch compares the command with a bundle label, ignoring case; the first match
	        // wins, and a command that matches none fires nothing.
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_MOVE_UP_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_down")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_MOVE_DOWN_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_apply")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_APPLY_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("common_ok")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_OK_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("common_cancel")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_CANCEL_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_add")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_ADD_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_remove")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_REMOVE_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_display")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_DISPLAY_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_theme")))
		{
	        // The bundle lists "text_theme" twice, and the later entry, "Theme", is the one looked
	        // up.
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_THEME_EVENT));
		} 
		else if (e.getActionCommand().equalsIgnoreCase(resources.getString("text_label")))
		{
	        fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYER_LABEL_EVENT));
		} 

	}
	
	/////////////////////////////////////////////////////////////////////////////
	// treeselection listener event callbacks.
	/**
	 * @param e a TreeSelectionEvent object
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
        // Report that the tree selection has been changed.
		LayerTreeNode changedtreenode = (LayerTreeNode)e.getPath().getLastPathComponent();
		// The root has no parent, so selecting it fires nothing.
		LayerTreeNode parentnode = (LayerTreeNode)changedtreenode.getParent();
		if(parentnode!=null)
		{
		    int aLayerIndex = -1;
		    int aThemeIndex = -1;
		    int aIndex = parentnode.getIndex(changedtreenode);	
			// For a layer node, its index among its siblings is the layer index and the theme
			// index stays -1. For any other node, its index under its parent is the theme index
			// and the parent's index under the root is the layer index; for example, the second
			// theme of the third layer gives layer 2, theme 1.
			if(changedtreenode instanceof LayerNode)
			{
			    aLayerIndex = aIndex;
			}
			else
			{
				aThemeIndex = aIndex;
			    aLayerIndex = ((LayerTreeNode)changedtreenode.getRoot()).getIndex(parentnode);
			}
	        fireLayerControlChange(new LayerSelectedEvent(changedtreenode, aLayerIndex, aThemeIndex));
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// layer change listener event callbacks.

    public void layersChange(LayersChangeEvent e)
    {
    	// Skips only events whose name is the very same String object as the literal
    	// "Unspecified"; any other event is reported as an outside change.
    	if ( ( e.getEventName() )  == "Unspecified" )
    	{
			return;
		}
    	fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYERS_CHANGED_EXTERNAL));
    }

	/////////////////////////////////////////////////////////////////////////////
	// theme change listener event callbacks.

    public void themeListChanged (ThemeListEvent ev) 
	{
    	// Both theme list callbacks send the same outside-change event that layer changes send.
    	fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYERS_CHANGED_EXTERNAL));
	}
    
	/////////////////////////////////////////////////////////////////////////////
	// themeLabel change listener event callbacks.

    public void themeListChanged (LabelThemeListEvent ev) 
	{
    	fireLayerControlChange(new LayerControlEvent(this, LayerControlEvent.LAYERS_CHANGED_EXTERNAL));
	}

	/////////////////////////////////////////////////////////////////////////////
	// Callback
	/**
	 * Sends the event to a snapshot of the registered listeners.
	 */
	protected void fireLayerControlChange(LayerControlEvent e)
	{
		Vector targetentries;
		synchronized (this)
		{
			// When no listener list exists, the event is dropped.
			if (listeners == null)
			{
				return;
			}

			// The list is copied under the lock, so listeners can add or remove during delivery
			// without affecting this round, and the callbacks run without holding the lock.
			targetentries = (Vector) listeners.clone();
		}
		for (int i = 0; i < targetentries.size(); i++)
		{
			LayerControlListener lc = (LayerControlListener) targetentries.elementAt(i);
			// An exception from one listener stops delivery to the listeners after it.
			lc.onLayerControlChange(e);
		}
	}
}
