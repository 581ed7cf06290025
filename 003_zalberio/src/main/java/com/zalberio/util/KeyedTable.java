package com.zalberio.util;

import java.util.Hashtable;

/**
 * A synchronized table of connection pools by name.
 */
public class KeyedTable extends Hashtable implements ConnectionCache
{
	public KeyedTable(int initialCapacity)
	{
		// Hashtable methods are synchronized and reject null keys and null values.
		super(initialCapacity);
	}
}
