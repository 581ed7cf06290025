/*
 * Paints a preview of a Rendition on a white box, with an optional caption centred along the
 * bottom edge. The geometry type picks the shape drawn: 1 is a filled circle in the symbol
 * foreground colour, 3 is a rectangle with a fill and outline, and any other value is a 2-pixel
 * horizontal line in the stroke colour. guessGeometryType derives such a type from which values
 * the rendition sets. setRendition, setText and setGeometryType repaint; showSelected does not.
 */
package com.zalberio.beans.style;

import com.zalberio.graphics.Rendition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Draws a sample of a rendition as a point (1), a line (2) or a region (3), with an optional name
 * under it. Geometry type 0 draws the rendition as a line.
 */
public class Swatch extends JComponent {

  private String text;
  private Rendition rendition;
  private int geometryType;
  private boolean large;
  /**
   * While true, setGeometryType ignores its calls, so the shape stays fixed.
   */
  private boolean locked = false;
  private boolean symbolTrueType = false;
  private boolean selected = false;

  public Swatch(String text, Rendition rendition, int geometryType, boolean large) {
    // For example, a large swatch is 64×52 and a small one is 48×36.
    this(text, rendition, geometryType, large, large ? new Dimension(64, 52) : new Dimension(48, 36));
  }

  public Swatch(String text, Rendition rendition, int geometryType, boolean large, Dimension size) {
    this.text = text;
    this.rendition = rendition;
    this.geometryType = geometryType;
    this.large = large;
    setPreferredSize(size);
    // It is opaque because paintComponent fills the whole area inside the insets with the
    // background.
    setOpaque(true);
    setBackground(Color.white);
  }

  /**
   * Guesses what kind of feature a rendition is meant for: a fill means a region, symbol values
   * a point, a stroke a line.
   * @return 3, 1, 2, or 0 when nothing tells
   */
  public static int guessGeometryType(Rendition rendition) {
    if (rendition == null) {
      return 0;
    }
    // The order decides mixed cases: a fill wins over symbol values and over a stroke, and symbol
    // values win over a stroke.
    if (rendition.getValue(Rendition.FILL) != null) {
      return 3;
    }
    if (rendition.getValue(Rendition.SYMBOL_FOREGROUND) != null || rendition.getValue(Rendition.SYMBOL_SHAPE) != null) {
      return 1;
    }
    if (rendition.getValue(Rendition.STROKE) != null) {
      return 2;
    }
    return 0;
  }

  public Rendition getRendition() {
    return rendition;
  }

  public void setRendition(Rendition rendition) {
    this.rendition = rendition;
    repaint();
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    repaint();
  }

  public int getGeometryType() {
    return geometryType;
  }

  /** Ignored while the swatch is locked. */
  public void setGeometryType(int geometryType) {
    if (!locked) {
      this.geometryType = geometryType;
      repaint();
    }
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isSymbolTrueType() {
    return symbolTrueType;
  }

  public void setSymbolTrueType(boolean symbolTrueType) {
    this.symbolTrueType = symbolTrueType;
  }

  /** Draws a selection frame around the swatch. */
  public void showSelected(boolean selected) {
    // Does not repaint; the frame changes only on the next paint.
    this.selected = selected;
  }

  private static Color color(Rendition r, Rendition.Property p, Color dflt) {
    Object v = r.getValue(p);
    // Null, or a value that is not a Color, gives dflt.
    return (v instanceof Color) ? (Color) v : dflt;
  }

  protected void paintComponent(Graphics g) {
    Insets in = getInsets();
    int w = getWidth() - in.left - in.right;
    int h = getHeight() - in.top - in.bottom;
    g.setColor(getBackground());
    g.fillRect(in.left, in.top, w, h);
    int textHeight = 0;
    if (text != null && text.length() > 0) {
      FontMetrics fm = g.getFontMetrics();
      textHeight = fm.getHeight();
      g.setColor(Color.black);
      // The baseline sits one descent above the bottom; Math.max(0, …) aligns text wider than the
      // box to the left edge.
      g.drawString(text, in.left + Math.max(0, (w - fm.stringWidth(text)) / 2), in.top + h - fm.getDescent());
    }
    // For example, a 64×52 large swatch without insets and with a 15-pixel caption gives pad 6, sw
    // 52 and sh 52−12−15 = 25.
    int pad = large ? 6 : 3;
    int x = in.left + pad;
    int y = in.top + pad;
    int sw = w - 2 * pad;
    int sh = h - 2 * pad - textHeight;
    // The sample is left out when there is no rendition or no room is left after the padding and
    // caption.
    if (rendition != null && sw > 0 && sh > 0) {
      // Antialiasing and the 2-pixel stroke go on a copy, which is disposed afterwards, so g is
      // unchanged for the selection frame.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Color stroke = color(rendition, Rendition.STROKE, null);
      switch (geometryType) {
        case 1: {
          // The diameter is half the smaller side, centred in the sample area.
          int d = Math.min(sw, sh) / 2;
          g2.setColor(color(rendition, Rendition.SYMBOL_FOREGROUND, Color.black));
          g2.fillOval(x + (sw - d) / 2, y + (sh - d) / 2, d, d);
          break;
        }
        case 3: {
          Color fill = color(rendition, Rendition.FILL, null);
          if (fill != null) {
            g2.setColor(fill);
            g2.fillRect(x, y, sw, sh);
          }
          if (stroke != null) {
            g2.setColor(stroke);
            // The minus one keeps the outline's right and bottom edges inside the filled area.
            g2.drawRect(x, y, sw - 1, sh - 1);
          }
          break;
        }
        default: {
          // Types 0 and 2, and any other value besides 1 and 3, come here; with no stroke colour
          // the line is black.
          g2.setColor(stroke != null ? stroke : Color.black);
          g2.setStroke(new BasicStroke(2f));
          g2.drawLine(x, y + sh / 2, x + sw, y + sh / 2);
        }
      }
      g2.dispose();
    }
    // Drawn last so the frame lies over the caption and the sample.
    if (selected) {
      g.setColor(Color.blue);
      g.drawRect(in.left, in.top, w - 1, h - 1);
    }
  }
}
