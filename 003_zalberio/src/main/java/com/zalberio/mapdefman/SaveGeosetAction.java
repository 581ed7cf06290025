/*
 * Saves the geoset straight to the manager's selected file path when there is one, and otherwise
 * hands off to the save-as action so the user picks a file.
 */
package com.zalberio.mapdefman;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class SaveGeosetAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String saveGeosetDescription =  
		bundle.getString("Save_Geoset"); 
		
	MapDefManager mapDefManager;
	JFileChooser fileChooser;	
	/**
	 * Run with a null event, and only when no path is selected.
	 */
	SaveGeosetAsAction saveGeosetAsAction; 	
	
    	public SaveGeosetAction( 
    		MapDefManager mapDefManager, 
		JFileChooser fileChooser,
		SaveGeosetAsAction saveGeosetAsAction) {
    		super();    
		this.mapDefManager=mapDefManager;
	   	this.fileChooser=fileChooser;	   		   
	   	this.saveGeosetAsAction=saveGeosetAsAction;  	 	
		putValue(Action.SHORT_DESCRIPTION, saveGeosetDescription);	
	}  
	
	public void actionPerformed(ActionEvent e) { 
		// The selected path alone decides the branch; the map definition container plays no part
		// here.
		String selectedFileName = mapDefManager.getSelectedFilePath(); 

		if(selectedFileName!=null){
			mapDefManager.saveGeoset(selectedFileName);	
		}
		else{	    
			saveGeosetAsAction.actionPerformed(null);
		}	
	}        
}
