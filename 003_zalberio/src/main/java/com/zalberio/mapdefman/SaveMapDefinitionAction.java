/*
 * Saves the current map definition into the manager's existing container when there is one;
 * otherwise it runs the save-as action, which shows the save dialog before any save.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.mapdefcontainer.MapDefContainer;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class SaveMapDefinitionAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String saveDescription =  
		bundle.getString("Save_Map_Definition"); 
		
	MapDefManager mapDefManager;
	MapDefDialog saveDialog;	
	SaveMapDefinitionAsAction saveAsAction; 	
	
    	public SaveMapDefinitionAction( 
    		MapDefManager mapDefManager, 
        	MapDefDialog saveDialog,
			SaveMapDefinitionAsAction saveAsAction) {    		 
    		super();    
		this.mapDefManager=mapDefManager;
		this.saveDialog=saveDialog;
	   	this.saveAsAction=saveAsAction;	   		   	 	
		putValue(Action.SHORT_DESCRIPTION, saveDescription);
		Image smallIcon=ImageUtilities.getImage("/images/savebig.gif", getClass());
		putValue(Action.SMALL_ICON, new ImageIcon(smallIcon));		
	}  
	
	public void actionPerformed(ActionEvent e) { 
		// Only whether a container exists decides the branch; unlike the geoset save, the selected
		// file path is not consulted.
		MapDefContainer mapDefContainer= mapDefManager.getMapDefContainer();  	

		if(mapDefContainer!=null) {
			mapDefManager.saveCurrentMapDef();
		}
		else {
			// Called with a null event; save-as shows its own dialog and saves only when the
			// dialog returns true.
			saveAsAction.actionPerformed(null);
		}
	}        
}
