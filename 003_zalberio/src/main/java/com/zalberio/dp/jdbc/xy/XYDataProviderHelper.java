package com.zalberio.dp.jdbc.xy;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Properties;

public class XYDataProviderHelper extends DBDataProviderHelper
  implements Serializable
{
  /**
   * @param driverClass full name of the JDBC driver class to be used
   * @param url URL of the dabase for the JDBC driver to use to acces the database
   * @param user user name to be set in the Properties object
   * @param password password for the user name above to be set in the Properties object
   */
  public XYDataProviderHelper(String driverClass, String url, String user, String password)
  {
    // Unlike the three-argument constructor there is no null check here. A null user or password
    // makes Properties.put throw a NullPointerException.
    Properties props = new Properties();
    props.put("user", user);
    props.put("password", password);
    init(url, props, driverClass);
  }

  /**
   * if the JDBC connectionPooling is used the url should start with "jdbc:mipool:"
   * if the JDBC connectionPooling is not used the driverClass parameter must not be null
   * and the url must not start with "jdbc:mipool:"
   */
  public XYDataProviderHelper(String url, Properties properties, String driverClass) throws IllegalArgumentException
  {
    // Pooled "jdbc:mipool:" URLs may omit driverClass; any other URL needs one. Unlike the Oracle
    // helper, no prefix is added.
    if (url == null || (!url.startsWith("jdbc:mipool:") && driverClass == null ))
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    init(url, properties, driverClass);
  }

  /**
   * Sets up the various parameters
   */
  protected void init(String url, Properties props, String driverClass)
  {
    // No default driver is supplied, so driverClass is the only driver source for non-pooled URLs.
    storeInitParams(url, props, driverClass, null);
  }


  public XYDataProviderHelper()
  {
  }

  public ParamList getParamList()
  {
    return params;
  }
  

}
