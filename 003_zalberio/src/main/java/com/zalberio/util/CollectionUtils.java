package com.zalberio.util;

import java.util.ArrayList;

/**
 * Collection helpers.
 */
public final class CollectionUtils
{
	private CollectionUtils()
	{
	}

	/**
	 * @return a new list holding the array's elements; an empty list for null.
	 */
	public static ArrayList toArrayList(Object[] array)
	{
		// Null elements are kept; the list does not share the array.
		ArrayList list = new ArrayList((array == null) ? 0 : array.length);
		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
				list.add(array[i]);
		}
		return list;
	}
}
