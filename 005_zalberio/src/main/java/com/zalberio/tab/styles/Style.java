package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.io.Serializable;

/**
 * This interface represents the base type for TAB styles used by the MapInfo geometry type for
 * reading or writing in the MapInfo TAB format.
 */
public interface Style extends Serializable {
	/**
	 * Style type constant used for pen styles. To create new instance, use the constructor.
	 */
	public static final int TYPE_PEN = 1;

	/**
	 * Style type constant used for brush styles. To create new instance, use the constructor.
	 */
	public static final int TYPE_BRUSH = 2;

	/**
	 * Style type constant used for font styles. To create new instance, use the constructor.
	 */
	public static final int TYPE_FONT = 3;

	/**
	 * Style type constant used for symbol styles. To create new instance, use the constructor.
	 */
	public static final int TYPE_SYMBOL = 4;

	/**
	 * Style type constant used for font pen styles. To create new instance, use the constructor.
	 */
	public static final int TYPE_FONTPEN = 5;

	/**
	 * Style type constant used for effective symbols. To create new instance, use the constructor.
	 */
	public static final int TYPE_EFFSYMBOL = 6;


	/**
	 * Returns the type of the style according to the Constant in this class.
	 * @return Constant value representing the type.
	 */
	public int getType();

	/**
	 * Reads the style in the wrapped byte array starting at the current array location,
	 * and updates the location to point past the read data.
	 *
	 * @param buffer <code>MIByteBuffer</code> instance to read data from
	 */
	public void read(final MIByteBuffer buffer);

	/**
	 * Writes the style to the wrapped byte array starting at the current array location,
	 * and updates the location to point past the written data.
	 *
	 * @param buffer <code>MIByteBuffer</code> instance to write data to
	 */
	public void write(final MIByteBuffer buffer);

	/**
	 * Returns size of style in bytes when converted to byte array.
	 *
	 * @return size of style in bytes
	 */
	public int getByteSize();
}
