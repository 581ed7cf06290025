package com.zalberio.beans.vmapj;

import com.zalberio.util.DoublePoint;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A mouse event on a VisualMapJ, as handed to the selected MapMouseListener tools. The source is
 * the component of the AWT event; the point is in screen (device) coordinates of that component.
 */
public class MapMouseEvent extends EventObject {

  private MouseEvent mouseEvent;

  public MapMouseEvent(MouseEvent mouseEvent) {
    super(mouseEvent.getSource());
    this.mouseEvent = mouseEvent;
  }

  public MouseEvent getMouseEvent() {
    return mouseEvent;
  }

  public double getDoubleX() {
    return mouseEvent.getX();
  }

  public double getDoubleY() {
    return mouseEvent.getY();
  }

  public DoublePoint getDoublePoint() {
    return new DoublePoint(getDoubleX(), getDoubleY());
  }

  public int getClickCount() {
    return mouseEvent.getClickCount();
  }

  public boolean isShiftDown() {
    return mouseEvent.isShiftDown();
  }
}
