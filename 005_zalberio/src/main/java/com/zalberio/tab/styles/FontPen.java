package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
 * <code>Fontpen</code> represents a font pen symbol: a character drawn with a point size,
 * style masks, colors and an angle.
 */
public class FontPen implements Style, Serializable {
	/**
	 * A background of null is allowed. Only the foreground is required.
	 */
	public static final FontPen DEFAULT_FONT_PEN = new FontPen('D', 12, Color.BLACK, null);

	/**
	 * Bits of the first style byte. Bit 0x08 has no mask here.
	 */
	public static final byte BOLD_MASK = 0x01;
	public static final byte ITALIC_MASK = 0x02;
	public static final byte UNDERLINE_MASK = 0x04;
	public static final byte BORDER_MASK = 0x10;
	public static final byte DROPSHADOW_MASK = 0x20;

	/**
	 * Bits of the second style byte. They overlap the first set's values, so always test them
	 * against m_style2.
	 */
	public static final byte BOX_MASK = 0x01;
	public static final byte HALO_MASK = 0x02;
	public static final byte ALLCAPS_MASK = 0x04;
	public static final byte DBLSPACE_MASK = 0x08;

	private static final byte NULL_BYTE = 0;
	/**
	 * Default text angle.
	 */
	private static final float DEFAULT_ANGLE = 0f;

  /**
   * One byte character code, valid values are 0x00 to 0xff.
   */
  private char m_char;

  /**
   * Point size of the text symbol, valid values are 1 to 255.
   */
  private int m_pointSize;

  /**
   * Mask for storing text symbol settings.
   * 0x01 = bold, 0x02 = italic, 0x04 = underline, 0x10 = border, 0x20 = drop shadow.
   */
  private int m_style1 = 0x00;

  /**
   * Mask for storing text sumbol settings.
   * 0x01 = box, 0x02 = halo, 0x04 = all caps, 0x08 = double spacing.
   */
  private int m_style2 = 0x00;

  /**
   * Foreground color of the font pen.
   */
  private Color m_foreground = null;

  /**
   * Background color of font pen.
   */
  private Color m_background = null;

  /**
   * Text angle in degrees.
   */
  private float m_angle;


	public FontPen() {
		// Copies the shared default rather than aliasing it.
		this(DEFAULT_FONT_PEN);
	}

	public FontPen(final char character, final int pointSize, final Color foreground, final Color background) {
		this(character, pointSize, 0, 0, foreground, background);
	}

	public FontPen(final char character, final int pointSize, final int style1, final int style2, final Color foreground, final Color background) {
		this(character, pointSize, style1, style2, foreground, background, DEFAULT_ANGLE);
	}

	public FontPen(final char character, final int pointSize, final int style1, final int style2, final Color foreground, final Color background, final float angle) {
		// Point size and character must each fit in one unsigned byte, because write() stores them
		// as single bytes.
		if(pointSize <= 0) {
			throw new IllegalArgumentException("Point size for a font cannot be less then 1.");
		}
		if(pointSize > 0xFF) {
			throw new IllegalArgumentException("Point size for a font cannot be greater then 255.");
		}
		if((character < 0x00) || (character > 0xFF)) {
			throw new IllegalArgumentException("Character must be within range 0x00 and 0xFF");
		}
		// A null foreground is rejected here, yet read() and the copy constructor set fields
		// directly without this check.
		if(foreground == null) {
			throw new IllegalArgumentException("Foreground must be specified.");
		}
		m_char = character;
		m_pointSize = pointSize;
		m_style1 = style1;
		m_style2 = style2;
		m_foreground = foreground;
		m_background = background;
		m_angle = angle;
	}

	public FontPen(final FontPen pen) {
		// Copies fields without the range checks in the main constructor.
		this.m_char = pen.m_char;
		this.m_foreground = pen.m_foreground;
		this.m_background = pen.m_background;
		this.m_style1 = pen.m_style1;
		this.m_style2 = pen.m_style2;
		this.m_pointSize = pen.m_pointSize;
		this.m_angle = pen.m_angle;
	}

	FontPen(MIByteBuffer buffer){
	  // Fills the fields from the buffer, so the constructor's validation is not applied.
	  read(buffer);
	}

	public boolean equals(final Object obj) {
		if (obj instanceof FontPen) {
			FontPen fp = (FontPen)obj;
			// A null color matches only a null color on the other side.
			return
			    m_char == fp.m_char &&
			    m_pointSize == fp.m_pointSize &&
			    m_style1 == fp.m_style1 &&
			    m_style2 == fp.m_style2 &&
			    (m_foreground == null ? fp.m_foreground == null : m_foreground.equals(fp.m_foreground)) &&
			    (m_background == null ? fp.m_background == null : m_background.equals(fp.m_background)) &&
			    m_angle == fp.m_angle;
		}
		return false;
	}

	public int hashCode() {
		// The angle's raw float bits are mixed in, so angles that compare equal with == but differ
		// in bits, such as 0.0 and -0.0, hash differently.
		return (m_char +
		        m_pointSize*100 +
		        m_style1*10000 +
		        m_style2 +
		        ((m_foreground != null ? m_foreground.hashCode() : 0)*100000) +
		        ((m_background != null ? m_background.hashCode() : 0)*1000000)) +
		       (Float.floatToIntBits(m_angle)*41);
	}

