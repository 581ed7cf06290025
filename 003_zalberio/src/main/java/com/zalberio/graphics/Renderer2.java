package com.zalberio.graphics;

import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

/**
 * A drawing target for map graphics in device coordinates; GraphicsRenderer draws with Java2D.
 */
public interface Renderer2
{
  /**
   * Draws a laid-out string with the given rendition, placed by the given transform.
   * @param layout the text layout of the string
   * @param string the string
   * @param rend the rendition of the text
   * @param transform the transform from text to device coordinates
   */
  public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform);
}
