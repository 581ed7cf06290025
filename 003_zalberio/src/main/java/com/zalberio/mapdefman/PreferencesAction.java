/*
 * Shows the preferences dialog over the shared properties and, when it returns true, has the
 * manager reload its default maps directory.
 */
package com.zalberio.mapdefman;

import java.awt.event.ActionEvent;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class PreferencesAction extends AbstractAction{

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String preferencesDescription =  
		bundle.getString("Preferences_Action"); 

	MapDefManager mapDefManager;
	/**
	 * Built on the first invocation and reused afterwards.
	 */
	PreferencesDialog preferencesDialog=null;
	Properties properties;
    	public PreferencesAction( 
    		MapDefManager mapDefManager,
    		Properties properties) {
      		super();    
		this.mapDefManager=mapDefManager;  
		this.properties=properties;		
		putValue(Action.SHORT_DESCRIPTION, preferencesDescription);
	}
	public void actionPerformed(ActionEvent e) { 
		if(preferencesDialog==null)
			
			preferencesDialog=new PreferencesDialog(mapDefManager, properties);
		
		boolean ans = preferencesDialog.showPreferences();
		// A false result leaves the default maps directory as it was.
		if(ans)		
			mapDefManager.loadDefaultMapsDirectory();	
	}           
}
