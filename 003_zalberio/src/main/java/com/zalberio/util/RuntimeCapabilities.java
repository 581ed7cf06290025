package com.zalberio.util;

import java.awt.GraphicsEnvironment;

/**
 * This class is an abstraction of the capabilities
 * of the current Java runtime.
 *
 * Currently this class answers "can I load classes X,Y and Z" type
 * questions to know what libraries the current runtime contains.
 */
public class RuntimeCapabilities
{
	/**
	 * Each probe catches Throwable, because a missing class can raise a linkage error as well as
	 * an exception.
	 */
	static
	{
		try
		{
			Class.forName("java.awt.Graphics2D");
			hasGraphics2D = true;
		}
		catch(Throwable t)
		{
			hasGraphics2D = false;
		}

		try
		{
			Class.forName("java.util.Timer");
			hasTimer = true;
		}
		catch(Throwable t)
		{
			hasTimer = false;
		}
		// insideApplet stays false when there is no security manager.
		try
		{
			SecurityManager securityManager = System.getSecurityManager();
			if(securityManager != null)
			{
				// see if we can open a file. if we can't then we're most likely inside the sandbox
				securityManager.checkRead("testfile");
			}
		}
		catch (Exception e)
		{
			// Any exception from the read check, such as a SecurityException, is taken to mean a
			// restricted sandbox.
			insideApplet = true;
		}
	}

	private RuntimeCapabilities()
	{
	}

	public static boolean is12Compatible()
	{
		return hasGraphics2D;
	}

	public static boolean is13Compatible()
	{
		return hasTimer;
	}
	
	public static boolean isInsideApplet()
	{
		return insideApplet;
	}

	private static boolean hasGraphics2D;
	private static boolean hasTimer;
	private static boolean insideApplet;
	
	/**
	 * Unsynchronized fast check; loadFonts checks again under the lock so the fonts are loaded
	 * once.
	 */
	public static void preloadFonts()
	{
		if (!fontsPreloaded)
		{
			loadFonts();
		}
	}

	private static boolean fontsPreloaded = false;
	
	/**
	 * Asking for the font family names can take a while on first call, so it is done once.
	 */
	private static synchronized void loadFonts()
	{
		if (!fontsPreloaded)
		{
			// querying the font family names forces the fonts to be loaded
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			
			fontsPreloaded = true;
		}
	}
}
