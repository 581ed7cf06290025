package com.zalberio.io;

import java.io.File;

/**
 * File name helpers for tables made of several files (name.tab, name.map, name.dat ...),
 * whose extensions may be written in upper or lower case.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Same as addExtension(base, ext, true).
	 */
	public static String addExtension(String base, String ext)
	{
		return addExtension(base, ext, true);
	}

	/**
	 * Finds the file base + ext, trying the extension as given, in lower case and in upper case.
	 * @param base the path without extension
	 * @param ext the extension, with its dot
	 * @param orDefault what to give when no such file exists: true gives base + ext, false gives null
	 * @return the path of the existing file
	 */
	public static String addExtension(String base, String ext, boolean orDefault)
	{
		String[] candidates = { base + ext, base + ext.toLowerCase(), base + ext.toUpperCase() };
		for (int i = 0; i < candidates.length; i++)
		{
			if (new File(candidates[i]).exists())
				return candidates[i];
		}
		return orDefault ? base + ext : null;
	}
}
