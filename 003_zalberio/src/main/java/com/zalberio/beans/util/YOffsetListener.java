/*
 * Stores a newly parsed y offset and keeps the current x coordinate.
 */
package com.zalberio.beans.util;

import com.zalberio.util.DoublePoint;

class YOffsetListener extends NumericFieldListener {

  private final OffsetPanel offsetPanel;

  YOffsetListener(OffsetPanel offsetPanel) {
    super(OffsetPanel.getOwner(offsetPanel));
    this.offsetPanel = offsetPanel;
  }

  public void valueChanged(double newValue) {
    DoublePoint p = LabelPositionPanel.getLabelProperties(OffsetPanel.getOwner(offsetPanel)).getOffset();
    // A missing offset gives x = 0, so entering 7 with no offset stored yields (0, 7).
    double xValue = 0;
    if (p != null)
      xValue = p.x;
    LabelPositionPanel.getLabelProperties(OffsetPanel.getOwner(offsetPanel)).setOffset(new DoublePoint(xValue, newValue));
  }
}
