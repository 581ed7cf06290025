package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
 * This class represents a line pen style: width (in points or pixels), pattern and color.
 */
public final class Pen extends CountedStyle implements Serializable {
	/**
	 * Pattern: hollow fill.
	 */
	public static final short PATTERN_HOLLOW = 0x0001;

	/**
	 * Pattern: solid fill.
	 */
	public static final short PATTERN_SOLID = 0x0002;

	/**
	 * Maximum width in points of a pen.
	 */
	private static final float MAX_POINT_WIDTH = 203.7f;
	/**
	 * A pixel width must fit in 0..7. Serialized first width bytes of 8 and above mark a
	 * point-based width.
	 */
	private static final int MAX_PIXEL_WIDTH = 0x07;

	/**
	 * Default pen.
	 */
	public static final Pen BLACK = new Pen(1.0f, Color.black);

	/**
	 * Uses a zero pixel width and a <code>PATTERN_HOLLOW</code> pattern. This is a convenience.
	 */
	public static final Pen HOLLOW = new Pen(0, 1, Color.black);

  /**
   * Default pen is a 1-point <code>PATTERN_SOLID</code> <code>BLACK</code> pen.
   */
  public static final Pen DEFAULT_PEN = BLACK;

	// Width of the pen, in points or pixels depending on m_bIsPixel.
	private float m_width;
	/**
	 * Holds an unsigned 0..255 value, because set() rejects anything outside that range.
	 */
	private short m_pattern;

	// Since width can be measured in points or pixels own pen.
	// <code>true</code> width is measured in pixels, <code>false</code> -- in points.
	private boolean m_bIsPixel;

  // color of the pen.
  private Color m_color;

  /**
   * Creates a new point-based <code>Pen</code> instance with the specified
   * <code>width</code>, <code>pattern</code> and <code>color</code>.
   *
   * @param width    the specified <code>float</code> width in points.
   * @param pattern  the specified <code>int</code> pattern.
   * @param color    the specified <code>Color</code>.
   *
   * @throws IllegalArgumentException if <code>width</code> is less then or equal to zero (less then zero for a hollow pattern),
   * @throws IllegalArgumentException if <code>width</code> is greater then max. pen width.
   * @throws IllegalArgumentException if <code>pattern</code> is not between 0 and 255.
   */
  public Pen(final float width, final int pattern, final Color color) {
    set(width, false, pattern, color);
  }

  /**
   * Creates a new pixel-based <code>Pen</code> instance with the specified
   * <code>width</code>, <code>pattern</code> and <code>color</code>.
   *
   * @param width    the specified <code>int</code> width in pixels.
   * @param pattern  the specified <code>int</code> pattern.
   * @param color    the specified <code>Color</code>.
   *
   * @throws IllegalArgumentException if <code>width</code> is less then or equal to zero (less then zero for a hollow pattern),
   * @throws IllegalArgumentException if <code>width</code> is greater then max. pen width.
   * @throws IllegalArgumentException if <code>pattern</code> is not between 0 and 255.
   */
  public Pen(final int width, final int pattern, final Color color) {
    set(width, true, pattern, color);
  }

  /**
   * Creates a <code>Pen</code> instance with default values.
   *
   * Uses default 1-pixel, <code>PATTERN_SOLID</code> <code>BLACK</code> pen.
   */
  public Pen() {
    // These are int arguments, so this builds a 1-pixel solid pen, unlike DEFAULT_PEN, which is 1
    // point.
    this(1, 2, Color.black);
  }

  /**
   * Creates a point-based <code>PATTERN_SOLID</code> <code>Pen</code> instance.
   *
   * @param width    the specified <code>float</code> width.
   * @param color    the specified <code>Color</code>.
   *
   * @throws IllegalArgumentException if <code>width</code> is less then or equal to zero,
   * @throws IllegalArgumentException if <code>width</code> is greater then max. pen width.
   */
  public Pen(final float width, final Color color) {
    this(width, PATTERN_SOLID, color);
  }

  /**
   * Creates a duplicate  <code>Pen</code> instance.
   *
   * @param pen  the <code>Pen</code> instance to duplicate.
   */
  public Pen(final Pen pen) {
    // Copies fields directly, with no validation and no use count.
    this.set(pen);
  }

  public Object clone() {
    return new Pen(this);
  }

  /**
   * Sets the values of this <code>Pen</code> object to the
   * specified values.
   *
   * @param width the specified <code>float</code> width.
   * @param isPixel <code>true</code> if the width is measured in pixels.
   * @param pattern  the specified <code>int</code> pattern.
   * @param color the specified <code>Color</code>.
   *
   * @throws IllegalArgumentException if <code>pattern</code> is not between 0 and 255 or the width is out of range.
   */
  private void set(final float width, boolean isPixel, final int pattern, final Color color) {
	if ((pattern < 0) || (pattern > 255)) {
		throw new IllegalArgumentException("Pattern must be greater than or equal to 0 and less than or equal to 255: " + pattern );
	}
	// a width of 0 is only allowed for the hollow pattern
	final boolean bWidthTooSmall = (pattern == 1 ? width < 0.0f : width <= 0.0f);
	// Limits depend on the unit: 7 pixels, or 203.7 points. At 203.7 points, 2037 tenths gives a
	// high byte of 7, which plus 8 is 15, so it still fits the encoding.
	final boolean bWidthTooBig = (isPixel ? width > MAX_PIXEL_WIDTH : width > MAX_POINT_WIDTH);
	if (bWidthTooSmall || bWidthTooBig) {
		throw new IllegalArgumentException("Width must be greater than " + (pattern == 1 ? "or equal to " : "") + "0 and less than " + (isPixel ? "" + MAX_PIXEL_WIDTH : "" + MAX_POINT_WIDTH) + ": " + width);
	}

    m_width = width;
	// The earlier check already bounds the pattern to 0..255, so the min() never changes it.
	m_pattern = (short)Math.min(pattern, 0xFF);
    m_color = color != null ? color : Color.BLACK;
	m_bIsPixel = isPixel;
  }

