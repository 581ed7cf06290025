package com.zalberio.graphics;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;

/**
 * The Rendition that holds its property values itself, one slot per Rendition.Property.
 * A property not set holds null.
 */
public class RenditionImpl extends Rendition
{
  private static final long serialVersionUID = 4466107711123095123L;

  /**
   * One slot per Property index. Properties created after construction have higher indexes, and
   * setValue grows the array for them.
   */
  private Object[] values = new Object[getPropertyCount()];

  /**
   * A rendition with no property set.
   */
  public RenditionImpl()
  {
  }

  /**
   * A rendition read from the ParamList written by getParamList.
   */
  public RenditionImpl(ParamList pl) throws Exception
  {
    init(pl);
  }

  /**
   * A rendition with a value for every property: black fill and one-unit black stroke, fully
   * opaque, solid, with round caps and joins and a miter limit of 4, a 12 point plain
   * SansSerif font, a black dot as the symbol of a point, no markers, no parallel lines and no
   * text decorations.
   */
  public static Rendition getDefaultRendition()
  {
    RenditionImpl r = new RenditionImpl();
    r.setValue(FILL, Color.black);
    r.setValue(FILL_OPACITY, new Float(1.0f));
    r.setValue(FILTER_EFFECTS, FilterEffects.NONE);
    r.setValue(FONT_FAMILY, "SansSerif");
    // The size is a Distance in points, not in device pixels.
    r.setValue(FONT_SIZE, new Distance(12, LinearUnit.point));
    r.setValue(FONT_STYLE, FontStyle.NORMAL);
    r.setValue(FONT_WEIGHT, TextAttribute.WEIGHT_REGULAR);
    r.setValue(STROKE, Color.black);
    r.setValue(STROKE_DASHARRAY, DASHARRAY_NONE);
    r.setValue(STROKE_DASHOFFSET, new Float(0.0f));
    r.setValue(STROKE_LINECAP, LineCap.ROUND);
    r.setValue(STROKE_LINEJOIN, LineJoin.ROUND);
    r.setValue(STROKE_MARKERARRAY, MARKERARRAY_NONE);
    r.setValue(STROKE_MITERLIMIT, new Float(4.0f));
    r.setValue(STROKE_OPACITY, new Float(1.0f));
    r.setValue(STROKE_PARALLELARRAY, PARALLELARRAY_NONE);
    r.setValue(STROKE_WIDTH, new Float(1.0f));
    r.setValue(SYMBOL_FOREGROUND, Color.black);
    r.setValue(SYMBOL_MODE, SymbolMode.FONT);
    r.setValue(SYMBOL_OPACITY, new Float(1.0f));
    r.setValue(SYMBOL_STRING, "\u25CF");
    r.setValue(SYMBOL_TRANSFORM, new AffineTransform());
    r.setValue(TEXT_DECORATIONS, new Integer(TextDecorations.NONE));
    return r;
  }

  public Rendition getCopy()
  {
    RenditionImpl copy = new RenditionImpl();
    copy.set(this);
    return copy;
  }

  public Object getValue(Property property)
  {
    int i = property.getIndex();
    // An index beyond the array means that property was never set.
    return i < values.length ? values[i] : null;
  }

  public void setValue(Property property, Object value)
  {
    int i = property.getIndex();
    if (i >= values.length)
    {
      // Grows to at least the current property count so later properties do not force growth again
      // one by one.
      Object[] v = new Object[Math.max(i + 1, getPropertyCount())];
      System.arraycopy(values, 0, v, 0, values.length);
      values = v;
    }
    values[i] = value;
  }

  /**
   * True if no property is set.
   */
  public boolean isNull()
  {
    for (int i = 0; i < values.length; i++)
      if (values[i] != null)
        return false;
    return true;
  }

  public int hashCode()
  {
    int h = 0;
    for (int i = 0; i < values.length; i++)
      if (values[i] != null && !values[i].getClass().isArray())
        h = 31 * h + values[i].hashCode();
    return h;
  }
}
