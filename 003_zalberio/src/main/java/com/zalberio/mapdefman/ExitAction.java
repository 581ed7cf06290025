/*
 * Handles the exit command. When the manager's state has the STATE_MAP_LOADED bit set, it asks
 * yes, no or cancel: yes runs the save action, no skips saving, and anything else returns with the
 * application still running. Every path that does not return saves the manager's settings before
 * stopping the JVM with status 0.
 */
package com.zalberio.mapdefman;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class ExitAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String newline = "\n";
	private static final String exitDescription =  
		bundle.getString("Exit"); 

	private static final String unsavedChangesTitle =  
		bundle.getString("Unsaved_Changes");

	/**
	 * JOptionPane stacks the two strings of this array one under the other in the dialog.
	 */
	private static final String[] unsavedChangesMessages = new String[]{
    		bundle.getString("map_definition_contains_unsaved_changes") + newline,
    		bundle.getString("save_it_now") + newline
    		};
	MapDefManager mapDefManager;
	SaveMapDefinitionAction saveAction;
    	public ExitAction( 
    		MapDefManager mapDefManager,
    		SaveMapDefinitionAction saveAction) {
      		super();    
		this.mapDefManager=mapDefManager;  	
		this.saveAction=saveAction; 	
		putValue(Action.SHORT_DESCRIPTION, exitDescription);
	}
	public void actionPerformed(ActionEvent e) { 
		int option;				
		// the map-loaded state flag marks unsaved changes
		if((mapDefManager.getManagerState() & MapDefManager.STATE_MAP_LOADED) 
			== MapDefManager.STATE_MAP_LOADED){
			option=JOptionPane.showConfirmDialog(
	    			mapDefManager,
	    			unsavedChangesMessages, 
	    			unsavedChangesTitle, 
	    			JOptionPane.YES_NO_CANCEL_OPTION,
	    			JOptionPane.WARNING_MESSAGE
	    			);
			switch (option){
				case JOptionPane.YES_OPTION:
					// The save action is called directly with a null event and returns before the
					// settings are saved and the JVM exits.
					saveAction.actionPerformed(null);
					break;
				case JOptionPane.NO_OPTION:
					break;
				// CANCEL_OPTION and a closed dialog (CLOSED_OPTION, -1) both land here, skipping
				// the exit.
				default:
					return;
			}
			mapDefManager.saveSettings();
			System.exit(0);				
		}
		else{
			mapDefManager.saveSettings();
			System.exit(0);
		}
	}      
}
