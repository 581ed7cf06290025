package com.zalberio.util;

/**
 * Argument checks: each throws an IllegalArgumentException naming the argument
 * when the check fails.
 */
public final class Verify
{
	private Verify()
	{
	}

	/**
	 * @param value the argument
	 * @param name the argument's name, for the message
	 */
	public static void notNull(Object value, String name)
	{
		if (value == null)
			throw new IllegalArgumentException(name + " must not be null");
	}

	/**
	 * @param value the argument
	 * @param limit the value it must be greater than
	 * @param name the argument's name, for the message
	 */
	public static void greaterThan(long value, long limit, String name)
	{
		// The check is strict: a value equal to the limit fails, so greaterThan(0, 0, "size")
		// throws "size must be greater than 0 (was 0)".
		if (value <= limit)
			throw new IllegalArgumentException(name + " must be greater than " + limit + " (was " + value + ")");
	}
}
