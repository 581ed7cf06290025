package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
 * This class represents the coloring properties to use when drawing objects with patterns,
 * i.e., specifies the <code>Pattern</code> to use when drawing the object,
 *   any color
 * properties associated with the pattern, and whether the pattern should have a <code>transparent</code> background.
 */
public final class Brush extends CountedStyle implements Serializable {
	/**
	 * Pattern: no fill.
	 */
	public static final short PATTERN_HOLLOW = 0x0001;

	/**
	 * Pattern: solid fill.
	 */
	public static final short PATTERN_SOLID = 0x0002;

	/**
	 * Transparent brush -- uses a <code>PATTERN_HOLLOW</code> pattern with a black pattern
	 * color and white background. This is a convenience.
	 */
	public static final Brush TRANSPARENT = new Brush(
    Color.BLACK,
    Color.WHITE,
    true,
    PATTERN_HOLLOW);

	/**
	 * Black brush -- uses a <code>PATTERN_SOLID</code> pattern with a black pattern color and white background.
	 * This is a convenience.
	 */
	public static final Brush BLACK = new Brush(
    Color.BLACK,
    Color.WHITE,
    false,
    PATTERN_SOLID);

	/**
	 * Default brush -- the <code>TRANSPARENT</code> brush.
	 */
	public static final Brush DEFAULT_BRUSH = Brush.TRANSPARENT;

    // The pattern to use when drawing the object.
    private short m_pattern;
    // Specifies whether to use a transparent background when drawing the object.
    private boolean m_bTransparentBackground;
    // The RGB values of the color of all non-transparent parts of the pattern.
    private Color m_foreground = Color.BLACK;
    // The RGB values of the color of the background of the pattern.
    private Color m_background = Color.WHITE;

    /**
     * Creates a new instance of a <code>Brush</code> object using default brush.
	 * Default brush uses a <code>PATTERN_HOLLOW</code> pattern with a black pattern color
	 * and white background.
     */
    public Brush() {
		// Copies the shared TRANSPARENT instance rather than aliasing it, so changing this brush
		// never touches the constant.
		this(DEFAULT_BRUSH);
	}

	/**
	 * Ctreates new isntance of a <code>Brush</code> object using specified brush pattern, background status (transparent/non-transparent),
	 * foreground and background colors.
	 *
	 * @param foreground color of the brush.
	 * @param background color of the brush.
	 * @param transparent background status (<code>false</code> means <code>non-transparent</code> and <code>true</code> means <code>transparent</code>)
	 * @param pattern of the brush.
	 * @throws IllegalArgumentException if specified pattern code is not between 0 and 255.
	 */
	public Brush(Color foreground, Color background, boolean transparent, short pattern){
		// Pattern is range-checked in set(). A null color is replaced with black.
		this.set(pattern, transparent, foreground, background);
	}

	/**
	 * Copy constructor
	 */
	public Brush(Brush brush) {
	  // Copies fields directly and runs them through set() again, so the copy obeys the same
	  // pattern range and null-color rules.
	  this.set(
		brush.m_pattern,
		brush.m_bTransparentBackground,
		brush.m_foreground,
		brush.m_background);
	}

	/**
	 * Used internally and by objects that have to create temporary brushes when different
	 * brush patterns are required (e.g. bounding boxes)
	 * @param foreground Color for the solid, non-transparent fill (used as foreground and background).
	 */
        Brush(Color foreground){
	  // Uses one color for both foreground and background, so the fill looks the same whatever the
	  // pattern.
	  this(PATTERN_SOLID,false,foreground,foreground);
	}

    /**
     * Constructs a Brush using specified pattern code, transparency status, foreground and background colors.
	 *
	 * @param pattern of the brush.
	 * @param bTransparentBackground background status (<code>false</code> means <code>non-transparent</code> and <code>true</code> means <code>transparent</code>)
	 * @param foreground color of the brush.
	 * @param background color of the brush.
     * @throws IllegalArgumentException if specified pattern code is not between 0 and 255.
     */
	Brush(int pattern, boolean bTransparentBackground, Color foreground, Color background){
	  set(pattern, bTransparentBackground, foreground, background);
	}

	public Object clone(){
		// Returns a new instance through the copy constructor. Colors are shared, which is
		// acceptable because Color is immutable.
		return new Brush(this);
	}

