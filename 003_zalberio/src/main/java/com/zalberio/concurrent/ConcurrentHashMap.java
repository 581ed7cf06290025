package com.zalberio.concurrent;

/**
 * A hash map that threads may read and change at the same time.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap
{
	/**
	 * Behaves as java.util.concurrent.ConcurrentHashMap, which refuses null keys and values.
	 */
	public ConcurrentHashMap()
	{
		super();
	}
}
