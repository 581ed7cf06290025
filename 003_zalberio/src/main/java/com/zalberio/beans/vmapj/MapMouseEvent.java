package com.zalberio.beans.vmapj;

import com.zalberio.util.DoublePoint;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A mouse event on a VisualMapJ, as handed to the selected MapMouseListener tools. The source is
 * the component of the AWT event; the point is in the map's screen (device) coordinates, which
 * start inside that component's border, where VisualMapJ draws the map.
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
    // The cast needs a Container component. Example: a press at x 15 with a left inset of 5 gives
    // 10; getDoubleY does the same with the top inset.
    return mouseEvent.getX() - ((Container) mouseEvent.getComponent()).getInsets().left;
  }

  public double getDoubleY() {
    return mouseEvent.getY() - ((Container) mouseEvent.getComponent()).getInsets().top;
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
