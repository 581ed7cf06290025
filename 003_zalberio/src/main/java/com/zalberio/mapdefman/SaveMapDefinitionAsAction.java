/*
 * Shows the map definition dialog in save mode, seeded with a proposed name and container, and
 * saves the current map definition when the dialog returns true. The proposal is the manager's map
 * name with no container, unless there is no current container and a file is selected.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.util.FileDialogUtil;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SaveMapDefinitionAsAction extends AbstractAction {

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String saveAsDescription =  
		bundle.getString("Save_Map_Definition_As"); 

	MapDefManager mapDefManager;
	MapDefDialog saveDialog;
	
	public SaveMapDefinitionAsAction(
		MapDefManager mapDefManager, 
		MapDefDialog saveDialog) {
		super();    
		this.mapDefManager=mapDefManager;
		this.saveDialog=saveDialog;				
		putValue(Action.SHORT_DESCRIPTION, saveAsDescription);
	}
	public void actionPerformed(ActionEvent e) { 
		MapDefContainer currentContainer = mapDefManager.getMapDefContainer();
		FileMapDefContainer proposedContainer = null;
		String proposedMapName = mapDefManager.getMapName();

		// With a selected path, ensureFileExtension is applied with mdf, and the resulting file's
		// parent directory becomes the proposed container and its last name element the proposed
		// map name.
		if (currentContainer == null) {
			String path = mapDefManager.getSelectedFilePath();											
			if(path!=null) {
				File f = new File(path);
				path = FileDialogUtil.ensureFileExtension(path,"mdf");
				f = new File(path);
				// A path with no directory part makes getParent return null, and that null goes to
				// the container unchanged.
				proposedContainer = new FileMapDefContainer(f.getParent());
				proposedMapName = f.getName();
			}
		}

		boolean save = saveDialog.showSave(proposedMapName, proposedContainer);
		
		if (save) mapDefManager.saveCurrentMapDef();
	}
	



}
