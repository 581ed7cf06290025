/*
 * Reparses the whole document on every change, passes a parsed number to valueChanged, then
 * repaints the owner's preview.
 */
package com.zalberio.beans.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Common class for all the numeric field listeners that update the sample label
 */
public class NumericFieldListener implements DocumentListener {

  private final LabelPositionPanel owner;

  protected NumericFieldListener(LabelPositionPanel owner) {
    super();

    this.owner = owner;
  }

  public void changedUpdate(DocumentEvent evt) {
    handleUpdate(evt);
  }

  public void insertUpdate(DocumentEvent evt) {
    handleUpdate(evt);
  }

  public void removeUpdate(DocumentEvent evt) {
    handleUpdate(evt);
  }

  private void handleUpdate(DocumentEvent evt) {
    Document doc = evt.getDocument();
    try {
      // Text that does not parse, such as an empty field or a lone minus sign, throws and is
      // ignored, so the stored value and the preview stay as they were.
      double value = Double.parseDouble(doc.getText(0,doc.getLength()));
      valueChanged(value);
      LabelPositionPanel.getSamplePanel(owner).repaint();
    }
    catch (Exception e) {}
  }

  /**
   * Does nothing here; subclasses override it to store the value.
   */
  public void valueChanged(double newValue) {
  }

}
