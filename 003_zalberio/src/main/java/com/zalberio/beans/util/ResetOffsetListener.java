/*
 * Clears the stored label offset, empties both offset fields and repaints the preview.
 */
package com.zalberio.beans.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

class ResetOffsetListener implements ActionListener {

  private final JTextField xField;
  private final JTextField yField;
  private final OffsetPanel offsetPanel;

  ResetOffsetListener(OffsetPanel offsetPanel, JTextField xField, JTextField yField) {
    super();

    this.offsetPanel = offsetPanel;

    this.xField = xField;
    this.yField = yField;
  }

  public void actionPerformed(ActionEvent evt) {
    AbstractButton src = (AbstractButton) evt.getSource();
    // The offset is cleared first; emptying the fields then fires remove events whose empty text
    // fails to parse, so the offset stays null instead of being rewritten.
    LabelPositionPanel.getLabelProperties(OffsetPanel.getOwner(offsetPanel)).setOffset(null);
    xField.setText("");
    yField.setText("");
    LabelPositionPanel.getSamplePanel(OffsetPanel.getOwner(offsetPanel)).repaint();
  }
}
