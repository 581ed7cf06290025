package com.zalberio.dp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.DefaultListModel;

/**
 * The named connections file (miconnections.properties): for i = 1, 2, ... until a name is
 * missing, "Connection<i>_Name", "_Driver", "_URL", "_User", "_Password", and for the pool
 * "_XY" (true or false, false by default), "_Prestart" (1), "_MaxConnections" (1000) and
 * "_Timeout" (300 seconds).
 */
public class ConnectionsFile
{
	/** The name of the connections file. */
	private static final String FILE_NAME = "miconnections.properties";

	private final File m_file;
	private Properties m_properties;

	/**
	 * @param file the connections file, or null to read FILE_NAME from the class path
	 */
	public ConnectionsFile(File file)
	{
		m_file = file;
	}

	/**
	 * Reads the file.
	 * @throws IOException when it is missing or cannot be read
	 */
	public void load() throws IOException
	{
		InputStream in;
		if (m_file != null)
		{
			in = new FileInputStream(m_file);
		}
		else
		{
			in = ConnectionsFile.class.getResourceAsStream("/" + FILE_NAME);
			// getResourceAsStream gives null, not an exception, for a missing resource; both
			// missing cases end in IOException.
			if (in == null)
			{
				throw new IOException(FILE_NAME + " not found on the class path");
			}
		}
		try
		{
			Properties props = new Properties();
			props.load(in);
			// Set only after a full read, so a failed load keeps the properties of the last one.
			m_properties = props;
		}
		finally
		{
			// The stream is closed even when the read fails.
			in.close();
		}
	}

	/**
	 * Adds a ConnectionDefinition for each connection of the loaded file to the model.
	 */
	public void initListModel(DefaultListModel model)
	{
		// Before a successful load nothing is added.
		if (m_properties == null)
		{
			return;
		}
		// Numbering stops at the first missing name: with Connection1, Connection2 and
		// Connection4, only the first two are listed.
		for (int i = 1; true; i++)
		{
			String prefix = "Connection" + i;
			String name = m_properties.getProperty(prefix + "_Name");
			if (name == null)
			{
				break;
			}
			// A missing driver, URL, user or password becomes an empty string, not null. Numbers
			// are trimmed; one that does not parse throws NumberFormatException, leaving the
			// connections before it in the model.
			model.addElement(new ConnectionDefinition(name,
					m_properties.getProperty(prefix + "_Driver", ""),
					m_properties.getProperty(prefix + "_URL", ""),
					m_properties.getProperty(prefix + "_User", ""),
					m_properties.getProperty(prefix + "_Password", ""),
					Boolean.valueOf(m_properties.getProperty(prefix + "_XY", "false").trim()).booleanValue(),
					Integer.parseInt(m_properties.getProperty(prefix + "_Prestart", "1").trim()),
					Integer.parseInt(m_properties.getProperty(prefix + "_MaxConnections", "1000").trim()),
					Integer.parseInt(m_properties.getProperty(prefix + "_Timeout", "300").trim())));
		}
	}
}
