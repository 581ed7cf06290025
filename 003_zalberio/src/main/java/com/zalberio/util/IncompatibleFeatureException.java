package com.zalberio.util;

/**
 * Thrown when a feature does not fit the table it is written to.
 */
public class IncompatibleFeatureException extends Exception
{
	/**
	 * The exception is checked, so callers must declare or catch it.
	 */
	public IncompatibleFeatureException()
	{
		super();
	}

	public IncompatibleFeatureException(String message)
	{
		super(message);
	}
}
