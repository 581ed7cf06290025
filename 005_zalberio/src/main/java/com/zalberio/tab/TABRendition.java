package com.zalberio.tab;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.styles.BitmapSymbol;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.geom.AffineTransform;

/**
 * A rendition built from the TAB styles (pen, brush, font, font pen, symbol) of a geometry.
 * The styles stay available, so the rendition can be written back to a TAB file as long as it
 * has not been changed since it was built; any later change marks it dirty.
 */
public class TABRendition extends RenditionImpl {

  private static final long serialVersionUID = 4155246035816813121L;

  private static final String SYMBOL_FONT = "MapInfo Symbols";

  private Pen m_pen;
  private Brush m_brush;
  private Font m_font;
  private FontPen m_fontPen;
  private Symbol m_symbol;
  private BitmapSymbol m_bitmapSymbol;
  private boolean m_bDirty = false;
  /**
   * True only inside the constructor, so the values set while building never mark the rendition
   * dirty.
   */
  private boolean m_bBuilding = true;

  public TABRendition(Style[] styles) {
    // A null array gives no styles. A later style of the same kind replaces an earlier one.
    for (int i = 0; styles != null && i < styles.length; i++) {
      Style s = styles[i];
      if (s instanceof Pen) {
        m_pen = (Pen) s;
      } else if (s instanceof Brush) {
        m_brush = (Brush) s;
      } else if (s instanceof Font) {
        m_font = (Font) s;
      } else if (s instanceof FontPen) {
        m_fontPen = (FontPen) s;
      } else if (s instanceof Symbol) {
        m_symbol = (Symbol) s;
      } else if (s instanceof BitmapSymbol) {
        m_bitmapSymbol = (BitmapSymbol) s;
      }
    }
    if (m_pen != null) {
      if (m_pen.getPattern() == Pen.PATTERN_HOLLOW) {
        // a hollow pen draws no line
        setValue(Rendition.STROKE_OPACITY, new Float(0f));
      } else {
        setValue(Rendition.STROKE, m_pen.getColor());
        // pixel widths are drawn as they are, point widths are converted at 72 points an inch
        // to the 96 pixels an inch of the screen.
        float w = m_pen.isPixel() ? m_pen.getWidth() : m_pen.getWidth() * 96f / 72f;
        // Widths are raised to at least 1, e.g. a 0.5-point pen gives 0.67, which becomes 1; a
        // 3-point pen gives 4.
        setValue(Rendition.STROKE_WIDTH, new Float(Math.max(w, 1f)));
      }
    }
    if (m_brush != null) {
      if (m_brush.getPattern() == Brush.PATTERN_HOLLOW) {
        // a hollow brush fills nothing
        setValue(Rendition.FILL_OPACITY, new Float(0f));
      } else {
        // Only the foreground colour is used for the fill.
        setValue(Rendition.FILL, m_brush.getForegroundColor());
      }
    }
    // A font symbol takes precedence over a bitmap symbol, which takes precedence over a font pen;
    // only one of them sets the symbol values.
    if (m_symbol != null) {
      setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
      setValue(Rendition.SYMBOL_STRING, String.valueOf(m_symbol.getChar()));
      setValue(Rendition.SYMBOL_FOREGROUND, m_symbol.getColor());
      setValue(Rendition.FONT_FAMILY, SYMBOL_FONT);
      setValue(Rendition.FONT_SIZE, new Distance(m_symbol.getPointSize(), LinearUnit.point));
      if (m_symbol.getAngle() != 0) {
        // The angle is in degrees and is negated before the rotation is built; an angle of 0 sets
        // no transform.
        setValue(Rendition.SYMBOL_TRANSFORM,
            AffineTransform.getRotateInstance(Math.toRadians(-m_symbol.getAngle())));
      }
    } else if (m_bitmapSymbol != null) {
      setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
      setValue(Rendition.SYMBOL_URL, m_bitmapSymbol.getFileName());
      setValue(Rendition.SYMBOL_FOREGROUND, m_bitmapSymbol.getColor());
      setValue(Rendition.FONT_SIZE, new Distance(m_bitmapSymbol.getPointSize(), LinearUnit.point));
    } else if (m_fontPen != null) {
      // a font point (font and font pen) or text
      if (m_font != null) {
        setValue(Rendition.FONT_FAMILY, m_font.getName());
      }
      setValue(Rendition.FONT_SIZE, new Distance(m_fontPen.getPointSize(), LinearUnit.point));
      setValue(Rendition.SYMBOL_FOREGROUND, m_fontPen.getForegroundColor());
      // A zero char means no glyph, so the rendition keeps only the font, size and colour.
      if (m_fontPen.getChar() != 0) {
        setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        setValue(Rendition.SYMBOL_STRING, String.valueOf(m_fontPen.getChar()));
      }
    } else if (m_font != null) {
      setValue(Rendition.FONT_FAMILY, m_font.getName());
    }
    // From here on, every setValue marks the rendition dirty.
    m_bBuilding = false;
  }

  /**
   * The rendition of the default pen, brush, font and symbol.
   */
  public static TABRendition getDefaultRendition() {
    // The default symbol is included, so the default rendition takes the font-symbol branch.
    return new TABRendition(new Style[] {Pen.DEFAULT_PEN, Brush.DEFAULT_BRUSH,
        Font.DEFAULT_FONT, Symbol.DEFAULT_SYMBOL});
  }

  public void setValue(Rendition.Property property, Object value) {
    super.setValue(property, value);
    if (!m_bBuilding) {
      m_bDirty = true;
    }
  }

  /**
   * True once a value has been changed after the rendition was built from its styles.
   */
  public boolean isDirty() {
    return m_bDirty;
  }

  public Pen getPen() {
    return m_pen;
  }

  public Brush getBrush() {
    return m_brush;
  }

  public Font getFont() {
    return m_font;
  }

  public FontPen getFontPen() {
    return m_fontPen;
  }

  public Symbol getSymbol() {
    return m_symbol;
  }
}