	void set(int pattern, boolean bTransparentBackground, Color foreground, Color background) {
		// Pattern must fit in one unsigned byte, because write() stores it as a single byte.
		if (pattern < 0 || pattern > 255) {
			throw new IllegalArgumentException("Invalid pattern specified. Must be between 0 and 255.");
		}
		m_pattern = (short)pattern;
		m_bTransparentBackground = bTransparentBackground;
		m_foreground = foreground != null ? foreground : Color.BLACK;
		// A null background becomes black, not the white used as the field's initializer.
		m_background = background  != null ? background : Color.BLACK;
	}

	void set(Brush brush) {
		this.set(brush.m_pattern, brush.m_bTransparentBackground, brush.m_foreground, brush.m_background);
	}

	
	public boolean equals(final Object o) {
		// CountedStyle.equals also compares use counts, so two brushes with the same look but
		// different counts are not equal.
		if(!super.equals(o)) {
			return false;
		}
		if(!(o instanceof Brush)) {
			return false;
		}
		return equivalent((Brush)o);
	}


	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(Brush.class.getName());
		buf.append(" [pattern=").append(m_pattern);
		buf.append(", transparent=").append(m_bTransparentBackground);
		buf.append(", boreground=").append(m_foreground);
		buf.append(", background=").append(m_background);
		buf.append("]");
		return buf.toString();
	}


	public int hashCode() {
		// The transparency flag adds 100 or 200 so that it changes the hash. Colors are scaled by
		// 1000, and int overflow simply wraps around.
		return super.hashCode() + ((m_pattern + (m_bTransparentBackground ? 100 : 200)) + ((m_foreground != null ? m_foreground.hashCode() : 0) * 1000) + ((m_background != null ? m_background.hashCode() : 0) * 1000));
	}

	public final int getType(){
		return Style.TYPE_BRUSH;
	}

    /**
     * Gets the pattern code of the brush.
     *
     * @return The pattern code of the brush
     */
	public int getPattern(){
		return m_pattern;
	}

    /**
     * Gets the background status (<code>false</code> means <code>non-transparent</code> and <code>true</code> means <code>transparent</code>)
     *
     * @return The background transparency status
     */
	public boolean isTransparentBackground(){
		return m_bTransparentBackground;
	}

    /**
     * Gets the foreground color of the brush.
     *
     * @return The foreground color of the brush
     */
	public Color getForegroundColor(){
		return m_foreground;
	}

    /**
     * Gets the background color of the brush.
     *
     * @return The background color of the brush
     */
	public Color getBackgroundColor(){
		return m_background;
	}

	public final int getByteSize(){
		// Record layout: 4-byte use count, 1 pattern byte, 1 transparency byte, 3 foreground RGB
		// bytes and 3 background RGB bytes, giving 12.
		return 12;
	}

	/**
	 * Field order must match write() byte for byte. Pattern and colors are read as unsigned bytes,
	 * and any nonzero flag byte means transparent.
	 */
	public final void read(MIByteBuffer buffer) {
		setUseCount(buffer.getInt());
		this.m_pattern = (short)MIByteBuffer.unsignByte(buffer.get());
		this.m_bTransparentBackground = buffer.get() != 0;
		int red = MIByteBuffer.unsignByte(buffer.get());
		int green = MIByteBuffer.unsignByte(buffer.get());
		int blue = MIByteBuffer.unsignByte(buffer.get());
		this.m_foreground = new Color(red, green, blue);
		red = MIByteBuffer.unsignByte(buffer.get());
		green = MIByteBuffer.unsignByte(buffer.get());
		blue = MIByteBuffer.unsignByte(buffer.get());
		this.m_background = new Color(red, green, blue);
	}

	public final void write(MIByteBuffer buffer) {
		buffer.putInt(getUseCount());
		// The pattern is in 0..255, so it fits in one byte. Values above 127 appear as negative
		// signed bytes and are unsigned again on read.
		buffer.put((byte)m_pattern);
		buffer.put((byte)(m_bTransparentBackground ? 1 : 0));
		writeColor(this.m_foreground, buffer);
		writeColor(this.m_background, buffer);
	}

	public boolean equivalent(final Brush brush) {
		if(brush == null) {
			return false;
		}
		// Ignores use count. Use equals() when the count should also match.
		return m_pattern == brush.m_pattern &&
		       m_bTransparentBackground == brush.m_bTransparentBackground &&
		       ObjectUtils.equals(m_foreground, brush.m_foreground) &&
		       ObjectUtils.equals(m_background, brush.m_background);
	}
}
