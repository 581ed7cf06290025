/*
 * Prompts for a geoset file to save to and passes the chosen path to the manager. When no file is
 * selected yet and the map definition sits in a file container, the prompt is seeded with the
 * map's name inside that container's directory, with the gst extension applied.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.util.FileDialogUtil;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class SaveGeosetAsAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String saveGeosetAsDescription =  
		bundle.getString("Save_Geoset_As"); 
	
	private static final String saveGeosetFileDescription =  
		bundle.getString("Save_Geoset_File");

	MapDefManager mapDefManager;
	JFileChooser fileChooser;  	
    	public SaveGeosetAsAction( 
    		MapDefManager mapDefManager, 
		JFileChooser fileChooser) {
 			
    		super();    
		this.mapDefManager=mapDefManager;	 
    		this.fileChooser=fileChooser;	    		          	 	
		putValue(Action.SHORT_DESCRIPTION, saveGeosetAsDescription);
	}
	public void actionPerformed(ActionEvent e) {  
		String selectedFileName = mapDefManager.getSelectedFilePath(); 
		// default to the map name in the map definition's directory
        	if(selectedFileName==null){
        		MapDefContainer mapDefContainer=mapDefManager.getMapDefContainer();	
			// instanceof is false for null, so a missing container, like a container of another
			// kind, leaves the suggestion null.
			if(mapDefContainer!=null && mapDefContainer instanceof FileMapDefContainer){
				FileMapDefContainer fmdc=(FileMapDefContainer)mapDefContainer;
				String name = mapDefManager.getMapName();
				// For directory maps and map name World, File joins them with the platform
				// separator into maps/World, which then goes to ensureFileExtension with gst.
				File f = new File(fmdc.getDirectory(), name);	
				selectedFileName=f.getPath();
				selectedFileName=FileDialogUtil.ensureFileExtension(
					selectedFileName, "gst");						
			} 
		} 
 
		selectedFileName=FileDialogUtil.getFileToSaveFromUser(
			mapDefManager, 
			fileChooser, 
        		selectedFileName,
        		saveGeosetFileDescription,
        		MapDefManager.geosetFileFilter,
        		"gst"
        		);
        		
		// Null means no file was accepted, and nothing is saved.
		if(selectedFileName!=null)
			mapDefManager.saveGeoset(selectedFileName);	
	}        
}
