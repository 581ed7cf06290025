/*
 * A Cache backed by a HashMap; every method locks the instance, so threads see each put, remove
 * and clear whole, and null keys and values are allowed.
 */
package com.zalberio.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A Cache that keeps its objects until they are removed.
 */
public class CacheImpl implements Cache
{
	private final Map m_objects = new HashMap();

	public synchronized Object getObject(Object key)
	{
		return m_objects.get(key);
	}

	public synchronized void addObject(Object key, Object value)
	{
		m_objects.put(key, value);
	}

	public synchronized void removeObject(Object key)
	{
		m_objects.remove(key);
	}

	public synchronized void clearCache()
	{
		m_objects.clear();
	}
}
