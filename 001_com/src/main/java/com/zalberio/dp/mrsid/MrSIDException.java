/*
 * Checked exception with a message, raised by the native MrSID reader.
 */
package com.zalberio.dp.mrsid;

public class MrSIDException extends Exception
{
    public MrSIDException(String message)
    {
	super(message);
    }
}
