package com.zalberio.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Makes the file choosers of the desktop program.
 */
public class FileChooserFactory
{
	public FileChooserFactory()
	{
	}

	/**
	 * @return a file chooser in the user's current folder.
	 */
	public JFileChooser createFileChooser()
	{
		// user.dir is the JVM's working folder.
		return new JFileChooser(System.getProperty("user.dir"));
	}

	/**
	 * @param extensions the file extensions to show, without dot, for example "tif"
	 * @param displayName the name of that file type
	 * @return a file chooser that shows folders and files with these extensions
	 */
	public JFileChooser createFileChooser(final String[] extensions, final String displayName)
	{
		JFileChooser chooser = createFileChooser();
		FileFilter filter = new FileFilter()
		{
			public boolean accept(File f)
			{
				if (f.isDirectory())
					return true;
				// Case-insensitive, so "tif" also shows ROADS.TIF; it does not match .tiff files.
				String name = f.getName().toLowerCase();
				for (int i = 0; i < extensions.length; i++)
				{
					if (name.endsWith("." + extensions[i].toLowerCase()))
						return true;
				}
				return false;
			}

			public String getDescription()
			{
				return displayName;
			}
		};
		chooser.addChoosableFileFilter(filter);
		// Adds and selects the filter; the all-files filter stays in the list.
		chooser.setFileFilter(filter);
		return chooser;
	}
}
