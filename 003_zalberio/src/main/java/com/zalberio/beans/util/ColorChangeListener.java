/*
 * Receives the new color of a ColorChooser each time the user picks one.
 */
package com.zalberio.beans.util;

import java.util.EventListener;

public interface ColorChangeListener extends EventListener {
  void colorChange(ColorChangeEvent e);
}
