package com.zalberio.dp.jdbc;

import com.zalberio.dp.util.DataProviderHelperImpl;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Properties;

/**
 * Provides help to JDBCDataProvider implementations and extensions.  Methods
 * implemented here should be shared by JDBCDataProviderImpl and any
 * implementation-specific subclasses.
 */
public abstract class DBDataProviderHelper extends DataProviderHelperImpl implements Serializable
{
  protected ParamList params;

  /**
   * URL prefix for pooled JDBC connections.
   */
  public static final String MIPOOL_URL = "jdbc:mipool:";
  
  protected static final String SPATIALJ_URL_PREFIX = "jdbc:spatialj:";

  public DBDataProviderHelper()
  {
    params = new ParamList();
  }

  /**
  * Constructor
  */
  public DBDataProviderHelper(String url, Properties connectProperties, String driverClass)
  {
    // A null URL is always rejected; the driver class may be null only for a pooled "jdbc:mipool:"
    // URL.
    if (url == null || (!url.startsWith(MIPOOL_URL) && (driverClass == null)))
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    params = new ParamList();
    // init runs from this constructor, so a subclass override executes before that
    // subclass's own field initializers.
    init(url, connectProperties, driverClass);
  }

  /**
   * Returns the driver class for this data provider.
   */
  public String getDriverClass()
  {
    ParamList p = params.getParamList("init", null);
    return p == null ? null : p.getString("driverclass", null);
  }

  /**
  * Returns the JDBC URL for this data provider.
  */
  public String getUrl()
  {
    ParamList p = params.getParamList("init", null);
    return p == null ? null : p.getString("url", null);
  }

  /**
  * Returns the JDBC connection properties used to create a connection.
  */
  public Properties getConnectionProperties()
  {
    // If "init" or "connectparams" is absent, an empty Properties is returned rather than null.
    ParamList p = params.getParamList("init", new ParamList());
    ParamList p2 = p.getParamList("connectparams", new ParamList());
    return p2.toProperties();
  }

  /**
   * Stores the URL, connection properties and driver class; helpers with a default driver
   * override this.
   */
  protected void init(String url, Properties connectProperties, String driverClass)
  {
    storeInitParams(url, connectProperties, driverClass, null);
  }
  
  /** Stores the params passed in 
   * 
   * @param url
   * @param connectProperties
   * @param driverClass
   * @param defaultDriverClass driver class that is not stored when it equals driverClass
   * @post params has "init" ParamList with "url" and, where given, "driverclass" and "connectparams" set.
   */
  protected void storeInitParams(String url, Properties connectProperties, String driverClass, String defaultDriverClass)
  {
    ParamList p = new ParamList();
    // A driver class equal to the default is not stored, so getDriverClass returns null for it as
    // well as for a missing one.
    if (driverClass != null && !driverClass.equals(defaultDriverClass))
    {
      p.put("driverclass", driverClass);
    }
    p.put("url", url);
    ParamList p2 = null;
    if (connectProperties != null)
    {
      p2 = new ParamList(connectProperties);
    }
    if (p2 != null)
    {
      p.put("connectparams", p2);
    }
    // Replaces any earlier "init" entry as a whole, so old connect params do not survive a second
    // call.
    params.put("init", p);
  }

  public ParamList getParamList()
  {
    return params;
  }

  public void setParamList(ParamList params)
  {
    this.params = params;
  }

  public String getDatabaseUrlString()
  {
    return params.getParamList("init", new ParamList()).getString("url", null);
  }
}
