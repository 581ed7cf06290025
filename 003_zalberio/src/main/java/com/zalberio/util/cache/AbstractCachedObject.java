package com.zalberio.util.cache;

/**
 * An object kept in a Cache, which can tell whether it is stale, that is, whether its
 * source has changed since it was made.
 */
public abstract class AbstractCachedObject
{
	private final Object m_object;

	protected AbstractCachedObject(Object object)
	{
		// The object is fixed for the life of this entry; isStale only reports on it.
		m_object = object;
	}

	/**
	 * @return the cached object.
	 */
	public Object getObject()
	{
		return m_object;
	}

	/**
	 * @return true if the cached object no longer matches its source.
	 */
	public abstract boolean isStale();
}
