package com.zalberio.spatialj.jdbc.mi;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs of the form "jdbc:spatialj:" followed by the URL of the database's own
 * driver, e.g. "jdbc:spatialj:jdbc:oracle:thin:@host:1521:sid". The connection is opened through
 * the DriverManager with the inner URL, so the database's driver must be loaded as well.
 * Loading this class registers the driver; META-INF/services/java.sql.Driver names it, so the
 * DriverManager loads it.
 */
public class SpatialDriver implements Driver
{
  public static final String URL_PREFIX = "jdbc:spatialj:";

  /**
   * Registration happens when the class is loaded. A failure turns into a RuntimeException, which
   * makes the class initialization fail.
   */
  static
  {
    try
    {
      DriverManager.registerDriver(new SpatialDriver());
    }
    catch (SQLException e)
    {
      throw new RuntimeException("Cannot register " + SpatialDriver.class.getName() + ": " + e.getMessage());
    }
  }

  public SpatialDriver()
  {
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    // JDBC: a driver returns null for a URL it does not handle
    if (!acceptsURL(url))
    {
      return null;
    }
    // The prefix is stripped, so "jdbc:spatialj:jdbc:oracle:thin:@host:1521:sid" opens
    // "jdbc:oracle:thin:@host:1521:sid". The DriverManager then picks the driver for that inner
    // URL. Null info becomes an empty set.
    return DriverManager.getConnection(url.substring(URL_PREFIX.length()), info == null ? new Properties() : info);
  }

  public boolean acceptsURL(String url) throws SQLException
  {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    // The database's own driver describes the properties of the inner URL.
    Driver inner = DriverManager.getDriver(url.substring(URL_PREFIX.length()));
    return inner.getPropertyInfo(url.substring(URL_PREFIX.length()), info);
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
