package com.zalberio.rf.grid;

import java.awt.Color;

/**
 * The GridColorClassification object describes the color to be used for a
 * classified grid value
 */
public class GridColorClassification
{
  /**
   * Default zero or null until set. The grid's color-classification mode decides whether the text
   * or the numeric attribute is read. Value is an int class key, unlike the float value of
   * GridColorPoint.
   */
  int m_value;
  Color m_color;
  String m_text;
  double m_num;

  /**
   * Get the value for this classification
   * @return The value for this classification
   */
  public int getValue() { return m_value; }

  /**
   * Set the value for this classification
   * @param value The value for this classification
   */
  public void setValue(int value) { m_value = value; }

  /**
   * Get the color for this classification
   * @return The color for this classification
   */
  public Color getColor() { return m_color; }

  /**
   * Set the color for this classification
   * @param color The color for this classification
   */
  public void setColor(Color color) { m_color = color; }

  /**
   * Get the text descriptor for this classification
   * @return The text descriptor for this classification
   */
  public String getText() { return m_text; }

  /**
   * Set the text descriptor for this classification
   * @param text The text descriptor for this classification
   */
  public void setText(String text) { m_text = text; }

  /**
   * Get the numeric value for this classification
   * @return The numeric value for this classification
   */
  public double getNum() { return m_num; }

  /**
   * Set the numeric value for this classification
   * @param num The numeric value for this classification
   */
  public void setNum(double num) { m_num = num; }
}
