package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
 * This class represents a custom bitmap symbol. It does not store the actual symbol,
 * but only its filename, color, point size and custom style.
 * Custom symbols filenames are limited to 31 characters.
 */
public final class BitmapSymbol implements Style, Serializable {
	/**
	 * Zero is an exclusive lower bound: set() rejects a point size of zero or less.
	 */
	private static final int MIN_POINT_SIZE = 0;
	/**
	 * Inclusive upper bound, so 32768 is the largest accepted point size.
	 */
	private static final int MAX_POINT_SIZE = 0x8000;

	private String m_fileName;

	private Color	m_color;

	private int		m_pointSize;

	private int		m_customStyle;


	/**
	 * Creates a <code>BitmapSymbol</code>.
	 *
	 * @param fileName the file name of the bitmap
	 * @param color the color of the symbol
	 * @param pointsize the <code>int</code> size of the bitmap
	 * @param customStyle the <code>int</code> style of the bitmap
	 *
   * @throws IllegalArgumentException if the specified file name is invalid, i.e, it's zero lenght or bigger then 31 characters.
   * @throws IllegalArgumentException if the specified point size is zero or less, or greater then 32768.
	 */
	public BitmapSymbol(final String fileName, final Color color, final int pointsize, final int customStyle) {
    // All validation happens in set(), so an invalid name or size throws before any field is
    // assigned.
    this.set(fileName, color, pointsize, customStyle);
	}

	/**
	 * Copy constructor
	 */
	public BitmapSymbol(final BitmapSymbol bitmapSymbol) {
			// Goes through the same validation as the public constructor, so copying repeats the
			// range checks.
			this.set(
				bitmapSymbol.getFileName(),
				bitmapSymbol.getColor(),
				bitmapSymbol.getPointSize(),
				bitmapSymbol.getCustomStyle());
	}

  /**
   * This method is not implemented in this version.
   */
  public final void read(MIByteBuffer buffer) {
    throw new UnsupportedOperationException("Reading MIByteBuffer for BitmaSymbol is not supported.");
  }

  /**
   * This method is not implemented in this version.
   */
  public final void write(MIByteBuffer buffer) {
    throw new UnsupportedOperationException("Writing MIByteBuffer for BitmaSymbol is not supported.");
  }

  /**
   * This method always returns 22.
   */
  public int getByteSize() {
    // Fixed size reported to callers, even though read and write are not supported for this type.
    return 22;
  }

  public int getType() {
    // Bitmap symbols report the effective-symbol type code, not TYPE_SYMBOL.
    return TYPE_EFFSYMBOL;
  }


  /**
   * Gets the file name.
   *
   * @return the file name
   */
  public String getFileName() {
    return m_fileName;
  }

  /**
   * Gets the color of the symbol.
   *
   * @return color of the symbol.
   */
  public Color getColor() {
    return m_color;
  }

  /**
   * Gets the point size of the symbol.
   *
   * @return the point size
   */
  public int getPointSize() {
    return m_pointSize;
  }

  /**
   * Gets the custom style of the symbol.
   *
   * @return value representing choosed combination of <code>CustomTABSymbolStyle</code>
   */
  public int getCustomStyle() {
    return m_customStyle;
  }

  /**
   * Checks equivalence of objects.
   *
   * @param obj <code>Object</code> to compare.
   * @return <code>true</code> if objects are equal
   */
  public boolean equals(final Object obj) {
    // An identical reference is equal at once; otherwise the fields are compared.
    if(this == obj) {
      return true;
    }
    if(!(obj instanceof BitmapSymbol)) {
      return false;
    }
    return equivalent((BitmapSymbol)obj);
  }

  public int hashCode() {
    // Uses point size and color only; file name and custom style are left out, which keeps the
    // hash consistent with equivalent().
    return ((m_pointSize*10) + (m_color != null ? m_color.hashCode() : 0) * 1000);
  }

  /**
   * Checks if two <code>BitmapSymbol</code> instances are equivalent in terms of file name, point size, custom style and color.
   *
   * @param bmpSymbol <code>BitmapSymbol</code> to compare
   * @return <code>true</code> if instances are equivalent
   */
  public boolean equivalent(final BitmapSymbol bmpSymbol) {
    // m_fileName is never null after construction, because set() calls file.length() and a null
    // name throws there.
    return (m_fileName.equals(bmpSymbol.m_fileName)) &&
          (m_pointSize == bmpSymbol.m_pointSize) &&
          (m_customStyle == bmpSymbol.m_customStyle) &&
          ObjectUtils.equals(m_color, bmpSymbol.m_color);
  }

  /**
   * Validates everything before assigning anything, so a rejected call leaves the fields
   * unchanged. Color is stored as given and may be null.
   */
  private void set(final String file, final Color color, final int pointsize, final int customStyle) {

    // max file name length is 31
    if ((file.length() > 31) || (file.length() < 1)){
    	throw new IllegalArgumentException("Invalid filename: " + file + ". Filename length should be >1 and <31");
    }
    // point size cannot be grater then 0x8000
    if ((pointsize <= MIN_POINT_SIZE) || (pointsize > MAX_POINT_SIZE)) {
      throw new IllegalArgumentException("Invalid point size: " + pointsize + ". Value must be within range " + MIN_POINT_SIZE + " and " + MAX_POINT_SIZE + ".");
    }
    m_fileName = file;
    m_pointSize = pointsize;
    m_color = color;
    m_customStyle = customStyle;
  }

}
