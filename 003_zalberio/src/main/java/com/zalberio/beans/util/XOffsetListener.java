/*
 * Stores a newly parsed x offset while keeping the current y.
 */
package com.zalberio.beans.util;

import com.zalberio.util.DoublePoint;

class XOffsetListener extends NumericFieldListener {

  private final OffsetPanel offsetPanel;

  XOffsetListener(OffsetPanel offsetPanel) {
    super(OffsetPanel.getOwner(offsetPanel));
    this.offsetPanel = offsetPanel;
  }


  public void valueChanged(double newValue) {
    DoublePoint p = LabelPositionPanel.getLabelProperties(OffsetPanel.getOwner(offsetPanel)).getOffset();
    // With no offset yet, y becomes 0, so typing 4 into an empty x field stores (4, 0).
    double yValue = 0;
    if (p != null)
      yValue = p.y;
    LabelPositionPanel.getLabelProperties(OffsetPanel.getOwner(offsetPanel)).setOffset(new DoublePoint(newValue, yValue));
  }
}
