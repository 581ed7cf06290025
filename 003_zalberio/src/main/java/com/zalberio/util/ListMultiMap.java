package com.zalberio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is a map where duplicate keys are allowed.
 * putting an object with a key that already exists doesn't
 * remove the previously put object. The first added item
 * is the one that remains at the top of the stack at all times
 *
 * <code>remove</code> removes the object at the last added location.
 * 
 */
public class ListMultiMap
{

	/**
	 * Each key maps to a list; the first value put stays at index 0.
	 */
	private Map map;
	private int initialListCapacity = 20;

	public ListMultiMap(int initialCapacity)
	{
		this.map = new HashMap(initialCapacity);
	}

	public ListMultiMap(int initialCapacity, int listCapcity)
	{
		this.map = new HashMap(initialCapacity);
		this.initialListCapacity = listCapcity;
	}

	/**
	 * Always returns null, unlike Map.put which returns the old value.
	 */
	public synchronized Object put(Object key, Object value)
	{
		List l = (List)(map.get(key));
		if(l == null)
		{
			l = new ArrayList(initialListCapacity);
			map.put(key, l);
		}
		// append the newest one at the end
		l.add(value);
		return null;
	}

	/**
	 * Returns the oldest value for the key, or null when there is none or the list was emptied by
	 * remove.
	 */
	public synchronized Object get(Object key)
	{
		Object obj = null;
		List l = (List)(map.get(key));
		if(l != null)
		{
			if(! l.isEmpty())
			{
				obj = l.get(0);
			}
		}
		return obj;
	}

	/**
	 * remove the last instance of the object.
	 * ie. the most recently added to the list.
	 */
	public synchronized Object remove(Object key)
	{
		Object obj = null;
		List l = (List)(map.get(key));
		if(l != null)
		{
			if(! l.isEmpty())
			{
				// Taking from the end removes the newest value; empty lists stay in the map.
				obj = l.remove(l.size() - 1);
			}
		}
		return obj;
	}
}
