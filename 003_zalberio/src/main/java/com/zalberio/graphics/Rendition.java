package com.zalberio.graphics;

import com.zalberio.unit.Distance;
import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;
import com.zalberio.xmlprot.composer.RenditionXml;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Rendition class and its supporting classes encapsulate all of the styling
 * information for rendering geographic data.
 * Examples include fill color, stroke color, stroke pattern, symbol shapes, etc.
 */
public abstract class Rendition
  implements Serializable, ParamListPersistence {
  /**
   * The class <code>Property</code> is used to indicate the type of rendition
   * property, e.g. FILL indicates the fill color.
   */
  public static final class Property implements Serializable {
    /**
     * Only m_index is written to the stream, because m_name is transient. Changing this UID makes
     * streams written earlier unreadable.
     */
    private static final long serialVersionUID = -6905693957360725100L;

    /**
     * This is a registry of every Property in creation order. A property's position in it is its
     * m_index, which readResolve uses to map a deserialized Property back to the shared constant.
     * Reordering, inserting or removing the Rendition.* constants therefore changes which constant
     * older serialized data resolves to.
     */
    private static ArrayList m_properties = new ArrayList();

    private final transient String m_name;
    private final int m_index;

    // No *obj* can be created via the default code
    private Property() {
      // This constructor always throws, so every Property must carry a name and be registered.
      throw new RuntimeException("Creating an empty property is not allowed.");
    }

    private Property(String name) {

      m_name = name;
      // Add before reading the size, so the index is the slot just filled. For example, the first
      // property created gets size 1 - 1 = 0.
      m_properties.add(this);
      m_index = m_properties.size() - 1;
    }

    /**
     * @return the name of the property
     */
    public String toString() {
      return m_name;
    }

    /**
     * @return the unique index of the property.
     */
    public int getIndex() {
      return m_index;
    }

    /**
     * This returns the registered singleton for this index, not the freshly read copy. That keeps
     * identity checks such as property != FONT_SIZE working after deserialization.
     */
    Object readResolve() throws ObjectStreamException {
      return m_properties.get(m_index);
    }

    /**
     * @return the number of properties currently known
     */
    public static final int getPropertyCount() {

      return m_properties.size();
    }
  }

  /**
   * Fill color.
   */
  public static final Property FILL = new Property("FILL");
  /**
   * Fill opacity. This value is applied to the fill color (above).
   */
  public static final Property FILL_OPACITY = new Property("FILL_OPACITY");
  /**
   * A special effects filter that will be applied to the text rendition
   * (if present).
   */
  public static final Property FILTER_EFFECTS = new Property("FILTER_EFFECTS");
  /**
   * Name of the font family to use for text.
   */
  public static final Property FONT_FAMILY = new Property("FONT_FAMILY");
  /**
   * Size of the text. This is stored as a
   * com.zalberio.unit.Distance object
   * in order to identify the units used.
   */
  public static final Property FONT_SIZE = new Property("FONT_SIZE");
  /**
   * Style for text
   */
  public static final Property FONT_STYLE = new Property("FONT_STYLE");
  /**
   * Weight for text
   */
  public static final Property FONT_WEIGHT = new Property("FONT_WEIGHT");

  /**
   * Stroke color.
   */
  public static final Property STROKE = new Property("STROKE");
  /**
   * The stroke dash array. This a is a float[] which describes a pattern of
   * dash sizes.
   */
  public static final Property STROKE_DASHARRAY =
    new Property("STROKE_DASHARRAY");
  /**
   * The offset into the dash sequence at which the stroke will begin.
   */
  public static final Property STROKE_DASHOFFSET =
    new Property("STROKE_DASHOFFSET");
  /**
   * The linecap type.
   */
  public static final Property STROKE_LINECAP = new Property("STROKE_LINECAP");
  /**
   * The line join type.
   */
  public static final Property STROKE_LINEJOIN =
    new Property("STROKE_LINEJOIN");
  /**
   * An array of Marker objects.
   */
  public static final Property STROKE_MARKERARRAY =
    new Property("STROKE_MARKERARRAY");
  /**
   * The miter limit for line joins.
   */
  public static final Property STROKE_MITERLIMIT =
    new Property("MITER_LIMIT");
  /**
   * The stroke opacity. This value is applied to the stroke color (above).
   */
  public static final Property STROKE_OPACITY = new Property("STROKE_OPACITY");
  /**
   * An array of ParallelLine objects.
   */
  public static final Property STROKE_PARALLELARRAY =
    new Property("STROKE_PARALLELARRAY");
  /**
   * The stroke width.
   */
  public static final Property STROKE_WIDTH = new Property("STROKE_WIDTH");

  /**
   * Symbol background color.
   */
  public static final Property SYMBOL_BACKGROUND =
    new Property("SYMBOL_BACKGROUND");
  /**
   * Symbol foreground color.
   */
  public static final Property SYMBOL_FOREGROUND =
    new Property("SYMBOL_FOREGROUND");
  /**
   * Symbol rendering mode: NONE, FONT, IMAGE or SHAPE.
   */
  public static final Property SYMBOL_MODE = new Property("SYMBOL_MODE");
  /**
   * An opacity value for symbols.
   */
  public static final Property SYMBOL_OPACITY = new Property("SYMBOL_OPACITY");
  /**
   * The shape of the symbol, used when SYMBOL_MODE is SHAPE.
   */
  public static final Property SYMBOL_SHAPE = new Property("SYMBOL_SHAPE");
  /**
   * The symbol string.
   */
  public static final Property SYMBOL_STRING = new Property("SYMBOL_STRING");
  /**
   * A map-to-symbol transform.
   */
  public static final Property SYMBOL_TRANSFORM =
    new Property("SYMBOL_TRANSFORM");
  /**
   * The URL of a symbol image.
   */
  public static final Property SYMBOL_URL = new Property("SYMBOL_URL");

  /**
   * Text decorations. The integer should match one of the
   * {@link TextDecorations} constants.
   */
  public static final Property TEXT_DECORATIONS =
    new Property("TEXT_DECORATIONS");

  private static final long serialVersionUID = -1959648927573680666L;

  private static final String SPACE_CHAR_STRING = " ";

  /**
   * Indicates no dash pattern.
   */
  public static final float[] DASHARRAY_NONE = new float[0];

  /**
   * For quick checking of Marker array (Renditions) for no-marker.
   */
  public static final Marker[] MARKERARRAY_NONE = new Marker[0];

  /**
   * For quick checking of ParallelLine array (Renditions) for no-parallel-line.
   */
  public static final ParallelLine[] PARALLELARRAY_NONE = new ParallelLine[0];

  /**
   * @return the number of properties currently known
   */
  final static protected int getPropertyCount() {

    // Every Property ever created is counted, including the Rendition.* constants.
    return Property.getPropertyCount();
  }

  /**
   * Compares this object to another. If the other object is not a Rendition,
   * or if it is a Rendition but any property does not meet its intended class
   * 'equal' criterion, the method returns <code>false</code>, otherwise it
   * returns <code>true</code>.
   *
   * @param o The object to compare this with.
   * @return <code>boolean</code>
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Rendition)) {
      return false;
    }

    //
    // Go through every Rendition properties and compare
    // value. For objects, use equals() method for comparison.
    // If a property type is array, use java.util.Arrays.equals() method.
    //
    Rendition rnd = (Rendition)o;

    if (!equals(FILL, rnd)) {
      return false;
    }
    if (!equals(FILL_OPACITY, rnd)) {
      return false;
    }
    if (!equals(FILTER_EFFECTS, rnd)) {
      return false;
    }
    if (!equals(FONT_FAMILY, rnd)) {
      return false;
    }
    if (!equals(FONT_SIZE, rnd)) {
      return false;
    }
    if (!equals(FONT_STYLE, rnd)) {
      return false;
    }
    if (!equals(FONT_WEIGHT, rnd)) {
      return false;
    }
    if (!equals(STROKE, rnd)) {
      return false;
    }
    if (!equals(STROKE_DASHARRAY, rnd)) {
      return false;
    }
    if (!equals(STROKE_DASHOFFSET, rnd)) {
      return false;
    }
    if (!equals(STROKE_LINECAP, rnd)) {
      return false;
    }
    if (!equals(STROKE_LINEJOIN, rnd)) {
      return false;
    }
    if (!equals(STROKE_MARKERARRAY, rnd)) {
      return false;
    }
    if (!equals(STROKE_MITERLIMIT, rnd)) {
      return false;
    }
    if (!equals(STROKE_OPACITY, rnd)) {
      return false;
    }
    if (!equals(STROKE_PARALLELARRAY, rnd)) {
      return false;
    }
    if (!equals(STROKE_WIDTH, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_BACKGROUND, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_FOREGROUND, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_MODE, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_OPACITY, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_SHAPE, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_STRING, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_TRANSFORM, rnd)) {
      return false;
    }
    if (!equals(SYMBOL_URL, rnd)) {
      return false;
    }
    if (!equals(TEXT_DECORATIONS, rnd)) {
      return false;
    }

    // All compared with no difference
    return true;
  }


  /**
   * Compares one property of this and rnd. Two nulls count as equal, and one null against a
   * non-null value is unequal. FONT_SIZE is read through getDistance, so its value must be a
   * Distance or the cast fails.
   */
  private boolean equals(Property property,
                         Rendition rnd) {

    final Object thisValue;
    final Object otherValue;
    if (property != FONT_SIZE) {
      thisValue = this.getValue(property);
      otherValue = rnd.getValue(property);
    }
    else {
      thisValue = this.getDistance(property);
      otherValue = rnd.getDistance(property);
    }

    if (thisValue == null) {
      // This has null, equal only if other has null too
      if (otherValue != null) {
        return false;
      }
    }
    else {
      // "This" has something not null
      if (otherValue == null) {
        // Other entry is null but "this" entry is not. Different!
        return false;
      }
      else {
        // "other" entry is not null. Compare.
        if (!thisValue.equals(otherValue)) {
          // Arrays are compared by content
          if (thisValue instanceof float[]) {
            // use Arrays.equals() to compare the array
            if (thisValue.getClass() != otherValue.getClass()) {
              return false;
            }
            if (!Arrays.equals((float[])thisValue, (float[])otherValue)) {
              // Array equals() not equal
              return false;
            }
          }
          else if (thisValue instanceof Object[]) {
            // use Arrays.equals() to compare the array
            if (thisValue.getClass() != otherValue.getClass()) {
              return false;
            }
            // Element comparison uses each element's equals. For Marker and ParallelLine elements
            // that means comparing their renditions.
            if (!Arrays.equals((Object[])thisValue, (Object[])otherValue)) {
              // Array equals() not equal
              return false;
            }
          }
          else {
            return false;
          }
        }
      }
    }

    // All compared with no difference
    return true;

  }


  /**
   * Merges properties of the passed Rendition into this Rendition, overwriting
   * this Rendition's values with every property set in the passed Rendition.
   *
   * @param original The rendition whose set properties are merged in
   */
  public void merge(Rendition original) {
    this.merge(original, true);
  }

  /**
   * Merges properties of the passed Rendition into this Rendition. Any property
   * not set in this Rendition is set to the original Rendition's value, any
   * property set in this Rendition is left unchanged only if overwrite = false.
   * Otherwise, the original's value replaces the property.
   *
   * @param original The default rendition used to fill unset Rendition parameters
   * @param overwrite Overwrite the property with that of "original"
   */
  public void merge(final Rendition original, final boolean overwrite) {
    // With no original there is nothing to merge in, so this rendition stays unchanged.
    if (original == null) {
      return;
    }

    // Use a specialized method to work on each property
    this.merge(FILL, original, overwrite);
    this.merge(FILL_OPACITY, original, overwrite);
    this.merge(FILTER_EFFECTS, original, overwrite);
    this.merge(FONT_FAMILY, original, overwrite);
    this.merge(FONT_SIZE, original, overwrite);
    this.merge(FONT_STYLE, original, overwrite);
    this.merge(FONT_WEIGHT, original, overwrite);
    this.merge(STROKE, original, overwrite);
    this.merge(STROKE_DASHARRAY, original, overwrite);
    this.merge(STROKE_DASHOFFSET, original, overwrite);
    this.merge(STROKE_LINECAP, original, overwrite);
    this.merge(STROKE_LINEJOIN, original, overwrite);
    this.merge(STROKE_MARKERARRAY, original, overwrite);
    this.merge(STROKE_MITERLIMIT, original, overwrite);
    this.merge(STROKE_OPACITY, original, overwrite);
    this.merge(STROKE_PARALLELARRAY, original, overwrite);
    this.merge(STROKE_WIDTH, original, overwrite);
    this.merge(SYMBOL_BACKGROUND, original, overwrite);
    this.merge(SYMBOL_FOREGROUND, original, overwrite);
    this.merge(SYMBOL_MODE, original, overwrite);
    this.merge(SYMBOL_OPACITY, original, overwrite);
    this.merge(SYMBOL_SHAPE, original, overwrite);
    this.merge(SYMBOL_STRING, original, overwrite);
    this.merge(SYMBOL_TRANSFORM, original, overwrite);
    this.merge(SYMBOL_URL, original, overwrite);
    this.merge(TEXT_DECORATIONS, original, overwrite);
  }

  /**
   * A null value in original never changes this rendition. A nested Rendition value is merged into
   * the existing nested one, even when overwrite is true, instead of being replaced. Any other
   * value replaces this one only when overwrite is set or this one is null.
   */
  private void merge(final Property property,
                     final Rendition original,
                     final boolean overwrite) {

    final Object otherValue;
    if (property != FONT_SIZE) {
      otherValue = original.getValue(property);
    }
    else {
      otherValue = original.getDistance(property);
    }

    if (otherValue == null) {
      return;
    }

    final Object thisValue;
    if (property != FONT_SIZE) {
      thisValue = this.getValue(property);
    }
    else {
      thisValue = this.getDistance(property);
    }

    // Values are shared with original here, not copied. Later changes to the stored object show in
    // both renditions.
    if (otherValue instanceof Rendition) {
      if (thisValue instanceof Rendition) {
        // Both are rendition type. Merge recursively
        ((Rendition)thisValue).merge((Rendition)otherValue, overwrite);
      }
      else if (overwrite || (thisValue == null)) {
        // This was not rendition class but other rendition
        // Use otherValue dir
        this.setValue(property, otherValue);
      }
    }
    else if (overwrite || (thisValue == null)) {
      this.setValue(property, otherValue);
    }
  }

  /**
   * Subtracts properties in the passed Rendition from this Rendition. If the
   * same property is set in this Rendition and the orig and the value are the
   * same, the property is set null in this Rendition. If a property in this
   * Rendition and the original is different, it is remained.
   *
   * @param orig The original rendition to check Rendition equality against.
   */
  public void subtract(Rendition orig) {
    // Nothing is subtracted when orig is null.
    if (orig == null) {
      return;
    }

    // Use a specialized method to work on each property
    this.subtract(FILL, orig);
    this.subtract(FILL_OPACITY, orig);
    this.subtract(FILTER_EFFECTS, orig);
    this.subtract(FONT_FAMILY, orig);
    this.subtract(FONT_SIZE, orig);
    this.subtract(FONT_STYLE, orig);
    this.subtract(FONT_WEIGHT, orig);
    this.subtract(STROKE, orig);
    this.subtract(STROKE_DASHARRAY, orig);
    this.subtract(STROKE_DASHOFFSET, orig);
    this.subtract(STROKE_LINECAP, orig);
    this.subtract(STROKE_LINEJOIN, orig);
    this.subtract(STROKE_MARKERARRAY, orig);
    this.subtract(STROKE_MITERLIMIT, orig);
    this.subtract(STROKE_OPACITY, orig);
    this.subtract(STROKE_PARALLELARRAY, orig);
    this.subtract(STROKE_WIDTH, orig);
    this.subtract(SYMBOL_BACKGROUND, orig);
    this.subtract(SYMBOL_FOREGROUND, orig);
    this.subtract(SYMBOL_MODE, orig);
    this.subtract(SYMBOL_OPACITY, orig);
    this.subtract(SYMBOL_SHAPE, orig);
    this.subtract(SYMBOL_STRING, orig);
    this.subtract(SYMBOL_TRANSFORM, orig);
    this.subtract(SYMBOL_URL, orig);
    this.subtract(TEXT_DECORATIONS, orig);
  }

  /**
   * Clears a property only when this value equals the one in original. Arrays use identity equals,
   * so Marker[] and ParallelLine[] values are cleared only when both renditions hold the same
   * array instance.
   */
  private void subtract(final Property property,
                        final Rendition original) {

    final Object thisValue;
    if (property != FONT_SIZE) {
      thisValue = this.getValue(property);
    }
    else {
      thisValue = this.getDistance(property);
    }

    if (thisValue == null) {
      return;
    }

    final Object otherValue;
    if (property != FONT_SIZE) {
      otherValue = original.getValue(property);
    }
    else {
      otherValue = original.getDistance(property);
    }

    // float[] values are never subtracted
    boolean sub = false;
    // float[] values are excluded even when they are the same instance, so a dash array always
    // survives subtract.
    if (thisValue.equals(otherValue) && !(otherValue instanceof float[])) {
      sub = true;
    }

    if (sub) {
      this.setValue(property, null);
    }
  }

  /**
   * Replaces every property with a copy of orig's value. A null orig clears all properties.
   * Rendition, array and SymbolShape values are copied through copyValue, so later edits to orig
   * do not reach this rendition.
   */
  public void set(Rendition orig) {
    if (orig == null) {
      setValue(FILL, null);
      setValue(FILL_OPACITY, null);
      setValue(FILTER_EFFECTS, null);
      setValue(FONT_FAMILY, null);
      setValue(FONT_SIZE, null);
      setValue(FONT_STYLE, null);
      setValue(FONT_WEIGHT, null);
      setValue(STROKE, null);
      setValue(STROKE_DASHARRAY, null);
      setValue(STROKE_DASHOFFSET, null);
      setValue(STROKE_LINECAP, null);
      setValue(STROKE_LINEJOIN, null);
      setValue(STROKE_MARKERARRAY, null);
      setValue(STROKE_MITERLIMIT, null);
      setValue(STROKE_OPACITY, null);
      setValue(STROKE_PARALLELARRAY, null);
      setValue(STROKE_WIDTH, null);
      setValue(SYMBOL_BACKGROUND, null);
      setValue(SYMBOL_FOREGROUND, null);
      setValue(SYMBOL_MODE, null);
      setValue(SYMBOL_OPACITY, null);
      setValue(SYMBOL_SHAPE, null);
      setValue(SYMBOL_STRING, null);
      setValue(SYMBOL_TRANSFORM, null);
      setValue(SYMBOL_URL, null);
      setValue(TEXT_DECORATIONS, null);
    }
    else {
      this.set(FILL, orig);
      this.set(FILL_OPACITY, orig);
      this.set(FILTER_EFFECTS, orig);
      this.set(FONT_FAMILY, orig);
      this.set(FONT_SIZE, orig);
      this.set(FONT_STYLE, orig);
      this.set(FONT_WEIGHT, orig);
      this.set(STROKE, orig);
      this.set(STROKE_DASHARRAY, orig);
      this.set(STROKE_DASHOFFSET, orig);
      this.set(STROKE_LINECAP, orig);
      this.set(STROKE_LINEJOIN, orig);
      this.set(STROKE_MARKERARRAY, orig);
      this.set(STROKE_MITERLIMIT, orig);
      this.set(STROKE_OPACITY, orig);
      this.set(STROKE_PARALLELARRAY, orig);
      this.set(STROKE_WIDTH, orig);
      this.set(SYMBOL_BACKGROUND, orig);
      this.set(SYMBOL_FOREGROUND, orig);
      this.set(SYMBOL_MODE, orig);
      this.set(SYMBOL_OPACITY, orig);
      this.set(SYMBOL_SHAPE, orig);
      this.set(SYMBOL_STRING, orig);
      this.set(SYMBOL_TRANSFORM, orig);
      this.set(SYMBOL_URL, orig);
      this.set(TEXT_DECORATIONS, orig);
    }
  }

  private void set(Property property,
                   Rendition orig) {

    // FONT_SIZE is read through getDistance, as in equals and merge.
    if (property == FONT_SIZE) {
      setValue(property, copyValue(orig.getDistance(property)));
    }
    else {
      setValue(property, copyValue(orig.getValue(property)));
    }
  }

  /**
   * Gets the Number value for a property.
   *
   * @param property the rendition property
   * @return the number
   */
  public Number getNumber(Property property) {
    return (Number)this.getValue(property);
  }

  /**
   * Gets the Integer value for a property. If a rendition property of a
   * double-precision parameter is set (e.g., by
   * <code>&quot;setValue(Property, 13.56)&quot;</code>),
   * getInteger returns the truncated integer.
   *
   * @param property the rendition property
   * @return integer number
   */
  public Integer getInteger(Property property) {
    // A non-Integer Number is truncated toward zero; for example, 13.56 becomes 13 and -2.7
    // becomes -2. An unset property returns null.
    Number n = this.getNumber(property);
    if (n != null && !(n instanceof Integer)) {
      n = new Integer(n.intValue());
    }
    return (Integer)n;
  }

  /**
   * Gets the Distance object for a font size.
   *
   * @param property the rendition property
   * @return Distance object
   */
  public Distance getDistance(Property property) {
    // This throws ClassCastException if the stored value is not a Distance.
    return (Distance)this.getValue(property);
  }

  /**
   * Gets the Rendition object.
   *
   * @param property the rendition property
   * @return Rendition object
   */
  public Rendition getRendition(Property property) {
    return (Rendition)this.getValue(property);
  }

  /**
   * Gets the double value for a property. If a rendition property of an
   * integer parameter is set (e.g., by
   * <code>&quot;setValue(Property, 7)&quot;</code>),
   * getDouble returns the integer number converted to double type.
   *
   * @param property the rendition property
   * @return double value
   */
  public double getDouble(Property property) {
    // An unset property makes getNumber return null, so this throws NullPointerException. A stored
    // value that is not a Number throws ClassCastException.
    return this.getNumber(property).doubleValue();
  }

  /**
   * Gets the String value for a property.
   *
   * @param property the rendition property
   * @return String value
   */
  public String getString(Property property) {
    return (String)this.getValue(property);
  }

  /**
   * Gets the Float value for a property. If a rendition property of a
   * double-precision parameter is set (e.g., by
   * <code>&quot;setValue(Property, 13.56)&quot;</code>),
   * getFloat returns the double number converted to float type.
   *
   * @param property the rendition property
   * @return float value
   */
  public Float getFloat(Property property) {
    Number n = this.getNumber(property);
    // A Double value is narrowed to float and may lose precision; for example, 13.56 is stored as
    // the nearest float. An unset property returns null.
    if (n != null && !(n instanceof Float)) {
      n = new Float(n.floatValue());
    }
    return (Float)n;
  }

  /**
   * Gets the Color object.
   *
   * @param property the rendition property
   * @return Color value
   */
  public Color getColor(Property property) {
    return (Color)this.getValue(property);
  }

  /**
   * Sets an integer value for a rendition property.
   *
   * @param property the rendition property
   * @param value the set value
   */
  public void setValue(Property property,
                       int value) {
    // This stores a boxed Integer, so getInteger returns it unchanged and getDouble widens it; for
    // example, 7 becomes 7.0.
    setValue(property, new Integer(value));
  }

  /**
   * Sets a double value for a rendition property.
   *
   * @param property the rendition property
   * @param value the set value
   */
  public void setValue(Property property,
                       double value) {
    setValue(property, new Double(value));
  }

  /**
   * Sets a float value for a rendition property.
   *
   * @param property the rendition property
   * @param value the set value
   */
  public void setValue(Property property,
                       float value) {
    setValue(property, new Float(value));
  }

  /**
   * Deep-copies the mutable value types that renditions hold. The shared empty constants are
   * returned as they are, so identity checks against DASHARRAY_NONE, PARALLELARRAY_NONE and
   * MARKERARRAY_NONE still hold on the copy. Any other value, including null, is returned without
   * copying.
   */
  private static final Object copyValue(Object o) {
    if (o instanceof Rendition) {
      return ((Rendition)o).getCopy();
    }
    else if (o instanceof float[]) {
      // Check and optimize for DASHARRAY_NONE
      return (o == DASHARRAY_NONE) ? o : ((float[])o).clone();
    }
    else if (o instanceof ParallelLine[]) {
      // Check and optimize for PARALLELARRAY_NONE
      return (o == PARALLELARRAY_NONE) ? o : makeCopy((ParallelLine[])o);
    }
    else if (o instanceof Marker[]) {
      // Check and optimize for MARKERARRAY_NONE
      return (o == MARKERARRAY_NONE) ? o : makeCopy((Marker[])o);
    }
    else if (o instanceof SymbolShape) {
      return new SymbolShape((SymbolShape)o);
    }
    else {
      return o;
    }
  }

  /**
   * Each element is copied through the ParallelLine copy constructor. A null element would throw
   * NullPointerException.
   */
  private static final ParallelLine[] makeCopy(ParallelLine[] src) {
    final int len = src.length;
    final ParallelLine[] temp = new ParallelLine[len];
    for (int idx = 0; idx < len; idx++) {
      temp[idx] = new ParallelLine(src[idx]);
    }
    return temp;
  }

  /**
   * Each element is copied through the Marker copy constructor. A null element would throw
   * NullPointerException.
   */
  private static final Marker[] makeCopy(Marker[] src) {
    final int len = src.length;
    final Marker[] temp = new Marker[len];
    for (int idx = 0; idx < len; idx++) {
      temp[idx] = new Marker(src[idx]);
    }
    return temp;
  }

  /**
   * Gets the copy of the Rendition.
   *
   * @return a deep copy of the Rendition.
   */
  public abstract Rendition getCopy();

  /**
   * Gets the value for a property.
   *
   * @param property the rendition property
   * @return Object the value of the given property, Null if undefined
   */
  public abstract Object getValue(Property property);

  /**
   * Sets the value for a property in this Rendition.
   *
   * @param property the rendition property
   * @param value the custom value
   */
  public abstract void setValue(Property property, Object value);

  /**
   * Checks whether the Rendition is Null.
   *
   * @return true if the Rendition is Null
   */
  public abstract boolean isNull();

  /**
   * Reads the "rendition" entry as rendition XML and replaces all properties with the parsed
   * result through set.
   */
  public void init( ParamList pl ) throws Exception
  {
    set( RenditionXml.createRendition(pl.getString("rendition")) );
  }

  public ParamList getParamList()
  {
    // If serialization fails, the entry is stored as an empty string and the exception is not
    // passed on to the caller.
    ParamList pList = new ParamList();
    try {
      pList.put( "rendition", RenditionXml.toXmlStringAsRendition(this) );
    } catch ( Exception ex ) {
      pList.put( "rendition", "" );
    }
    return pList;
  }

  /**
   * A class to indicate whether the text should be underlined.
   */
  public final static class TextDecorations implements Serializable {
    private static final long serialVersionUID = -3315173123198830158L;

    /** No text decoration. */
    public static final int NONE = 0;

    /** With underlining. */
    public static final int UNDERLINE = 1;

    private TextDecorations() {
    }
  }

  /**
   * A class to hold the information necessary to draw the symbols as "shapes".
   */
  public final static class SymbolShape implements Serializable {
    private static final long serialVersionUID = 6946505625854260691L;

    /**
     * the Shape for the symbol
     */
    private Shape m_shape;

    /**
     * Rendition for the shape
     */
    private Rendition m_rendition;

    private SymbolShape() {
    }

    /**
     * Copy constructor.
     *
     * @param shapeToCopy The SymbolShape to copy
     */
    public SymbolShape(SymbolShape shapeToCopy) {
      // Do NOT share the original shape object
      m_shape = new GeneralPath(shapeToCopy.m_shape);
      // The source must have a non-null rendition; otherwise this throws NullPointerException.
      m_rendition = shapeToCopy.m_rendition.getCopy();
    }

    /**
     * Shape and rendition are stored by reference, not copied.
     */
    public SymbolShape(Shape shape, Rendition rendition) {
      m_shape = shape;
      m_rendition = rendition;
    }

    /**
     * Gets the rendition of the shape
     *
     * @return the Rendition of the shape.
     */
    public Rendition getRendition() {
      return m_rendition;
    }

    /**
     * Gets the shape for the rendition
     *
     * @return the Shape of the rendition to be drawn.
     */
    public Shape getShape() {
      return m_shape;
    }
  }

  public final static class SymbolMode implements Serializable {
    private final transient String m_name;

    /**
     * Nothing is to be rendered as the symbol representation of the symboldef.
     */
    public static final SymbolMode NONE = new SymbolMode("NONE");

    /**
     * Only font information is to be used for rendering symbol.
     */
    public static final SymbolMode FONT = new SymbolMode("FONT");

    /**
     * Only image information is to be used for rendering symbol.
     */
    public static final SymbolMode IMAGE = new SymbolMode("IMAGE");

    /**
     * Only shape information is to be used for rendering.
     */
    public static final SymbolMode SHAPE = new SymbolMode("SHAPE");

    private static final long serialVersionUID = -6268860720417686105L;

    private static int m_nextIndex = 0;

    /**
     * This field initializer runs during each constructor call. NONE, FONT, IMAGE and SHAPE
     * therefore get indices 0 to 3 in declaration order. The later static initializer of
     * m_nextIndex only sets it back to 0 after all four exist.
     */
    private final int m_index = m_nextIndex++;

    /**
     * The order here must match the declaration order above, because readResolve looks an instance
     * up by its m_index.
     */
    private static final SymbolMode SYMBOL_MODES[] = {
      NONE, FONT, IMAGE, SHAPE};

    // Empty SymbolModes not allowed. For implicit construction objects.
    private SymbolMode() {
      throw new RuntimeException("Empty SymbolModes are not allowed.");
    }

    private SymbolMode(String name) {
      m_name = name;
    }

    public String toString() {
      return m_name;
    }

    /**
     * Only m_index survives serialization, since m_name is transient. Returning the canonical
     * constant restores the name and keeps == comparisons valid.
     */
    Object readResolve() throws ObjectStreamException {
      return SYMBOL_MODES[m_index];
    }
  }

  /**
   * An instance of the ParallelLine class defines a line drawn at an offset
   * with its own Rendition.
   */
  public final static class ParallelLine implements Serializable {
    private static final long serialVersionUID = -8562707298366091473L;

    private Rendition m_rendition;
    private float m_offset;

    private ParallelLine() {
    }

    public ParallelLine(ParallelLine other) {
      // The source must have a non-null rendition. The offset is a primitive and is copied by
      // value.
      m_rendition = other.m_rendition.getCopy();
      m_offset = other.m_offset;
    }

    public ParallelLine(float offset, Rendition rendition) {
      m_rendition = rendition;
      m_offset = offset;
    }

    public float getOffset() {
      return m_offset;
    }

    public boolean equals(Object o) {
      if (this==o) {
        return true;
      }
      if (!(o instanceof ParallelLine)) {
        return false;
      }
      final ParallelLine other = (ParallelLine)o;
      // Offsets are compared by bit pattern. NaN therefore equals NaN, while 0.0f and -0.0f are
      // unequal.
      if (Float.floatToIntBits(m_offset) != Float.floatToIntBits(other.m_offset)) {
        return false;
      }
      // This throws NullPointerException if the other line has a null rendition.
      return other.m_rendition.equals(m_rendition);
    }

    public Rendition getRendition() {
      return m_rendition;
    }
  }

  /**
   * An instance of the Marker class holds a Rendition to be applied to a
   * given point.
   */
  public final static class Marker implements Serializable {
    private static final long serialVersionUID = 5529643498449508401L;

    private Rendition m_rendition;

    private Marker() {
    }

    public Marker(Marker other) {
      // The source must have a non-null rendition; the copy gets its own deep copy of it.
      m_rendition = other.m_rendition.getCopy();
    }

    /**
     * The rendition is stored by reference; use the copy constructor for an independent copy.
     */
    public Marker(Rendition rendition) {
      m_rendition = rendition;
    }

    public boolean equals(Object o) {
      if (this==o) {
        return true;
      }
      if (!(o instanceof Marker)) {
        return false;
      }
      final Marker other = (Marker)o;
      // This throws NullPointerException if this marker's rendition is null.
      return m_rendition.equals(other.m_rendition);
    }

    public Rendition getRendition() {
      return m_rendition;
    }
  }

  public final static class LineJoin implements Serializable {
    private final transient String m_name;

    public static final LineJoin BEVEL = new LineJoin("BEVEL");
    public static final LineJoin MITER = new LineJoin("MITER");
    public static final LineJoin ROUND = new LineJoin("ROUND");

    private static final long serialVersionUID = 5561494687499784004L;

    private static int m_nextIndex = 0;

    /**
     * This is assigned in declaration order: BEVEL 0, MITER 1, ROUND 2. The array below must list
     * them in the same order.
     */
    private final int m_index = m_nextIndex++;

    private static final LineJoin LINE_JOINS[] = {
      BEVEL, MITER, ROUND};

    // Empty LineJoins not allowed. For implicit construction objects.
    private LineJoin() {
      throw new RuntimeException("Empty LineJoins are not allowed.");
    }

    private LineJoin(String name) {
      m_name = name;
    }

    public String toString() {
      return m_name;
    }

    /**
     * This returns the canonical constant, so that == comparisons hold after deserialization and
     * the transient name comes back.
     */
    Object readResolve() throws ObjectStreamException {
      return LINE_JOINS[m_index];
    }
  }

  public final static class LineCap implements Serializable {
    private final transient String m_name;

    public static final LineCap BUTT = new LineCap("BUTT");
    public static final LineCap ROUND = new LineCap("ROUND");
    public static final LineCap SQUARE = new LineCap("SQUARE");

    private static final long serialVersionUID = 1901658048706706903L;

    private static int m_nextIndex = 0;

    /**
     * This is assigned in declaration order: BUTT 0, ROUND 1, SQUARE 2. LINE_CAPS must list them
     * in the same order.
     */
    private final int m_index = m_nextIndex++;

    private static final LineCap LINE_CAPS[] = {
      BUTT, ROUND, SQUARE};

    // Empty LineCaps not allowed. For implicit construction objects.
    private LineCap() {
      throw new RuntimeException("Empty LineCaps are not allowed.");
    }

    private LineCap(String name) {
      m_name = name;
    }

    public String toString() {
      return m_name;
    }

    /**
     * This returns the canonical constant for the serialized index.
     */
    Object readResolve() throws ObjectStreamException {
      return LINE_CAPS[m_index];
    }
  }

  public final static class FontStyle implements Serializable {
    private final transient String m_name;

    public static final FontStyle NORMAL = new FontStyle("NORMAL");
    public static final FontStyle ITALIC = new FontStyle("ITALIC");

    private static final long serialVersionUID = -6281651612984535140L;

    private static int m_nextIndex = 0;

    /**
     * This is assigned in declaration order: NORMAL 0, ITALIC 1. FONT_STYLES must list them in the
     * same order.
     */
    private final int m_index = m_nextIndex++;

    private static final FontStyle FONT_STYLES[] = {
      NORMAL, ITALIC};

    // Empty FontStyles not allowed. For implicit construction objects.
    private FontStyle() {
      throw new RuntimeException("Empty FontStyles are not allowed.");
    }

    private FontStyle(String name) {
      m_name = name;
    }

    public String toString() {
      return m_name;
    }

    /**
     * This returns the canonical constant for the serialized index.
     */
    Object readResolve() throws ObjectStreamException {
      return FONT_STYLES[m_index];
    }

  }

  public final static class FilterEffects implements Serializable {
    private final transient String m_name;

    /** No filter effect. */
    public static final FilterEffects NONE = new FilterEffects("NONE");

    /** A box effect around the text. */
    public static final FilterEffects BOX = new FilterEffects("BOX");

    /** A halo effect around the text. */
    public static final FilterEffects HALO = new FilterEffects("HALO");

    /** An outline effect around the text. */
    public static final FilterEffects OUTLINE = new FilterEffects("OUTLINE");

    private static final long serialVersionUID = -6439904782470827507L;

    private static int m_nextIndex = 0;

    /**
     * This is assigned in declaration order: NONE 0, BOX 1, HALO 2, OUTLINE 3. FILTER_EFFECTS must
     * list them in the same order.
     */
    private final int m_index = m_nextIndex++;

    private static final FilterEffects FILTER_EFFECTS[] = {
      NONE, BOX, HALO, OUTLINE};

    // Empty FilterEffects not allowed. For implicit construction objects.
    private FilterEffects() {
      throw new RuntimeException("Empty FilterEffects are not allowed.");
    }

    private FilterEffects(String name) {
      m_name = name;
    }

    public String toString() {
      return m_name;
    }

    /**
     * This returns the canonical constant for the serialized index.
     */
    Object readResolve() throws ObjectStreamException {
      return FILTER_EFFECTS[m_index];
    }

  }
}
