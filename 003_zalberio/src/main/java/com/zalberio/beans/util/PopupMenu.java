package com.zalberio.beans.util;

import java.awt.GridLayout;

import javax.swing.JPopupMenu;

/**
 * The popup of a ColorChooser: its buttons laid out in a grid of the given number of columns.
 */
class PopupMenu extends JPopupMenu {

  PopupMenu(int columns) {
    super();
    // Zero rows lets the grid add rows as buttons are added.
    setLayout(new GridLayout(0, columns, 1, 1));
  }
}
