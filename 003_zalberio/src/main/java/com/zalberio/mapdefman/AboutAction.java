/*
 * Builds the action behind the about command, labelled from the shared strings bundle and given a
 * small icon loaded from a classpath image; each invocation opens a new about dialog.
 */
package com.zalberio.mapdefman;

import com.zalberio.graphics.image.ImageUtilities;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class AboutAction extends AbstractAction{

	/**
	 * Resolved once at class initialization, so a missing bundle or key fails before any action
	 * can be built.
	 */
	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);
	private static final String aboutDescription =  
		bundle.getString("About"); 

	MapDefManager mapDefManager;

	public AboutAction(MapDefManager mapDefManager) {
		super();    
		this.mapDefManager=mapDefManager;  	   	 	
		putValue(Action.SHORT_DESCRIPTION, aboutDescription);
		Image smallIcon=ImageUtilities.getImage("/images/about.gif", getClass());
		putValue(Action.SMALL_ICON, new ImageIcon(smallIcon));		
	}
	public void actionPerformed(ActionEvent e) {  	
		// A new dialog is constructed on every invocation, with the manager passed in.
		new AboutDialog(mapDefManager);
	}
}
