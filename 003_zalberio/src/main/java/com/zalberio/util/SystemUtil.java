/*
 * Each overload returns the trimmed system property parsed as an int, long or boolean, or the
 * default when it is not set or a number fails to parse.
 */
package com.zalberio.util;

/**
 * Reads system properties with a default for a property that is not set or not valid.
 */
public final class SystemUtil
{
	private SystemUtil()
	{
	}

	public static int getSystemProperty(String name, int defaultValue)
	{
		String value = System.getProperty(name);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public static long getSystemProperty(String name, long defaultValue)
	{
		String value = System.getProperty(name);
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public static boolean getSystemProperty(String name, boolean defaultValue)
	{
		String value = System.getProperty(name);
		if (value != null)
		{
			// A set value other than "true", ignoring case, such as "1", gives false, not the
			// default.
			return Boolean.valueOf(value.trim()).booleanValue();
		}
		return defaultValue;
	}
}
