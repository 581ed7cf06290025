package com.zalberio.dp.util;

import java.util.Properties;

/**
 * A named connection with the settings of its pool.
 */
public class ConnectionDefinition extends ConnectionInfo
{
	/**
	 * The pool settings are only kept; nothing here checks that prestartCount is at most
	 * maximumConnections.
	 */
	private final boolean m_isXY;
	private final int m_prestartCount;
	private final int m_maximumConnections;
	private final int m_timeoutPeriod;

	/**
	 * @param isXY true for a table of x and y columns, false for a spatial database
	 * @param prestartCount the connections opened when the pool starts
	 * @param maximumConnections the most connections the pool opens
	 * @param timeoutPeriod the seconds after which an unused connection is closed
	 */
	public ConnectionDefinition(String name, String driver, String url, String user, String password, boolean isXY,
			int prestartCount, int maximumConnections, int timeoutPeriod)
	{
		super(name, driver, url, user, password);
		m_isXY = isXY;
		m_prestartCount = prestartCount;
		m_maximumConnections = maximumConnections;
		m_timeoutPeriod = timeoutPeriod;
	}

	public boolean isXY()
	{
		return m_isXY;
	}

	/** @return "user" and "password" for the driver */
	public Properties getConnectionProperties()
	{
		// A new Properties on each call, so callers may change it without affecting this
		// definition.
		Properties props = new Properties();
		// Properties, a Hashtable, refuses null values, so a null user or password is left out
		// rather than set.
		if (getUser() != null)
		{
			props.setProperty("user", getUser());
		}
		if (getPassword() != null)
		{
			props.setProperty("password", getPassword());
		}
		return props;
	}

	public int getPrestartCount()
	{
		return m_prestartCount;
	}

	public int getMaximumConnections()
	{
		return m_maximumConnections;
	}

	public int getTimeoutPeriod()
	{
		return m_timeoutPeriod;
	}
}
