package com.zalberio.util;

/**
 * a class used to package other objects
 * with a time so that they can be expired or
 * cleaned up at a certain time.
 */
public class TimestampedObject
{
	Object object;
	long time;

	/**
	 * Stamps the object with the current time in milliseconds.
	 */
	public TimestampedObject(Object object)
	{
		this.object = object;
		this.time = System.currentTimeMillis();
	}

	public TimestampedObject(Object object, long time)
	{
		this.object = object;
		this.time = time;
	}

	public Object getObject()
	{
		return this.object;
	}

	public long getTime()
	{
		return this.time;
	}

	/**
	 * LruCache calls this on each hit to mark the entry as recently used.
	 */
	public void setTime(long time)
	{
		this.time = time;
	}
}
