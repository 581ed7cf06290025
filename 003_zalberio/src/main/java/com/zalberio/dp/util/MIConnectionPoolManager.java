package com.zalberio.dp.util;

import com.zalberio.dp.jdbc.DBConnection;
import com.zalberio.dp.jdbc.DBConnectionJanitor;
import com.zalberio.util.KeyedTable;

import java.io.IOException;
import java.util.Properties;

import javax.swing.DefaultListModel;

/**
 * A JDBC connection pool manager that will read the connections from a connections
 * file at runtime and create a pool of connections for each connection also
 * providing a mechanism for clients to requests confection from the pool at runtime.
 *
 */
public class MIConnectionPoolManager
{
	private KeyedTable m_pools = new KeyedTable(11);
	private DBConnectionJanitor m_connectionJanitor = null;
	private boolean m_bJanitiorStarted = false;
	private boolean m_bPropFilePresent = false;

	private static int DEFAULT_PRESTART = 1;
	private static int DEFAULT_MAX_CONN = 1000;
	private static int DEFAULT_CLEANUP_TIME = 300;

  /**
   * Declare the defaults for wait time and startup time
   */
	private int m_defaultPreStart = DEFAULT_PRESTART;
	private int m_defaultMax = DEFAULT_MAX_CONN;
	private int m_defaultCleanupTime = DEFAULT_CLEANUP_TIME;

	private static final String SPATIAL_PROTOCOL = "jdbc:spatialj:";

	/**
	* Construct a MIConnectionPoolManager object.
	*/
	public MIConnectionPoolManager()
	{
	}

	/**
	* Construct a MIConnectionPoolManager object with the specified connections file.
	*
	* @param file The specified ConnectionsFile object.
	*/
	public MIConnectionPoolManager(ConnectionsFile file)
	{
		DefaultListModel models = new DefaultListModel();
		try
		{
			// If the connections file cannot be read, no pools are created and
			// isConnectionsFileInUse reports false.
			file.load();
			m_bPropFilePresent = true;
			int len;
			// The list model is filled with ConnectionDefinition entries, each becoming its own
			// named pool.
			file.initListModel(models);
			len = models.size();
			for (int i = 0; i < len; i++)
			{
				ConnectionDefinition d = (ConnectionDefinition)models.elementAt(i);
				poolConnections(d);
			}
		}
		catch (IOException ex)
		{
			m_bPropFilePresent = false;
		}
	}

	/**
	* Return whether a connections file is present or not.
	*
	* @return whether a connections file is present or not.
	*/
	public boolean isConnectionsFileInUse()
	{
		return m_bPropFilePresent;
	}

	/**
	* Dispose of the MIConnectionPoolManager object.
	*/
	public void dispose()
	{
		if (m_connectionJanitor != null)
		{
			m_connectionJanitor.dispose();
			m_connectionJanitor = null;
		}
	}

	/**
	* Start the connection pool Janitor thread.
	*/
	private void startJanitor()
	{
		m_connectionJanitor = new DBConnectionJanitor(m_pools);
		Thread thread = new Thread(m_connectionJanitor);
		// As a daemon thread it does not keep the JVM running after the application exits.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	* Create the connection pool from a ConnectionDefinition object.
	*
	* @param d The specified ConnectionDefinition object.
	*/
	private void poolConnections(ConnectionDefinition d)
	{
		poolConnections(
			d.getName(),
			d.getDriver(),
			d.getURL(),
			d.isXY(),
			d.getConnectionProperties(),
			d.getPrestartCount(),
			d.getMaximumConnections(),
			d.getTimeoutPeriod());
	}

	/**
	* Create a connection pool with the specified size.
	*
	*@param name The connection name
	*@param driver The driver class
	*@param url The driver URL
	*@param isXY Whether it is xy data
	*@param props The connection properties
	*@param prestart the number of prestarted connections in the pool
	*@param maxconn the maximum number of connections in the pool
	*@param abandonperiod the period a connection may be blocked before it is abandoned
	*/
	public void poolConnections(
		String name,
		String driver,
		String url,
		boolean isXY,
		Properties props,
		int prestart,
		int maxconn,
		int abandonperiod)
	{
		String newURL = url;
		// Spatial URLs get the spatialj protocol prefix; XY connections keep their URL unchanged.
		if (!isXY)
			newURL = SPATIAL_PROTOCOL + url;
		DBConnection dcp =
			new DBConnection(driver, newURL, props, prestart, maxconn, abandonperiod);
		// The cleanup thread starts only once, on the first pool, and watches the shared pool
		// table.
		if (!m_bJanitiorStarted)
		{
			// Start the Janitor Thread to cleanup connections
			m_bJanitiorStarted = true;
			startJanitor();
		}
		// Reusing a name replaces the earlier pool in the table.
		m_pools.put(name, dcp);
	}

	/**
	* Create a connection pool with the default connection size.
	*
	* @param name The connection name.
	* @param driver The driver class.
	* @param url The driver URL.
	* @param isXY Whether it is xy data.
	* @param username The connection username.
	* @param password The connection password.
	* @param prestart the number of pre-started connections in the pool.
	* @param maxconn the maximum number of connections in the pool.
	* @param abandonperiod the period a connection may be blocked before it is abandoned.
	*/
	public void poolConnections(
		String name,
		String driver,
		String url,
		boolean isXY,
		String username,
		String password,
		int prestart,
		int maxconn,
		int abandonperiod)
	{
		Properties props = new Properties();
		// Properties.setProperty rejects a null user name or password with an exception.
		props.setProperty("user", username);
		props.setProperty("password", password);
		poolConnections(name,
						driver,
						url,
						isXY,
						props,
						prestart,
						maxconn,
						abandonperiod);
	}

	/**
	* Retrieve the specified DBConnection object.
	*
	* @param name The specified connection name.
	*/
	public DBConnection getDBConnection(String name)
	{
		// Returns null when no pool has that name.
		return (DBConnection) m_pools.get(name);
	}

	/**
	* Return the default pre-start size.
	* @return the default pre-start size.
	*/
	private int getPreStartSize()
	{
		return m_defaultPreStart;
	}

	/**
	* Set the default pre-start size.
	* @param preStartSize the default pre-start size.
	*/
	private void setPreStartSize(int preStartSize)
	{
		m_defaultPreStart = preStartSize;
	}

	/**
	* Return the default max conection size.
	* @return the default max conection size.
	*/
	private int getMaxConnSize()
	{
		return m_defaultMax;
	}

	/**
	* Set the default max connection size.
	* @param maxSize the default max connection size.
	*/
	private void setMaxConnSize(int maxSize)
	{
		m_defaultMax = maxSize;
	}

	/**
	* Return the default max time in the pool.
	* @return the default max time in the pool.
	*/
	private int getCleanupTime()
	{
		return m_defaultCleanupTime;
	}

	/**
	* Set the cleanup time for a connection in the pool.
	* @param cleanUpTime Set the cleanup time for a connection in the pool.
	*/
	private void setCleanupTime(int cleanUpTime)
	{
		m_defaultCleanupTime = cleanUpTime;
	}
}