  private void set(final Pen pen) {
    this.m_width = pen.m_width;
	this.m_pattern = pen.m_pattern;
	this.m_color = pen.m_color;
	this.m_bIsPixel = pen.m_bIsPixel;
  }

  public boolean equals(final Object o) {
    if(!super.equals(o)) {
      return false;
    }
    if(!(o instanceof Pen)) {
      return false;
    }
    return equivalent((Pen)o);
  }

  /**
   * Checks if two <code>Pen</code> objects are equivalent.
   * <p>
   * @param pen to compare
   * @return <code>true</code> if two <code>Pen</code> objects are equivalent.
   */
  public boolean equivalent(final Pen pen) {
    if(pen == null) {
      return false;
    }
    return (m_width == pen.m_width &&
            m_bIsPixel == pen.m_bIsPixel &&
            m_pattern == pen.m_pattern &&
            ObjectUtils.equals(m_color, pen.m_color));
  }


  public int hashCode() {
    // The pixel flag is left out. Pens that differ only in unit can collide, which is allowed for
    // a hash.
    return super.hashCode() + (int)((m_width * 10) + (m_pattern*100) + ((m_color != null ? m_color.hashCode() : 0) * 1000));
  }

  public final int getType() {
    return TYPE_PEN;
  }

  /**
   * Gets the pattern in which this pen draws.
   *
   * @return the pattern in which this pen draws
   */
  public int getPattern() {
	return m_pattern;
  }

  /**
   * Gets the width of the pen, in pixels if {@link #isPixel()} is <code>true</code>, otherwise in points.
   *
   * @return the width of the pen
   */
  public float getWidth() {
    return m_width;
  }

  /**
   * Whether this pen has value measured in pixels instead of points.
   *
   * @return <code>true</code> if pixel-based pen.
   */
  public boolean isPixel(){
    return m_bIsPixel;
  }

  /**
   * Gets the color of the pen.
   * <p>
   * @return The color object
   */
  public Color getColor() {
    return m_color;
  }

  /**
   * Returns size in bytes needed to store a <code>Pen</code> object.
   */
  public final int getByteSize() {
    // 4-byte use count, first width byte, pattern byte, second width byte and 3 RGB bytes, giving
    // 10.
    return 10;
  }

  /**
   * Reads array of bytes to <code>Pen</code> object using specified MIByteBuffer as input.
   *
   * @param buffer to read from
   */
  public final void read(final MIByteBuffer buffer) {
    setUseCount(buffer.getInt());
    // The first width byte comes before the pattern byte. The order must match write().
    final byte width = buffer.get();
	// Setting pattern
    this.m_pattern = (short)MIByteBuffer.unsignByte(buffer.get());

    // Setting width. 2 scenarios:
    // 1) Pen measures width in pixels;
    // 2) Width in tenths of points.
	final byte width2 = buffer.get();
	// A zero second byte with a first byte of 0..7 means a pixel width. write() always emits a
	// first byte of 8 or more for points, so the two encodings cannot collide.
	if (width2 == 0 && width <= MAX_PIXEL_WIDTH) {
		m_width = width & 0xFF;
		m_bIsPixel = true;
	} else {
		short w = (short)(width2 & 0xFF);
		if (width >= 8) {
			// The tenths of a point are rebuilt from the low byte plus (first byte - 8) as the
			// high byte. For example, bytes 9 and 44 give 44 + 1*256 = 300, which is 30.0 points.
			w = (short) (((width2 & 0xFF) << 0) + (((width - 0x08) & 0xFF) << 8));
		}
      // A first byte below 8 with a nonzero second byte is treated as tenths in the low byte only.
      m_width = w/10f;
		m_bIsPixel = false;
	}

    int red = MIByteBuffer.unsignByte(buffer.get());
    int green = MIByteBuffer.unsignByte(buffer.get());
    int blue = MIByteBuffer.unsignByte(buffer.get());

    // Setting color.
    m_color = new Color(red, green, blue);
  }

  /**
   * Writes Pen object as array of bytes in proper format using specified MIByteBuffer.
   *
   * @param buffer to write to
   */
  public final void write(final MIByteBuffer buffer) {
    // Writing number of uses in buffer.
    buffer.putInt(getUseCount());

	byte w1 = (byte)0x00;
	byte w2 = (byte)0x00;
	if (m_bIsPixel) {
		// Pixel widths are 0..7, so they fit in the first byte, and the second byte stays 0.
		w1 = (byte)m_width;
	} else {
		// Tenths of a point, truncated. For example, 2.5 gives 25, written as first byte 8 and
		// second byte 25. 30.0 gives 300, written as 9 and 44.
		final int w = (int)(m_width*10);
		w1 = (byte)((w >>> 8) + 8); // adding 8 marks a point-based width
		w2 = (byte)(w >>> 0);
     }
	
    // Writing width.
    buffer.put(w1);

	// Writting pattern
    buffer.put((byte) m_pattern);

    // Writing second byte of the width.
    buffer.put(w2);

    // Writing color.
    writeColor(m_color,buffer);
  }
}
