/*
 * Collects what is needed to open a JDBC connection to Oracle: a URL, logon properties and a
 * driver class name, all passed to init. The URL is either built from host, port, SID and driver
 * type, or supplied directly.
 */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.util.Verify;

import java.io.Serializable;
import java.util.Properties;

/**
 * Value object to encapsulate the properties required to create a data
 * provider to a jdbc table.
 */
public class OraSoDataProviderHelper extends DBDataProviderHelper implements Serializable
{
  private static final String DEFAULT_DRIVER = "oracle.jdbc.driver.OracleDriver";

  public OraSoDataProviderHelper(String host, int port, String sid, String user, String pwd,
                                 DriverType dt) throws IllegalArgumentException
  {
    this( host, port, sid, user, pwd, dt, DEFAULT_DRIVER);
  }

  public OraSoDataProviderHelper(String host, int port, String sid, String user, String pwd,
                                 DriverType dt, String driver) throws IllegalArgumentException
  {
    Verify.notNull( host, "host");
    Verify.notNull( sid, "sid");
    Verify.notNull( user, "user");
    Verify.notNull( pwd, "pwd");
    Verify.notNull( driver, "driverClassName");

    // User and password go into Properties under the "user" and "password" keys that the JDBC
    // driver reads.
    String dbURL = buildUrl( host, port, sid, dt);
    Properties logon = new Properties();
    logon.put( "user", user);
    logon.put( "password", pwd);
    init( dbURL, logon, driver);
  }

  public OraSoDataProviderHelper(String dbURL, Properties logon, String driver) throws IllegalArgumentException
  {
    Verify.notNull( dbURL, "url");

    // For URLs starting with jdbc:mipool: a null driver name is accepted; every other URL needs
    // one.
    if (! dbURL.startsWith("jdbc:mipool:"))
        Verify.notNull( driver, "driverClassName");

    init( dbURL, logon, driver);
  }

  public final static String buildUrl(String host, int port, String sid, DriverType dt)
  {

    StringBuffer url = new StringBuffer( 64);
    url.append("jdbc:oracle:");

    if ( dt == null) dt = DriverType.thin;
    switch ( dt.getType())
    {
      case 3:
        url.append( "oci8:@");
        break;

      // Puts host, port and SID into a full connect descriptor inside the oci8 URL instead of
      // using the host:port:sid form.
      case 2:
        // oci8 with a full connect descriptor
        url.append( "oci8:@");
        url.append( "(description=(address=(host=");
        url.append( host);
        url.append( ")(protocol=tcp)(port=");
        url.append( port);
        url.append( "))(connect_data=(sid=");
        url.append( sid);
        url.append( ")))");
        break;

      case 4:
        url.append( "kprb:");
        break;

      default:
        url.append( "thin:@");
        url.append( host);
        url.append( ':');
        url.append( port);
        url.append( ':');
        url.append( sid);
        break;
    }

    return url.toString();
  }

  public final static String getDefaultDriverName()
  {
    return DEFAULT_DRIVER;
  }


}
