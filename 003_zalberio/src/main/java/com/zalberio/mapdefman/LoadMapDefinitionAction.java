/*
 * Shows the shared map definition dialog in load mode and, when it returns true, tells the manager
 * to load the current map definition. The dialog gets a file container for the default maps
 * directory on the first call only, and null on every later call.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.mapdefcontainer.FileMapDefContainer;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class LoadMapDefinitionAction extends AbstractAction {

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);
	private static final String loadDescription =  
		bundle.getString("Load_Map_Definition"); 

	MapDefManager mapDefManager;
	MapDefDialog openDialog;
	boolean initialized=false;
	
	public LoadMapDefinitionAction(
		MapDefManager mapDefManager, 
		MapDefDialog openDialog) {
		super();    
		putValue(Action.SHORT_DESCRIPTION, loadDescription);
		Image smallIcon=ImageUtilities.getImage("/images/open.gif", getClass());
		putValue(Action.SMALL_ICON, new ImageIcon(smallIcon));		
		this.mapDefManager=mapDefManager;
		this.openDialog=openDialog;		
	}
	public void actionPerformed(ActionEvent e) { 		
		FileMapDefContainer mapContainer=null;
		// only the first load starts in the default maps directory
		if(!initialized){
			String dmd=mapDefManager.getDefaultMapsDirectory();
			// With no default directory the first call also passes null, and the flag is still
			// set, so no later call retries.
			if(dmd != null)
				mapContainer = 
					new FileMapDefContainer(dmd);
			initialized=true;
		}
		
		// A false result leaves the manager untouched.
		boolean load = openDialog.showLoad(mapContainer); 
		if(load) mapDefManager.loadCurrentMapDef();
	}
}
