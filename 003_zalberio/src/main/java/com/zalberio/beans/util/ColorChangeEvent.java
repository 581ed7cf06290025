package com.zalberio.beans.util;

import java.awt.Color;
import java.util.EventObject;

/**
 * Tells that the color of a ColorChooser changed.
 */
public class ColorChangeEvent extends EventObject {

  /**
   * This is the color at the moment the event was made, and null when no color is set.
   */
  private Color color;

  public ColorChangeEvent(Object source, Color color) {
    super(source);
    this.color = color;
  }

  /** The new color, or null for none. */
  public Color getColor() {
    return color;
  }
}
