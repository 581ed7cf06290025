package com.zalberio.concurrent;

/**
 * Thrown when a lock could not be had within the time given.
 */
public class TimeoutException extends InterruptedException
{
	/** The time waited, in milliseconds. */
	public final long duration;

	/**
	 * An InterruptedException, so callers that catch interruption also catch timeouts.
	 */
	public TimeoutException(long duration, String message)
	{
		super(message);
		this.duration = duration;
	}
}
