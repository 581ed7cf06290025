/*
 * Resets the manager to an empty map definition: removes every layer from the shown map, repaints,
 * forgets the selected file and the container, rebuilds the title, sets the manager state and
 * menus, then runs the layer control action.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.layercontrol.LayerControl;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.graphics.image.ImageUtilities;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class NewMapDefinitionAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String newMapDescription =  
		bundle.getString("New_Map_Definition"); 

    	MapDefManager mapDefManager;    
    	VisualMapJ mapView;
	LayerControl layerControl;
	
    	public NewMapDefinitionAction( 
    		MapDefManager mapDefManager, 
    		VisualMapJ mapView,
    		LayerControl layerControl
    		) {
    		super();    
		this.mapDefManager=mapDefManager;
		this.mapView=mapView;
		this.layerControl=layerControl;
		putValue(Action.SHORT_DESCRIPTION, newMapDescription);
		Image smallIcon=ImageUtilities.getImage("/images/new.gif", getClass());
		putValue(Action.SMALL_ICON, new ImageIcon(smallIcon));		
	}
	public void actionPerformed(ActionEvent e) {  	
		// Layers are removed before the repaint so the view draws an empty map.
		mapView.getMapJ().getLayers().removeAll();
		mapView.repaint();
		// Both are cleared before updateTitle runs, so the title is rebuilt after the file and
		// container are gone.
		mapDefManager.clearSelectedFile();
		mapDefManager.clearMapDefContainer();   
		mapDefManager.updateTitle();
		// state for "no map definition selected"
		mapDefManager.setManagerState(11);
		mapDefManager.updateMenuState();
		// Called with a null event, like the other actions here that are run straight from code.
		layerControl.actionPerformed(null);
	}             
}
