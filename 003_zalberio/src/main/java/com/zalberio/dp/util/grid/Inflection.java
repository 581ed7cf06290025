/*
 * Pairs a numeric value with a color and an optional name, keeping the color both as a Color and
 * as separate red, green and blue ints. Both setAll forms update all four color fields together.
 * The object saves and restores itself through ParamList under fixed keys, storing the color as
 * one packed int.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

import java.awt.Color;

/**
 * 
 * Inflection specifies a single point on a range of values to a color.
 *
 */
public class Inflection implements ParamListPersistence {
   
  public Inflection(ParamList params) throws Exception {
    init(params);
  }
  /* Inflection */

  
  public Inflection(double value, Color color, String name) {
    setAll(value, color, name);  
  }
  /* Inflection */

   
  public Inflection(double value, int red, int green, int blue, String name) {
    setAll(value, red, green, blue, name);  
  }
  /* Inflection */

  public double getValue() { return m_value; }
  public void setValue(double value) { m_value = value; }
  public Color  getColor() { return m_color; }
  /**
   * Goes through setAll so the stored components follow the new color, while value and name are
   * kept.
   */
  public void   setColor(Color color) { setAll(m_value, color, m_name); }
  public String getName() { return m_name; }
  public void   setName(String name) { m_name = name; }
  /**
   * color must not be null, since its components are read at once.
   */
  public void   setAll(double value, Color color, String name) {
    m_value      = value;
    m_color      = color;
    m_red        = color.getRed();
    m_green      = color.getGreen();
    m_blue       = color.getBlue();
    m_name       = name;
  }
  /* setAll */

  public void setAll(double value, int red, int green, int blue, String name) {
    m_value      = value;
    m_color      = new Color(red, green, blue);
    m_red        = red;
    m_green      = green;
    m_blue       = blue;
    m_name       = name;
  }
  /* setAll */
  
  public int getRed()   { return m_red;   }
  public int getGreen() { return m_green; }
  public int getBlue()  { return m_blue;  }

  /***************************************************************************** 
   * ParamListPersistence methods
   *****************************************************************************/
  public void init(ParamList params) throws Exception {
    // Unpacks bytes from the stored int: bits 16 to 23 give red, 8 to 15 green and 0 to 7 blue.
    // For example, 0xFFFF8000 gives red 255, green 128 and blue 0. Anything above bit 23 is masked
    // away.
    int color = params.getInt(COLOR_KEY);
    int red   = (color >> 16) & COLORMASK;
    int green = (color >> 8) & COLORMASK;
    int blue  = (color) & COLORMASK;
    setAll(params.getDouble(VALUE_KEY),
           red, green, blue,
           params.getString(NAME_KEY));
  }
  /* init */

  
  public ParamList getParamList() {
    ParamList p = new ParamList();
    p.put(VALUE_KEY, m_value);
    // getRGB includes alpha in the top byte, so an opaque color is written as a negative int, such
    // as 0xFFFF8000. init reads back only the lower three bytes.
    p.put(COLOR_KEY, m_color.getRGB());
    // The name key is written only when a name is set.
    if (m_name != null) {
      p.put(NAME_KEY, m_name);
    }
    return p;
  }
  /* getParamList */


  /*****************************************************************************
   * Instance members
   *****************************************************************************/
  private final static String VALUE_KEY = "value";
  private final static String COLOR_KEY = "color";
  private final static String NAME_KEY  = "name";
  private final static int COLORMASK = 0xff;
  
  private double m_value;   // value
  /**
   * These stay in step with m_color because every color change passes through setAll.
   */
  private int m_red;
  private int m_green;
  private int m_blue;
  private Color m_color;    // color
  private String m_name;    // name
} 
/* Inflection */
