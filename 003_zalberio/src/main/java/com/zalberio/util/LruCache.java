package com.zalberio.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This as implementation of a Least Recently Used (LRU) cache. 
 * When the cache is full, roughly the least recently used tenth
 * of the entries is evicted before a new entry is added.
 *
 */
public class LruCache
{

	protected Hashtable table;
	protected int maxSize;
	protected boolean oldestStale = true;
	protected long oldestTime;
	protected int oldestIndex;

	public LruCache(int maxSize)
	{
		this.maxSize = maxSize;
		// Sized so maxSize entries fit under the default 0.75 load factor without rehashing.
		table = new Hashtable(4 * maxSize / 3 + 4);
	}

	/**
	 *
	 * @return The object referenced by the key, or null if there is no such object.
	 */
	public Object get(Object id)
	{
		TimestampedObject entry = (TimestampedObject)table.get(id);
		if(entry == null)
		{
			return null;
		}
		else
		{
			// update the time
			entry.setTime(System.currentTimeMillis());
			return entry.getObject();
		}
	}

	public synchronized void put(Object key, Object value)
	{
		// Evicts only when exactly full, so the table never goes above maxSize entries via put.
		evict();
		table.put(key, new TimestampedObject(value));
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public int getSize()
	{
		return table.size();
	}

	/**
	 *
	 * removes everything from the cache
	 */
	public void clear()
	{
		table.clear();
	}

	/**
	 * Removes 1 + maxSize/10 entries with the oldest times, e.g. 11 of 100.
	 */
	protected synchronized void evict()
	{
		if (this.table.size() != this.maxSize)
		{
			return;
		}
		// Forces findEvictionSlot to rescan for the newest kept time on its first call.
		this.oldestStale = true;
		int evictions = 1 + this.maxSize / 10;
		Object[] keysToRemove = new Object[evictions];
		long[] times = new long[evictions];

		int i = 0;
		// The first slots are filled with the first keys seen; later keys replace the newest of
		// those whenever they are older.
		for (Enumeration enumx = this.table.keys(); enumx.hasMoreElements(); i++)
		{
			Object key = enumx.nextElement();
			long time = ((TimestampedObject)this.table.get(key)).getTime();

			if (i < evictions)
			{
				times[i] = time;
				keysToRemove[i] = key;
			}
			else
			{
				int slot = findEvictionSlot(time, times, evictions);
				if (slot != -1)
				{
					keysToRemove[slot] = key;
				}
			}
		}
		i = 0;
		while (i < keysToRemove.length)
		{
			this.table.remove(keysToRemove[i]);
			i++;
		}
	}


	/**
	 * Returns the index of the slot evicted from keysToRemove or -1 if none
	 */
	protected int findEvictionSlot(long time, long[] timesToRemove, int slots)
	{
		int result;
		int index;
		if (this.oldestStale == true)
		{
			this.oldestTime = timesToRemove[0];
			this.oldestIndex = 0;
			index = 1;
			while (index < slots)
			{
				if (timesToRemove[index] > this.oldestTime)
				{
					this.oldestTime = timesToRemove[index];
					this.oldestIndex = index;
				}
				index++;
			}
		}
		// Only a strictly older time takes a slot; ties keep the earlier key.
		this.oldestStale = time < this.oldestTime;
		if (this.oldestStale == true)
		{
			result = this.oldestIndex;
			timesToRemove[result] = time;
		}
		else
		{
			result = -1;
		}
		return result;
	}
}
