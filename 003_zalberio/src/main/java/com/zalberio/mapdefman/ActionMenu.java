/*
 * Menu whose items take their visible text from each action's short description instead of its
 * name, both when appended and when inserted at a position.
 */
package com.zalberio.mapdefman;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ActionMenu extends JMenu {
	public ActionMenu(String s, char shortCut) {
  		super(s);
		super.setMnemonic(shortCut);
	}
	public JMenuItem add(Action a) {
		JMenuItem menuItem = super.add(a);
		// Replaces the text that JMenu took from Action.NAME.
		menuItem.setText((String)a.getValue(Action.SHORT_DESCRIPTION));	
		return menuItem;
	}    
	public JMenuItem insert(Action a, int position){
		JMenuItem menuItem = super.insert(a, position);
		menuItem.setText((String)a.getValue(Action.SHORT_DESCRIPTION));
		return menuItem;
	}   
}
