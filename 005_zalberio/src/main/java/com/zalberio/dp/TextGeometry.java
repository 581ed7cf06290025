package com.zalberio.dp;

import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * The text geometry interface.
 */
public interface TextGeometry extends Geometry
{
  // line mask type values, can be or'ed together
  public static final byte NO_LINE = 0;
  /**
   * SIMPLE_LINE and ARROW_LINE occupy separate bits, so a mask with both set is 0x60; test each
   * with a bitwise AND rather than equality.
   */
  public static final byte SIMPLE_LINE = 0x20;
  public static final byte ARROW_LINE = 0x40;

  public String getText();

  /**
   * Returns the bounds of the text geometry before the rotation has been applied.
   */
  public DoubleRect getUnrotatedBounds();

  /**
   * Returns the bounds of the text geometry.
   */
  public DoubleRect getBounds();

  /** Returns the rendition of the text geometry. */
  public Rendition getRendition();

  public boolean isExpandedMask();

  public double getLineSpacing();

  /**
   * @return the angle to rotate the first text rule, in degrees.
   */
  public double getRotation();

  /**
   * Reports whether the text is drawn with a shadow.
   */
  public boolean hasShadow();

  /**
   * Get the location of the arrow head in relation to the base anchor point, in map units
   */
  public DoublePoint getArrowPoint();

  /**
   * Get the line masking type, can be any combination of NO_LINE | SIMPLE_LINE | ARROW_LINE in
   * a bitfield
   */
  public int getLineMaskType();

  /**
   * Callers must handle null here, unlike the other getters.
   */
  public Integer getHorizontalAlignment();//this can return null
}
