package com.zalberio.beans.util;

import java.awt.Color;

import javax.swing.JButton;

/**
 * Class to support the ability to store a color value in the button
 */
class ColorButton extends JButton {

  /**
   * Kept as a packed RGB int; getColor builds a new Color from it, so alpha is dropped.
   */
  private int color;
  private final ColorChooser owner;


  ColorButton(ColorChooser owner, int color) {
    super();

    this.owner = owner;
    setIcon(new ColorIcon(new Color(color), null, 100, 15));
    this.color = color;
  }

  /**
   * Get the color stored in this button
   *
   * @return a new Color instance that matches the current color in the button.
   */
  public Color getColor() {
    return new Color(color);
  }

  /**
   * Set the color stored in the button.
   *
   * @param color A new Color instance with the color to store
   */
  public void setColor(Color color) {
    // Store the value and rebuild the icon so the button shows the new color.
    this.color = color.getRGB();
    setIcon(new ColorIcon(new Color(this.color), null, 100, 15));
  }
}
