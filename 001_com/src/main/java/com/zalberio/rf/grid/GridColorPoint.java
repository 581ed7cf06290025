package com.zalberio.rf.grid;

import java.awt.Color;

/**
 * The GridColorPoint object describes the color to be used for a particular
 * value in the grid data.
 */
public class GridColorPoint
{
  /**
   * Value is a float so it can match float cell data directly. Color stays null until setColor is
   * called.
   */
  float m_value;
  Color m_color;

  /**
   * Get the value for this point
   * @return The value for this point
   */
  public float getValue() { return m_value; }

  /**
   * Set the value for this point
   * @param value The value for this point
   */
  public void setValue(float value) { m_value = value; }

  /**
   * Get the color for this point
   * @return The color for this point
   */
  public Color getColor() { return m_color; }

  /**
   * Set the color for this point
   * @param color The color for this point
   */
  public void setColor(Color color) { m_color = color; }
}
