/*
 * Wraps each mouse and mouse-motion event on the map component in a MapMouseEvent and passes it to
 * every selected tool that is a MapMouseListener. Each handler asks the owner for the selected
 * listeners again on every event, so a tool selected or deselected between two events is picked up
 * at once. A click, or the pointer entering the component, also requests keyboard focus for the
 * owner, so that later key events reach the key dispatcher and the selected key-listening tools.
 */
package com.zalberio.beans.vmapj;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class MapMouseDispatcher implements MouseListener, MouseMotionListener
{
  /**
   * Set once by the constructor; every handler asks it for the current listeners.
   */
  private VisualMapJ owner = null;

  public MapMouseDispatcher(VisualMapJ p)
  {
    owner = p;
  }

  public void mouseClicked(MouseEvent event)
  {
    // Focus is requested before any tool sees the click.
    owner.requestFocus();

    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    // One wrapper is built per event, and the same object is handed to each listener in list
    // order.
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseClicked(mapMouseEvent);
    }
  }

  public void mouseEntered(MouseEvent event)
  {
    owner.requestFocus();

    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseEntered(mapMouseEvent);
    }
  }

  public void mouseExited(MouseEvent event)
  {
    // Leaving the component passes the event on without giving up focus.
    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseExited(mapMouseEvent);
    }
  }

  public void mousePressed(MouseEvent event)
  {
    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mousePressed(mapMouseEvent);
    }
  }

  public void mouseReleased(MouseEvent event)
  {
    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseReleased(mapMouseEvent);
    }
  }

  public void mouseDragged(MouseEvent event)
  {
    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseDragged(mapMouseEvent);
    }
  }

  public void mouseMoved(MouseEvent event)
  {
    Vector mouseListeners;
    MapMouseEvent mapMouseEvent;
    mapMouseEvent = new MapMouseEvent(event);
    mouseListeners = owner.selectedMouseListeners();
    for (int index = 0; index < mouseListeners.size(); index++)
    {
      ((MapMouseListener) mouseListeners.elementAt(index)).mouseMoved(mapMouseEvent);
    }
  }
}
