package com.zalberio.dp;

import java.io.Serializable;

/**
 * How a spatial search matches a feature against the search rectangle or region.
 * The value is the search method the feature sets and the database providers test with
 * ("SearchMethod" in a query's parameter list); 2, a centroid search, has no search type.
 */
public class SearchType implements Serializable
{
	/** The feature's minimum bounding rectangle meets the search area. */
	public static final SearchType mbr = new SearchType(1);
	/** Any part of the feature lies in the search area. */
	public static final SearchType partial = new SearchType(3);
	/** The whole feature lies in the search area. */
	public static final SearchType entire = new SearchType(4);
	/** The feature is at the search point. */
	public static final SearchType SEARCH_AT_POINT = new SearchType(5);

	private final int value;

	protected SearchType(int value)
	{
		this.value = value;
	}

	/** @return the search method number */
	public int getValue()
	{
		return value;
	}

	/**
	 * @return the search type of the given search method number, or null if there is none
	 */
	public static SearchType getSearchType(int value)
	{
		// Value 2 (centroid) and any other unlisted value give null. Callers must handle that
		// null.
		switch (value)
		{
			case 1:
				return mbr;
			case 3:
				return partial;
			case 4:
				return entire;
			case 5:
				return SEARCH_AT_POINT;
			default:
				return null;
		}
	}

	public boolean equals(Object o)
	{
		return (o instanceof SearchType) && ((SearchType)o).value == value;
	}

	public int hashCode()
	{
		return value;
	}

	/** Keeps the shared constants shared after deserialization, so == tests hold. */
	private Object readResolve()
	{
		SearchType t = getSearchType(value);
		// An unknown value keeps the deserialized object; it then matches only by equals.
		return t == null ? this : t;
	}

	public String toString()
	{
		switch (value)
		{
			case 1:
				return "mbr";
			case 3:
				return "partial";
			case 4:
				return "entire";
			case 5:
				return "point";
			default:
				// An unknown value prints as its number.
				return String.valueOf(value);
		}
	}
}
