package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

/**
 * A coordinate system read from a line of the projection file (mapinfow.prj), such as
 * <code>"Longitude / Latitude (WGS 84)\p4326", 1, 104</code>: it keeps the name the line gives
 * it and the category it is listed under.
 */
public class PrjCoordSys extends CoordSys
{
	private final String m_name;
	private final String m_category;

	/**
	 * @param prjLine a line of the projection file
	 * @param category the category the line stands under
	 */
	public PrjCoordSys(String prjLine, String category) throws Exception
	{
		// createFromPRJ parses the line; nameOf only cuts out the display name.
		this(CoordSys.createFromPRJ(prjLine), nameOf(prjLine), category);
	}

	private PrjCoordSys(CoordSys coordSys, String name, String category)
	{
		super(coordSys, coordSys.getAffineTransform());
		m_name = name;
		m_category = category;
	}

	/**
	 * The quoted name at the start of the line, without a trailing "\p" code.
	 */
	private static String nameOf(String prjLine)
	{
		// Without both an opening and a closing quote, the whole trimmed line is the name. The
		// class comment's line gives "Longitude / Latitude (WGS 84)".
		int start = prjLine.indexOf('"');
		int end = prjLine.indexOf('"', start + 1);
		if (start < 0 || end < 0)
			return prjLine.trim();
		String name = prjLine.substring(start + 1, end);
		// The name is cut at the first "\p", dropping everything after it.
		int code = name.indexOf("\\p");
		return (code >= 0) ? name.substring(0, code) : name;
	}

	/**
	 * @return the MapBasic string that keys a coordinate system in the projection list.
	 */
	public static String mapBasicStringOf(CoordSys coordSys)
	{
		return coordSys.createMapBasicString();
	}

	/**
	 * @param inAllRespects true to compare the quadrant too, false for the same reference
	 * system and affine transform only
	 */
	public boolean equals(CoordSys coordSys, boolean inAllRespects)
	{
		// This overloads equals(Object) rather than overriding it.
		return inAllRespects ? equals(coordSys) : equivalent(coordSys);
	}

	/**
	 * @return the name of the coordinate system.
	 */
	public String toString()
	{
		return m_name;
	}
}
