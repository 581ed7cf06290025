/*
 * Opens the map options dialog for the map shown in the visual map bean. When the dialog returns
 * true, the view is repainted, the manager state is set and the menus are refreshed; a false
 * result changes nothing.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.vmapj.VisualMapJ;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class MapOptionsAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String mapOptionsDescription =  
		bundle.getString("Map_Options_Action"); 
		
	MapDefManager mapDefManager;
	VisualMapJ mapView;
	/**
	 * Created on first use and reused for every later invocation.
	 */
	MapOptionsDialog optionsDialog;
	
    	public MapOptionsAction( 
    		MapDefManager mapDefManager, 
		VisualMapJ mapView) {
    		super();    
		this.mapDefManager=mapDefManager;
		this.mapView=mapView;			
   		putValue(Action.SHORT_DESCRIPTION, mapOptionsDescription);
	}
	public void actionPerformed(ActionEvent e) {  
		if(optionsDialog==null)
			optionsDialog=new MapOptionsDialog(mapDefManager);
		boolean ans= optionsDialog.showOptions(mapView.getMapJ());
		if(ans){
			mapView.repaint();
			// mark the map definition as having unsaved changes
			mapDefManager.setManagerState(4);
			mapDefManager.updateMenuState();
		}
	}             
}
