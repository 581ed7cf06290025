package com.zalberio.dp.conn;

import com.zalberio.dp.jdbc.DBConnection;
import com.zalberio.dp.util.ConnectionPools;
import com.zalberio.dp.util.MIConnectionPoolManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out JDBC connections to the data providers and takes them back.
 * A URL of the form "jdbc:mipool:NAME" takes a connection from the named pool of the
 * connection pool manager (the one set through MapJ.setConnectionPoolManager, else the shared
 * one of ConnectionPools), and putConnection returns it to that pool; any other URL opens
 * a connection through the DriverManager, and putConnection closes it.
 */
public final class ConnectionFactory
{
  private static final String MIPOOL_URL = "jdbc:mipool:";

  /** the pool each pooled connection was taken from, so it goes back to the same one */
  private static final Map pooledConnections = new IdentityHashMap();

  /** the manager set through MapJ.setConnectionPoolManager, or null */
  private static MIConnectionPoolManager poolManager = null;

  private ConnectionFactory()
  {
  }

  /**
   * Sets the connection pool manager whose pools "jdbc:mipool:" URLs name.
   */
  public static void setConnectionPoolManager(MIConnectionPoolManager manager)
  {
    poolManager = manager;
  }

  /**
   * Gets a connection for a URL and connection properties.
   * @param url JDBC URL, or "jdbc:mipool:" followed by a pool name
   * @param properties connection properties (user, password, ...), may be null
   * @return an open connection
   */
  public static Connection getConnection(String url, Properties properties) throws Exception
  {
    if (url == null)
    {
      throw new SQLException("No database URL given");
    }
    if (url.startsWith(MIPOOL_URL))
    {
      String poolName = url.substring(MIPOOL_URL.length());
      // The manager is picked on every call, so a manager set later applies to later calls only.
      MIConnectionPoolManager manager = poolManager != null ? poolManager : ConnectionPools.createConnectionPoolManager();
      DBConnection pool = manager.getDBConnection(poolName);
      if (pool == null)
      {
        throw new SQLException("No connection pool named: " + poolName);
      }
      Connection con = pool.getPhysicalConnection();
      // The static map is shared by all threads and IdentityHashMap is not synchronized, so every
      // access locks it.
      synchronized (pooledConnections)
      {
        pooledConnections.put(con, pool);
      }
      return con;
    }
    // Null properties become an empty set.
    return DriverManager.getConnection(url, properties == null ? new Properties() : properties);
  }

  /**
   * Gives a connection back: a pooled connection returns to its pool, any other is closed.
   * A null connection is ignored.
   */
  public static void putConnection(Connection con) throws Exception
  {
    if (con == null)
    {
      return;
    }
    DBConnection pool;
    synchronized (pooledConnections)
    {
      // Removing the entry means a pooled connection goes back to its pool once; a later put of
      // the same object finds no pool and is closed like an unpooled one.
      pool = (DBConnection) pooledConnections.remove(con);
    }
    if (pool != null)
    {
      pool.addPhysicalConnectionToPool(con);
    }
    else if (!con.isClosed())
    {
      con.close();
    }
  }
}
