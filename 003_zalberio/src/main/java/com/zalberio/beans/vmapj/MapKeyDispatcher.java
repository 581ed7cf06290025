/*
 * Forwards each key event the map component receives to every selected tool that is a KeyListener.
 * The owner is asked for that list again on each event, so a change of tool selection takes effect
 * at the next keystroke.
 */
package com.zalberio.beans.vmapj;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

public class MapKeyDispatcher implements KeyListener
{
  private VisualMapJ owner = null;

  public MapKeyDispatcher(VisualMapJ p)
  {
    owner = p;
  }

  public void keyTyped(KeyEvent event)
  {
    Vector keyListeners;
    // When no selected tool listens to keys, the list is empty and the event goes nowhere.
    keyListeners = owner.selectedKeyListeners();
    for (int index = 0; index < keyListeners.size(); index++)
    {
      ((KeyListener) keyListeners.elementAt(index)).keyTyped(event);
    }
  }

  public void keyPressed(KeyEvent event)
  {
    Vector keyListeners;
    keyListeners = owner.selectedKeyListeners();
    for (int index = 0; index < keyListeners.size(); index++)
    {
      ((KeyListener) keyListeners.elementAt(index)).keyPressed(event);
    }
  }


  public void keyReleased(KeyEvent event)
  {
    Vector keyListeners;
    keyListeners = owner.selectedKeyListeners();
    for (int index = 0; index < keyListeners.size(); index++)
    {
      ((KeyListener) keyListeners.elementAt(index)).keyReleased(event);
    }
  }
}
