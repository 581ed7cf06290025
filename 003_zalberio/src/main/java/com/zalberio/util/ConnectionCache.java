package com.zalberio.util;

import java.util.Enumeration;

/**
 * The pooled database connections of a program, which a janitor thread walks through.
 * Users lock the cache itself while they walk it.
 */
public interface ConnectionCache
{
	/**
	 * @return the cached connections.
	 */
	public Enumeration elements();
}
