package com.zalberio.dp.jdbc.orasw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Properties;

/**
 * Connection helper whose URLs always carry the "jdbc:spatialj:" prefix unless they are pooled
 * "jdbc:mipool:" URLs.
 */
public class OraSpwDataProviderHelper extends DBDataProviderHelper 
   implements Serializable
{

  public static final String DEFAULT_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

  public OraSpwDataProviderHelper(String dsn, String user, String password)
  {
    // The optional URL parts are all null, so the URL is only the prefix plus the DSN.
    this(dsn, user, password, null, null, null, null);
  }

  /**
   * The dsn, user and password values are mandatory and must not be null, all other parameters can be null.
   * dsn the ODBC data source name to use
   * user name of the user to connect as.
   * password password for the user to connect as.
   * host, uuid, upwd and osid are appended to the URL as HOST, UUID, UPWD and OSID when not null.
   */
  public OraSpwDataProviderHelper(String dsn, String user, String password, String host, String uuid, String upwd, String osid)
  {
    // Checked before building Properties, because Properties rejects null values with a
    // NullPointerException.
    if (dsn == null || user == null || password == null)
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    // Example: dsn "maps" with host "h1" and the rest null gives
    // "jdbc:spatialj:jdbc:odbc:maps;HOST=h1".
    String url = buildUrl(dsn, host, uuid, upwd, osid);
    Properties props = new Properties();
    props.put("user", user);
    props.put("password", password);
    init(url, props, DEFAULT_DRIVER);
  }
  
  /**
   * if the JDBC connectionPooling is used the url should start with "jdbc:mipool:"
   * if the JDBC connectionPooling is not used the driverClass parameter must not be null
   * and the url must not start with "jdbc:mipool:"
   * Other urls that do not start with "jdbc:spatialj:" get that prefix.
   */
  public OraSpwDataProviderHelper(String url, Properties properties, String driverClass) throws IllegalArgumentException
  {
    if (url == null || (!url.startsWith("jdbc:mipool:") && driverClass == null ))
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    String fullUrl = url;
    // Example: "jdbc:odbc:maps" becomes "jdbc:spatialj:jdbc:odbc:maps", while URLs that already
    // carry either prefix pass unchanged.
    if (!url.startsWith("jdbc:mipool:") && !url.startsWith("jdbc:spatialj:"))
    {
      fullUrl = "jdbc:spatialj:" + url;
    }
    init(fullUrl, properties, driverClass);
  }
  
  

  /**
   * Sets up the various parameters
   */
  protected void init(String url, Properties props, String driverClass) 
  {
    // Passes this class's JDBC-ODBC driver as the fourth argument, whereas the XY helper passes
    // null there.
    storeInitParams(url, props, driverClass, DEFAULT_DRIVER);
  }
  
  private String buildUrl(String dsn, String host, String uuid, String upwd, String osid)
  {
    // Values are appended unchanged, always in the order HOST, UUID, UPWD, OSID.
    String url = "jdbc:spatialj:jdbc:odbc:" + dsn;
    if (host != null)
    {
      url = url + ";HOST=" + host;
    }
    if (uuid != null)
    {
      url = url + ";UUID=" + uuid;
    }
    if (upwd != null)
    {
      url = url + ";UPWD=" + upwd;
    }
    if (osid != null)
    {
      url = url + ";OSID=" + osid;
    }
    return url;    
  }


  public OraSpwDataProviderHelper()
  {
    
  }

  public ParamList getParamList()
  {
    return params;
  }
}
