/*
 * Writes the vertical alignment chosen in a combo box into the owner's LabelProperties, then
 * repaints the preview.
 */
package com.zalberio.beans.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VerticalAlignListener implements ItemListener {

  private final LabelPositionPanel owner;

  VerticalAlignListener(LabelPositionPanel owner) {
    super();

    this.owner = owner;
  }

  public void itemStateChanged(ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.DESELECTED) return;
    String value = (String) evt.getItem();
    // The default caption converts to null, which clears the vertical alignment.
    LabelPositionPanel.getLabelProperties(owner).setVerticalAlignment(LabelPositionPanel.verticalAlignOf(owner,value));
    LabelPositionPanel.getSamplePanel(owner).repaint();
  }
}
