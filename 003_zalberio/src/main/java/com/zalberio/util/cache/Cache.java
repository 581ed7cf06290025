package com.zalberio.util.cache;

/**
 * A store of objects by key, shared by threads.
 */
public interface Cache
{
	/**
	 * @return the object stored under the key, or null.
	 */
	public Object getObject(Object key);

	/**
	 * Stores the object under the key, in place of any object stored there before.
	 */
	public void addObject(Object key, Object value);

	/**
	 * Removes the object stored under the key.
	 */
	public void removeObject(Object key);

	/**
	 * Removes all objects.
	 */
	public void clearCache();
}
