package com.zalberio.beans.vmapj;

import java.util.EventListener;

/**
 * A tool that receives the mouse events of a VisualMapJ while it is selected.
 */
public interface MapMouseListener extends EventListener {
  /**
   * All seven are delivered, drags and moves included, so an implementation defines each, even if
   * empty.
   */
  void mouseClicked(MapMouseEvent event);
  void mouseEntered(MapMouseEvent event);
  void mouseExited(MapMouseEvent event);
  void mousePressed(MapMouseEvent event);
  void mouseReleased(MapMouseEvent event);
  void mouseDragged(MapMouseEvent event);
  void mouseMoved(MapMouseEvent event);
}
