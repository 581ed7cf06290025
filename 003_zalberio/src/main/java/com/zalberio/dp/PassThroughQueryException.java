package com.zalberio.dp;

/**
 * Thrown when a search is asked of a layer made from a pass-through query that cannot run it.
 */
public class PassThroughQueryException extends Exception
{
	public PassThroughQueryException(String message)
	{
		super(message);
	}
}
