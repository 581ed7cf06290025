package com.zalberio.mapdefman;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

/*
 * Class for items on the recent-file list
 *
 */
public class RecentFileAction extends AbstractAction {


    // resource bundle for strings
    private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.mapdefman.MapDefManagerStrings");


    String command;
    MapDefManager mapdefman;


    /*
     * Constructor.
     */

    public RecentFileAction(String command, MapDefManager mapdefman) {
    	super();
        this.command = command;
	    this.mapdefman = mapdefman;
	    // The same command string is the tooltip and, when the item is chosen, the argument to
	    // loadFile, so changing one changes both.
	    putValue(Action.SHORT_DESCRIPTION, command);
	}


    /*
     * Open a file when the menu item is chosen
     */

    public void actionPerformed(ActionEvent e) {
        mapdefman.loadFile(command);
    }
}
