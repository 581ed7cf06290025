package com.zalberio.util;

/**
 * String helpers.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * Doubles each single backslash; backslashes already doubled stay as they are.
	 * For example "C:\data\\maps" gives "C:\\data\\maps".
	 */
	public static String ensureDoubleBackSlashes(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				sb.append("\\\\");
				// Skipping the second backslash of a pair keeps it from being doubled again; three
				// backslashes give four.
				if (i + 1 < s.length() && s.charAt(i + 1) == '\\')
					i++;
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
