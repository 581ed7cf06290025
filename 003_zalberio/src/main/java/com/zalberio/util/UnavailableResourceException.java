package com.zalberio.util;

/**
 * Thrown when a resource named by the program, such as a rendition URL, cannot be had.
 */
public class UnavailableResourceException extends RuntimeException
{
	/**
	 * The exception is unchecked, so callers need not declare it.
	 */
	public UnavailableResourceException(String message)
	{
		super(message);
	}
}
