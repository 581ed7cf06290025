package com.zalberio.concurrent;

/**
 * A pair of locks: any number of readers may hold the read lock at once, while the write
 * lock is held by one writer with no readers.
 */
public interface ReadWriteLock
{
	/**
	 * Both locks share one state, so holding either one holds back the other.
	 */
	public Sync readLock();

	public Sync writeLock();
}