  /**
   * Gets the character code of the font pen.
   *
   * @return The character code of the font pen
   */
  public char getChar() {
    return m_char;
  }

  /**
   * Gets the font pen size in point.
   *
   * @return The font pen point size
   */
  public int getPointSize() {
    return m_pointSize;
  }

  /**
   * Gets the foreground color of the font pen.
   *
   * @return The foreground color of the font pen
   */
  public Color getForegroundColor() {
    return m_foreground;
  }

  /**
   * Gets the font background color.
   *
   * @return The font background color
   */
  public Color getBackgroundColor() {
    return m_background;
  }

  protected int getStyle1() {
    return m_style1;
  }

  protected int getStyle2() {
    return m_style2;
  }

  /**
   * Checks if the bold style of the font style is set.
   *
   * @return <code>true</code> if bold style
   */
  public boolean isBold() {
    return ((m_style1 & BOLD_MASK) != 0);
  }

  /**
   * Checks if the italic style of the font is set.
   *
   * @return <code>true</code> if italic style
   */
  public boolean getItalics() {
    return ((m_style1 & ITALIC_MASK) != 0);
  }

  /**
   * Checks if the underline style of the font is set.
   *
   * @return <code>true</code> if underline style
   */
  public boolean getUnderline() {
    return ((m_style1 & UNDERLINE_MASK) != 0);
  }

  /**
   * Checks if the border style of the font is set.
   *
   * @return <code>true</code> if border style
   */
  public boolean getBorder() {
    return ((m_style1 & BORDER_MASK) != 0);
  }

  /**
   * Checks if the drop shadow style of the font is set.
   *
   * @return <code>true</code> if drop shadow style
   */
  public boolean hasDropShadow() {
    return ((m_style1 & DROPSHADOW_MASK) != 0);
  }

  /**
   * Checks if the box style of the font is set.
   *
   * @return <code>true</code> if box style
   */
  public boolean getBox() {
    return ((m_style2 & BOX_MASK) != 0);
  }

  /**
   * Checks if the halo style of the font is set.
   *
   * @return <code>true</code> if halo style
   */
  public boolean hasHalo() {
    return ((m_style2 & HALO_MASK) != 0);
  }

  /**
   * Checks if the all caps style of the font is set.
   *
   * @return <code>true</code> if all caps style
   */
  public boolean isAllCaps() {
    return ((m_style2 & ALLCAPS_MASK) != 0);
  }

  /**
   * Checks if the double space style of the font is set.
   *
   * @return <code>true</code> if double space style
   */
  public boolean isDoubleSpace() {
    return ((m_style2 & DBLSPACE_MASK) != 0);
  }

  public int getType() {
    return TYPE_FONTPEN;
  }

	public final void read(MIByteBuffer buffer) {
		// Read order must match write(): char, size, style1, style2, foreground RGB, background
		// RGB, then the angle as a short.
		this.m_char = (char)MIByteBuffer.unsignByte(buffer.get());
		this.m_pointSize = MIByteBuffer.unsignByte(buffer.get());
		this.m_style1 = buffer.get() & 0x00FF; // Store as unsigned byte.
		this.m_style2 = buffer.get()  & 0x00FF; // Store as unsigned byte.
		int red = buffer.get() & 0x00FF; // Store as unsigned byte.
		int green = buffer.get() & 0x00FF; // Store as unsigned byte.
		int blue = buffer.get() & 0x00FF; // Store as unsigned byte.
		this.m_foreground = new Color(red, green, blue);
		red = buffer.get() & 0x00FF; // Store as unsigned byte.
		green = buffer.get() & 0x00FF; // Store as unsigned byte.
		blue = buffer.get() & 0x00FF; // Store as unsigned byte.
		this.m_background = new Color(red, green, blue);
		// The angle is stored in tenths of a degree. For example, 455 reads as 45.5.
		this.m_angle = buffer.getShort() / 10.0f;
	}

	public final void write(MIByteBuffer buffer) {
		buffer.put((byte)this.m_char);
		buffer.put((byte)this.m_pointSize);
		buffer.put((byte)this.m_style1);
		buffer.put((byte)this.m_style2);
		writeColor(this.m_foreground, buffer);
		writeColor(this.m_background, buffer);
		// The angle is truncated to tenths and cast to short. For example, 45.57 is written as
		// 455.
		buffer.putShort((short)(this.m_angle * 10.0f));
	}

	public int getByteSize() {
		// 4 one-byte fields, 6 color bytes and a 2-byte angle, giving 12. There is no use count,
		// since FontPen is not a CountedStyle.
		return 12;
	}

	/**
	 * Gets the angle of this font pen.
	 *
	 * @return the angle of this font pen
	 */
	public float getAngle() {
		return m_angle;
	}

	/**
	 * Writes Color's RGB values data to the specified <code>MIByteBuffer</code>.
	 * If color is null, reserved 3 bytes will be filled with zeroes.
	 * @param color contains source RBG values
	 * @param buffer is a target where color will be written
	 */
	private void writeColor(final Color color, final MIByteBuffer buffer) {
		if(null != color){
			buffer.put((byte)color.getRed());
			buffer.put((byte)color.getGreen());
			buffer.put((byte)color.getBlue());
		}else{
			buffer.put(NULL_BYTE);
			buffer.put(NULL_BYTE);
			buffer.put(NULL_BYTE);
		}
	}

}
