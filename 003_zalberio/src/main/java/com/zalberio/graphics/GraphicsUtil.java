package com.zalberio.graphics;

import com.zalberio.util.DoubleRect;

import java.awt.Graphics;

/**
 * Small drawing helpers.
 */
public final class GraphicsUtil
{
  private GraphicsUtil()
  {
  }

  /**
   * Draws the outline of a rectangle, in the current color, just inside its edges, so that
   * a frame around a whole image stays visible.
   * @param g the graphics to draw on
   * @param rect the rectangle, in device coordinates
   */
  public static void drawFrame(Graphics g, DoubleRect rect)
  {
    // The corners round to the nearest int.
    int x = (int) Math.round(rect.xmin);
    int y = (int) Math.round(rect.ymin);
    int width = (int) Math.round(rect.xmax - rect.xmin);
    int height = (int) Math.round(rect.ymax - rect.ymin);
    // drawRect covers width + 1 by height + 1 pixels, hence the -1: a rectangle from 0 to 100
    // draws pixels 0 to 99. A size of zero or less draws nothing.
    if (width > 0 && height > 0)
      g.drawRect(x, y, width - 1, height - 1);
  }
}
