/*
 * Popup menu that labels each added action's item with the action's short description instead of
 * its name.
 */
package com.zalberio.mapdefman;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ActionPopupMenu extends JPopupMenu{ 
	public JMenuItem add(Action a){
		JMenuItem menuItem=super.add(a);
		menuItem.setText((String)a.getValue(Action.SHORT_DESCRIPTION));		
		return menuItem;
	}  	
}
