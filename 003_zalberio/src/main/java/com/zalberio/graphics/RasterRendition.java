package com.zalberio.graphics;

import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The style of a raster image: brightness and contrast (0 to 100, 50 leaves the image as it is),
 * grayscale, a transparent colour and the translucency (alpha 0 to 255, 255 is opaque).
 * A property that is not set has the value null; getDefaultRendition gives a rendition with
 * every property set to the value that leaves the image unchanged.
 */
public class RasterRendition implements Serializable, ParamListPersistence
{
  /** Brightness, an Integer from 0 to 100; 50 leaves the image as it is. */
  public static final String BRIGHTNESS = "brightness";
  /** Contrast, an Integer from 0 to 100; 50 leaves the image as it is. */
  public static final String CONTRAST = "contrast";
  /** Grayscale, a Boolean. */
  public static final String GRAYSCALE = "grayscale";
  /** Whether the transparent colour is in use, a Boolean. */
  public static final String TRANSPARENCY_TOGGLE = "transparencytoggle";
  /** The RGB value of the colour drawn transparent, an Integer; -1 for none. */
  public static final String TRANSPARENCY = "transparency";
  /** The alpha the image is drawn with, an Integer from 0 (invisible) to 255 (opaque). */
  public static final String TRANSLUCENCY = "translucency";

  /**
   * The only properties init reads back; a property outside this list is written by getParamList
   * but lost by init.
   */
  private static final String[] KEYS = {BRIGHTNESS, CONTRAST, GRAYSCALE, TRANSPARENCY_TOGGLE, TRANSPARENCY, TRANSLUCENCY};

  private final HashMap values = new HashMap();

  /**
   * A rendition with no property set.
   */
  public RasterRendition()
  {
  }

  public RasterRendition(ParamList pl) throws Exception
  {
    init(pl);
  }

  /**
   * A rendition with every property set to leave the image unchanged.
   */
  public static RasterRendition getDefaultRendition()
  {
    RasterRendition r = new RasterRendition();
    r.setValue(BRIGHTNESS, new Integer(50));
    r.setValue(CONTRAST, new Integer(50));
    r.setValue(GRAYSCALE, Boolean.FALSE);
    r.setValue(TRANSPARENCY_TOGGLE, Boolean.FALSE);
    r.setValue(TRANSPARENCY, new Integer(-1));
    r.setValue(TRANSLUCENCY, new Integer(255));
    return r;
  }

  public Object getValue(String property)
  {
    return values.get(property);
  }

  /**
   * Sets a property; null unsets it.
   */
  public void setValue(String property, Object value)
  {
    if (value == null)
      values.remove(property);
    else
      values.put(property, value);
  }

  /**
   * Copies every property set in the other rendition into this one.
   */
  public void merge(RasterRendition other)
  {
    if (other != null)
      values.putAll(other.values);
  }

  public RasterRendition getCopy()
  {
    RasterRendition copy = new RasterRendition();
    copy.values.putAll(values);
    return copy;
  }

  public boolean isNull()
  {
    return values.isEmpty();
  }

  public void init(ParamList pl) throws Exception
  {
    // Cleared first, so a key absent from the list becomes unset instead of keeping an old value.
    values.clear();
    for (int i = 0; i < KEYS.length; i++)
    {
      if (!pl.containsKey(KEYS[i]))
        continue;
      // Identity comparison holds because KEYS holds these very constants.
      if (KEYS[i] == GRAYSCALE || KEYS[i] == TRANSPARENCY_TOGGLE)
        values.put(KEYS[i], Boolean.valueOf(pl.getBoolean(KEYS[i])));
      else
        values.put(KEYS[i], new Integer(pl.getInt(KEYS[i])));
    }
  }

  public ParamList getParamList()
  {
    ParamList pl = new ParamList();
    for (Iterator it = values.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();
      Object v = e.getValue();
      // Booleans are written as booleans and anything else as an int; a value that is neither
      // Boolean nor Number throws ClassCastException.
      if (v instanceof Boolean)
        pl.put((String) e.getKey(), ((Boolean) v).booleanValue());
      else
        pl.put((String) e.getKey(), ((Number) v).intValue());
    }
    return pl;
  }

  public boolean equals(Object o)
  {
    // An unset property differs from one set to its default, so new RasterRendition() does not
    // equal getDefaultRendition().
    return o instanceof RasterRendition && values.equals(((RasterRendition) o).values);
  }

  public int hashCode()
  {
    return values.hashCode();
  }

  public String toString()
  {
    return values.toString();
  }
}
