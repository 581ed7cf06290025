package com.zalberio.dp.util;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A named database connection: its JDBC driver class, URL, user and password.
 */
public class ConnectionInfo implements Serializable
{
	private final String m_name;
	private final String m_driver;
	private final String m_url;
	private final String m_user;
	private final String m_password;

	public ConnectionInfo(String name, String driver, String url, String user, String password)
	{
		m_name = name;
		m_driver = driver;
		m_url = url;
		m_user = user;
		m_password = password;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDriver()
	{
		return m_driver;
	}

	public String getURL()
	{
		return m_url;
	}

	public String getUser()
	{
		return m_user;
	}

	public String getPassword()
	{
		return m_password;
	}

	/**
	 * Opens a connection: the driver class (when one is named) is loaded first.
	 */
	public Connection getConnection() throws SQLException
	{
		// With no driver name nothing is loaded, and DriverManager must already know a driver for
		// the URL.
		if (m_driver != null && m_driver.length() > 0)
		{
			try
			{
				// Loading the class lets the driver register itself with DriverManager.
				Class.forName(m_driver);
			}
			catch (ClassNotFoundException e)
			{
				// A missing class is reported as SQLException so callers handle one exception
				// type; the ClassNotFoundException is not attached.
				throw new SQLException("JDBC driver not found: " + m_driver);
			}
		}
		return DriverManager.getConnection(m_url, m_user, m_password);
	}

	/** @return the name, as lists show the connection */
	public String toString()
	{
		return m_name;
	}
}
