package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a font style, identified by the name of the font face.
 */
public final class Font extends CountedStyle implements Serializable {

	/**
	 * MapInfo predefined fonts:
	 */
	public static final Font MAPINFO_ARROWS = new Font("MapInfo Arrows");
	/**
	 * Each name is at most 32 characters, so these constants pass the length check in the
	 * constructor.
	 */
	public static final Font MAPINFO_CARTOGRAPHIC = new Font("MapInfo Cartographic");
	public static final Font MAPINFO_MISCELLANEOUS = new Font("MapInfo Miscellaneous");
	public static final Font MAPINFO_OILANDGAS = new Font("MapInfo Oil&Gas");
	public static final Font MAPINFO_REALESTATE = new Font("MapInfo Real Estate");
	public static final Font MAPINFO_SYMBOLS = new Font("MapInfo Symbols");
	public static final Font MAPINFO_TRANSPORTATION = new Font("MapInfo Transportation");
	public static final Font MAPINFO_WEATHER = new Font("MapInfo Weather");
	public static final Font MAPINFO_30COMPATIBLE = new Font("MapInfo 3.0 Compatible");

	/**
	 * Default font used by default constructor.
	 */
	public static final Font DEFAULT_FONT = MAPINFO_30COMPATIBLE;

	/**
	 * Buffer used for writing font's names.
	 */
	private static final byte[] BUFFER = new byte[0x20];

	static {
		// Keeps the padding buffer all zeros, because write() copies its leading bytes as zero
		// padding.
		Arrays.fill(BUFFER, (byte)0);
	}

	/**
	 * Null-byte, marks the end of the string in a string array.
	 */
	private static final byte NULL_BYTE = 0;

	/**
	 * Name of the font face.
	 * The name may be up to 32 characters long; longer font names do not fit into the TAB file
	 * font data structure.
	 */
	private String m_name;

	/**
	 * Uses <code>MAPINFO_30COMPATIBLE</code> as default font.
	 */
	public Font() {
		this(DEFAULT_FONT);
	}

	public Font(final String name) {
		// A null name is accepted and stays null. The limit counts chars; write() keeps at most
		// 32 encoded bytes.
		if((name != null) && (name.length() > 0x20)) {
			throw new IllegalArgumentException("Fonts with names longer then 32 characters cannot be saved to a tab file.");
		}
		m_name = name;
	}

	public Font(final Font font) {
		this(font.m_name);
	}


	void set(final Font font) {
		// Bypasses the length check in the constructor.
		m_name = font.m_name;
	}

	void set(final String name) {
		m_name = name;
	}


	public boolean equals(final Object o) {
		if(!super.equals(o)) {
			return false;
		}
		if(!(o instanceof Font)) {
			return false;
		}
		return equivalent((Font)o);
	}


	public int hashCode() {
		// Hashes the name only. Equal fonts always have equal names, so this stays consistent even
		// though equals() also compares use counts.
		return m_name == null ? 0 : m_name.hashCode();
	}


	public final int getType(){
		return Style.TYPE_FONT;
	}

    /**
     * @return The name of the Font, <code>null</code> if there is no name
     */
	public String getName(){
		return m_name;
	}

	public final int getByteSize() {
		// 4-byte use count plus a 32-byte name field, giving 36.
		return 36;
	}

	public final void read(final MIByteBuffer buffer) {
		setUseCount(buffer.getInt());
		final byte[] bytes = new byte[0x20];
		buffer.get(bytes);
		int i;
		// The name ends at the first zero byte, or after all 32 bytes if there is none. For
		// example, "Arial" followed by zeros reads as 5 bytes.
		for (i = 0; (i < 0x20) && (bytes[i] != NULL_BYTE); i++);
		// Decodes with the platform default charset, the same one write() uses in getBytes().
		m_name = new String(bytes, 0, i);
	}

	public final void write(final MIByteBuffer buffer) {
		int bytesWritten = 0;
		buffer.putInt(getUseCount());
		// A null or empty name writes 32 zero bytes, which read() turns back into an empty string,
		// not null.
		if(m_name != null && m_name.length() > 0) {
			final byte[] bytes = m_name.getBytes();
			bytesWritten = Math.min(bytes.length, 0x20);
			buffer.put(bytes, 0, bytesWritten);
		}
		// Fill reserved consequtive spaces of byte array with 0.
		buffer.put(BUFFER, 0, 0x20 - bytesWritten);
	}

	public boolean equivalent(final Font f){
          if(f == null) {
            return false;
          }
          if(m_name == null){
            // Two null names count as equivalent. A null name never matches a non-null one.
            return (f.m_name == null )? true:false;
          }
          return m_name.equals(f.m_name);
        }
}
