package com.zalberio.util;

/**
 * Object helpers.
 */
public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * @return true if both are null or a.equals(b).
	 */
	public static boolean equals(Object a, Object b)
	{
		// A non-null a decides through its own equals, which receives b even when b is null.
		return (a == null) ? (b == null) : a.equals(b);
	}
}
