package com.zalberio.dp;

import java.io.Serializable;

/**
 * How a table's rendition column is written: none, MapBasic style clauses, this library's own
 * renditions, or to be found from the column's contents.
 */
public class RenditionType implements Serializable
{
	public static final RenditionType none = new RenditionType(0);
	public static final RenditionType mapbasic = new RenditionType(1);
	public static final RenditionType mapxtreme = new RenditionType(2);
	public static final RenditionType determine = new RenditionType(3);

	private final int m_value;

	protected RenditionType(int value)
	{
		m_value = value;
	}

	public int intValue()
	{
		return m_value;
	}

	/**
	 * @return the rendition type of the given value; none for an unknown value
	 */
	public static RenditionType getRenditionType(int value)
	{
		// Every unknown value, like 0 itself, maps to none. For example,
		// getRenditionType(7).intValue() is 0, not 7.
		switch (value)
		{
			case 1:
				return mapbasic;
			case 2:
				return mapxtreme;
			case 3:
				return determine;
			default:
				return none;
		}
	}

	/**
	 * There is no readResolve here, so a deserialized instance is a new object: compare rendition
	 * types with equals, not ==.
	 */
	public boolean equals(Object o)
	{
		return (o instanceof RenditionType) && ((RenditionType)o).m_value == m_value;
	}

	public int hashCode()
	{
		return m_value;
	}

	public String toString()
	{
		switch (m_value)
		{
			case 1:
				return "mapbasic";
			case 2:
				return "mapxtreme";
			case 3:
				return "determine";
			default:
				return "none";
		}
	}
}
