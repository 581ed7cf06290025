package com.zalberio.dp;

/**
 * Thrown when an operation does not apply to an attribute's type.
 */
public class UnsupportedTypeException extends RuntimeException
{
	/**
	 * Unchecked, so it can leave methods that declare no exceptions.
	 */
	public UnsupportedTypeException(String message)
	{
		super(message);
	}
}
