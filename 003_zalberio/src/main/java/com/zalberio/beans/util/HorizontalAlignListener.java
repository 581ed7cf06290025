/*
 * Writes the horizontal alignment chosen in a combo box into the owner's LabelProperties and
 * repaints the preview.
 */
package com.zalberio.beans.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class HorizontalAlignListener implements ItemListener {

  private final LabelPositionPanel owner;

  HorizontalAlignListener(LabelPositionPanel owner) {
    super();

    this.owner = owner;
  }

  public void itemStateChanged(ItemEvent evt) {
    // A selection change fires a deselect and a select; only the select is acted on.
    if (evt.getStateChange() == ItemEvent.DESELECTED) return;
    String value = (String) evt.getItem();
    LabelPositionPanel.getLabelProperties(owner).setHorizontalAlignment(LabelPositionPanel.horizontalAlignOf(owner,value));
    LabelPositionPanel.getSamplePanel(owner).repaint();
  }
}
