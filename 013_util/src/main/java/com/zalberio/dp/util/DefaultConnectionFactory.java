package com.zalberio.dp.util;

import java.io.File;

/**
 * The connections file the connection pools start from: the file named by the system
 * property "com.zalberio.connections" when it is set, else miconnections.properties on the
 * class path.
 */
public class DefaultConnectionFactory extends ConnectionsFile
{
	/** The system property naming the connections file. */
	private static final String FILE_PROPERTY = "com.zalberio.connections";

	public DefaultConnectionFactory()
	{
		// An unset property passes null, so the file is read from the class path instead.
		super(System.getProperty(FILE_PROPERTY) == null ? null : new File(System.getProperty(FILE_PROPERTY)));
	}
}
