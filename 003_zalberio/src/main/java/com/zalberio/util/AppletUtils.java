package com.zalberio.util;

/**
 * Tells whether the program runs as an applet.
 */
public final class AppletUtils
{
	private AppletUtils()
	{
	}

	/**
	 * @return true if the program runs in an applet sandbox, where system properties
	 * such as user.home cannot be read.
	 */
	public static boolean isInsideApplet()
	{
		try
		{
			// The value is not used; only whether reading it is refused matters. Other exceptions
			// are not caught.
			System.getProperty("user.home");
			return false;
		}
		catch (SecurityException e)
		{
			return true;
		}
	}
}
