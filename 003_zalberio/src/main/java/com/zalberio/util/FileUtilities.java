package com.zalberio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the program's own files: a file is looked up on the class path first and then in
 * the root directory, the folder that holds the program's jar (or classes folder).
 */
public final class FileUtilities
{
	/**
	 * The system property, named like the servlets' init-param, that holds the URL of the
	 * named resources servlet for the desktop program.
	 */
	private static final String NAMED_RESOURCES_URL_PROPERTY = "namedresourceurl";

	private FileUtilities()
	{
	}

	/**
	 * @return the folder holding the program's jar or classes folder, or null if unknown.
	 */
	public static String findRootDirectory()
	{
		try
		{
			// A missing code source or a location that is not a file URL throws and ends in null
			// below.
			URL location = FileUtilities.class.getProtectionDomain().getCodeSource().getLocation();
			File f = new File(location.toURI());
			// A jar gives its folder; a classes folder is itself the root.
			if (f.isFile())
				f = f.getParentFile();
			return (f == null) ? null : f.getAbsolutePath();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return the file of that name in the root directory (it may not exist yet),
	 * or null if the root directory is unknown.
	 */
	public static File findRootFile(String name)
	{
		String root = findRootDirectory();
		return (root == null) ? null : new File(root, name);
	}

	/**
	 * @return the named file from the class path or the root directory, or null if there is none.
	 */
	public static InputStream getFileAsStream(String name)
	{
		// The class path wins over the root directory; the name takes no leading slash.
		InputStream is = FileUtilities.class.getClassLoader().getResourceAsStream(name);
		if (is != null)
			return is;
		File f = findRootFile(name);
		if (f != null && f.isFile())
		{
			try
			{
				// The caller must close the stream.
				return new FileInputStream(f);
			}
			catch (FileNotFoundException e)
			{
			}
		}
		return null;
	}

	/**
	 * @return the URL of the named file from the class path or the root directory, or null.
	 */
	public static URL getFileAsURL(String name)
	{
		URL url = FileUtilities.class.getClassLoader().getResource(name);
		if (url != null)
			return url;
		File f = findRootFile(name);
		if (f != null && f.isFile())
		{
			try
			{
				return f.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
			}
		}
		return null;
	}

	/**
	 * Same as addExtension(base, ext, true).
	 */
	public static String addExtension(String base, String ext)
	{
		return addExtension(base, ext, true);
	}

	/**
	 * Finds the file base + ext of a table made of several files (name.tab, name.map ...), trying
	 * the extension as given, in lower case and in upper case.
	 * @param base the path without extension
	 * @param ext the extension, with its dot
	 * @param orDefault what to give when no such file exists: true gives base + ext, false gives null
	 * @return the path of the existing file
	 */
	public static String addExtension(String base, String ext, boolean orDefault)
	{
		// Only the extension's case varies, in this order: for "roads" and ".Tab", roads.Tab,
		// roads.tab, roads.TAB.
		String[] candidates = { base + ext, base + ext.toLowerCase(), base + ext.toUpperCase() };
		for (int i = 0; i < candidates.length; i++)
		{
			if (new File(candidates[i]).exists())
				return candidates[i];
		}
		// With orDefault the path comes back as asked even though no file exists.
		return orDefault ? base + ext : null;
	}

	/**
	 * @return the file name of a path without its folders and extension,
	 * for example "roads" for "/data/roads.tif".
	 */
	public static String getBaseFilenameFromPath(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole; "a.b.tif" gives "a.b".
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * @return the URL of the named resources servlet (system property "namedresourceurl"), or null.
	 */
	public static String getNamedResourcesProviderURL()
	{
		// null when the property is not set.
		return System.getProperty(NAMED_RESOURCES_URL_PROPERTY);
	}
}
