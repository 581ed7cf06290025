/*
 * Checked exception for NITF read failures that keeps an optional cause of its own; each
 * printStackTrace override prints that cause's trace after its own.
 */
package com.zalberio.dp.nitf;

import java.io.PrintStream;
import java.io.PrintWriter;

/*
 * Exception thrown when NITF file problems ecncountered.  
 */
public class NitfFormatException extends Exception
{
	/**
	 * Held here rather than passed to the superclass, so getRootCause(), not getCause(), returns
	 * it.
	 */
	private final Throwable cause;
	
	public NitfFormatException()
	{
		this.cause = null;
	}

	public NitfFormatException(String err)
	{
		super(err);
		this.cause = null;
	}
	
	public NitfFormatException(String err, Throwable cause)
	{
		// Folds the cause's message into this message, e.g. "bad header" with cause message "EOF"
		// gives "bad header: EOF"; a null cause throws NullPointerException.
		super(err + ": " + cause.getLocalizedMessage());
		this.cause = cause;
	}
	
	public Throwable getRootCause()
	{
		return this.cause;
	}
	
	public void printStackTrace()
	{
		super.printStackTrace();
		if (this.cause != null)
		{
			System.err.println("With Root Cause:");
			this.cause.printStackTrace();
		}
	}
	
	public void printStackTrace(PrintStream ps)
	{
		super.printStackTrace(ps);
		if (this.cause != null)
		{
			ps.println("With Root Cause:");
			this.cause.printStackTrace(ps);
		}
	}

	public void printStackTrace(PrintWriter pw)
	{
		super.printStackTrace(pw);
		if (this.cause != null)
		{
			pw.println("With Root Cause:");
			this.cause.printStackTrace(pw);
		}
	}

}
