/*
 * Holds a label broken into lines. The constructor measures each line with the font, keeping the
 * widest width and the sum of the heights. draw later writes the lines one below another through
 * the renderer by moving one transform step by step. getBounds reports that width-by-height box at
 * the origin, which LabelPlacer uses for collision checking before it calls draw. The font and
 * render context are kept only when layout is enabled, and then a TextLayout is built for each
 * line at draw time.
 */
package com.zalberio.graphics.text;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.Renderer2;
import com.zalberio.mapj.LabelProperties;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.List;

public class MultiLineLabel
{

  private String []lines = null;
  private double []lineWidths = null;
  private double []lineHeights = null;
  private double maxWidth = 0;
  private double totalHeight = 0;
  private int ascent = 0;
  private int descent = 0;
  private int leading = 0;
  private int lineCount = 0;
  private boolean layoutEnabled = false;
  private Font font = null;
  private FontRenderContext renderContext = null;

  MultiLineLabel(List lines, Font font, FontMetrics metrics, FontRenderContext renderContext, boolean layoutEnabled)
  {
    initMetrics(layoutEnabled, font, metrics, renderContext);
    int lineNum = lines.size();
    this.lines = new String[lineNum];
    // Any list element that is not a String makes this toArray call fail.
    this.lines = (String [])lines.toArray(this.lines);
    this.lineWidths = new double[lineNum];
    this.lineHeights = new double[lineNum];
    lineCount = lineNum;
    for (int i = 0; i < lineCount; i++)
    {
      final RectangularShape bounds = font.getStringBounds(this.lines[i], renderContext);
      this.lineWidths[i] = bounds.getWidth();
      maxWidth = Math.max(maxWidth, (float)lineWidths[i]);
      this.lineHeights[i] = bounds.getHeight();
      totalHeight += this.lineHeights[i];
    }
  }


  private void initMetrics(boolean layoutEnabled, Font font, FontMetrics metrics, FontRenderContext renderContext)
  {
    this.layoutEnabled = layoutEnabled;
    // The font and context stay null otherwise, and draw reads them only when layoutEnabled is
    // true.
    if (layoutEnabled)
    {
      this.font = font;
      this.renderContext = renderContext;
    }
    this.ascent = metrics.getAscent();
    this.descent = metrics.getDescent();
    this.leading = metrics.getLeading();
  }

  /**
   * The given transform is translated in place, so on return it is left below the last line.
   */
  public void draw(Renderer2 renderer, Rendition rendition, AffineTransform transform, Integer horizAlign, Integer vertAlign)
  {
    int lineOffset = 0;
    int prevOffset = 0;
    // figure out the required y adjustment
    if (vertAlign == LabelProperties.VERT_ALIGN_BASELINE)
    {
      // For example, with ascent 10, totalHeight 30 and 3 lines, the block moves up 10 + 30*2/3 =
      // 30.
      transform.translate(0, -this.ascent - (totalHeight*(lineCount-1))/lineCount);
    }
    else if (vertAlign == LabelProperties.VERT_ALIGN_CENTER)
    {
      transform.translate(0, -ascent + (descent - totalHeight)/2);
    }
    else if (vertAlign == LabelProperties.VERT_ALIGN_BOTTOM)
    {
      transform.translate(0, descent - ascent);
    }
    for (int i = 0; i < lineCount; i++)
    {
      transform.translate(0, ascent);
      // Starting from -prevOffset undoes the previous line's x shift, because translations
      // accumulate. For example, centred with maxWidth 100 and widths 60 then 100, the shifts are
      // 20, then -20 + 0 = -20, back to the left edge.
      lineOffset = -prevOffset;
      // figure out the x adjustment
      if (horizAlign == LabelProperties.HORIZ_ALIGN_CENTER)
      {
        lineOffset += (maxWidth - lineWidths[i])/2;
      }
      else if (horizAlign == LabelProperties.HORIZ_ALIGN_RIGHT)
      {
        lineOffset += (maxWidth - lineWidths[i]);
      }
      transform.translate(lineOffset, 0);
      prevOffset += lineOffset;
      TextLayout textLayout = null;
      if (layoutEnabled)
      {
        textLayout = new TextLayout(lines[i], font, renderContext);
      }
      renderer.drawString(textLayout, lines[i], rendition, transform);
      // Descent and leading are added here, and the next pass adds the ascent, so each line's
      // baseline lands below the previous line.
      transform.translate(0, descent + leading);
    }
  }

  public Rectangle2D getBounds()
  {
    // The box sits at the origin; LabelPlacer adds the label offset and margins to it.
    return new Rectangle2D.Double(0, 0, maxWidth, totalHeight);
  }
}
