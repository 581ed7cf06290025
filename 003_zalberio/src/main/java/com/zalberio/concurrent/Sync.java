package com.zalberio.concurrent;

/**
 * A lock that may be released by another thread than the one that acquired it.
 */
public interface Sync
{
	/**
	 * Waits until the lock is had.
	 */
	public void acquire() throws InterruptedException;

	/**
	 * Waits at most msecs milliseconds for the lock.
	 * @return true if the lock is had, false if the time ran out.
	 */
	public boolean attempt(long msecs) throws InterruptedException;

	/**
	 * Gives the lock back.
	 */
	public void release();
}
