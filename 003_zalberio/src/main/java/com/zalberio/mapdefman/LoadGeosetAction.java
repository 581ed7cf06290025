/*
 * Asks the user for a geoset file through the shared file dialog helper, limited to the geoset
 * filter and the gst extension, and passes the chosen path to the manager to open. A null result
 * opens nothing.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.util.FileDialogUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class LoadGeosetAction extends AbstractAction {

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String loadGeosetDescription =  
		bundle.getString("Load_Geoset"); 

	private static final String loadGeosetFileDescription =  
		bundle.getString("Load_Geoset_File");

	MapDefManager mapDefManager;
	JFileChooser fileChooser;
	/**
	 * Flips to true on the first invocation and is never reset.
	 */
	boolean initialized=false;
	
	public LoadGeosetAction(
		MapDefManager mapDefManager, 
		JFileChooser fileChooser 
		) {
		super();    
		putValue(Action.SHORT_DESCRIPTION, loadGeosetDescription);
		this.mapDefManager=mapDefManager;
		this.fileChooser=fileChooser;		
	}
	public void actionPerformed(ActionEvent e) { 
		String s = null; 
		// only the first load starts in the default maps directory
		if(!initialized){
			s = mapDefManager.getDefaultMapsDirectory();
			initialized=true;
		}

		// On every call after the first, s is still null here, so the helper receives no start
		// path.
		s = FileDialogUtil.getFileToOpenFromUser(
			mapDefManager, 
			fileChooser,
			s,
			loadGeosetFileDescription,
			MapDefManager.invalidGeosetMessage,
			MapDefManager.geosetFileFilter, 
			new String[] {"gst"});
	
		// Null means no file was chosen.
		if (s!=null)
			mapDefManager.openFile(s);		 
	}
}
