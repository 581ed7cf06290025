package com.zalberio.beans.util;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Rows of components, all rows of the same height and all cells of the same width.
 */
public class SameHeightRowPanel extends JPanel {

  private int columns;

  /**
   * @param columns the number of components in a row
   * @param rows the number of rows
   * @param hgap the space between columns
   * @param vgap the space between rows
   */
  public SameHeightRowPanel(int columns, int rows, int hgap, int vgap) {
    // GridLayout gives every cell the same size.
    super(new GridLayout(rows, columns, hgap, vgap));
    this.columns = columns;
  }

  /** Adds a row; a row with fewer components than columns is filled with empty cells. */
  public void addRow(JComponent[] components) {
    // Always adds exactly columns cells so later rows stay aligned; components beyond columns are
    // not added.
    for (int i = 0; i < columns; i++) {
      if (i < components.length) {
        add(components[i]);
      }
      else {
        add(new JPanel());
      }
    }
  }
}
