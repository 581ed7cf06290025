/*
 * Stand-in for com.sun.jimi.core.JimiException of Sun's Jimi image library, which no
 * package registry serves: the error the image reading and writing calls throw.
 */
package com.sun.jimi.core;

public class JimiException extends Exception
{
	public JimiException(String message)
	{
		super(message);
	}

	public JimiException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
