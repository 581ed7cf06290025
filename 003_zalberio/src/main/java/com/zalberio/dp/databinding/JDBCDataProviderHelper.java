package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;
import java.util.Properties;

/**
 * Holds the JDBC URL, connection properties and driver class name
 * used to create a JDBC data provider.
 */
public class JDBCDataProviderHelper implements DataProviderHelper, Serializable
{
    private String            m_url;
    private Properties        m_connProps;
    private String            m_driverClass;
    
    /**
     * Use this constructor when you wish to connect to a database using a
     * simple user name/password combination. The driverClass can be null
     * when connecting to a pooled connection as indicated by the url
     * starting with jdbc:mipool:
     */
    public JDBCDataProviderHelper(String jdbcUrl, String user, String password, String driverClass)
    {
        Properties props = new Properties();
        // Properties rejects null values, so a null user or password throws NullPointerException
        // here rather than the IllegalArgumentException from init.
        props.put("user", user);
        props.put("password", password);
        init(jdbcUrl, props, driverClass);
    }
    
    /**
     * Use this constructor when you wish to connect to a database using a
     * connection with a complex set of parameters (other than user/password).
     * 
     * @param jdbcUrl The JDBC URL for the database
     * 
     * @param properties Properties to set on the jdbc connection object to be created  
     * 
     * @param driverClass The driver class name to use to make the connection. The
     * driverClass can be null when connecting to a pooled
     * connection as indicated by the url starting with jdbc:mipool:
     * 
     * @throws IllegalArgumentException if jdbcUrl is null, or driverClass is null
     * for a url that does not start with jdbc:mipool:
     */
    public JDBCDataProviderHelper(String jdbcUrl, Properties properties, String driverClass) 
    	throws IllegalArgumentException
    {
        init(jdbcUrl, properties, driverClass);
    }
    
    protected void init(String jdbcUrl, Properties properties, String driverClass)
    	throws IllegalArgumentException
    {
        // The null check on jdbcUrl must come first so startsWith is never called on null. A null
        // driverClass is accepted only for URLs with the jdbc:mipool: prefix.
        if (jdbcUrl == null || (driverClass == null && !jdbcUrl.startsWith("jdbc:mipool:")))
            throw new IllegalArgumentException("Required constructor argument cannot be null.");
        m_url = jdbcUrl;
        // The Properties object is kept as passed, with no copy and no null check.
        // getConnectionProperties returns this same instance.
        m_connProps = properties;
        m_driverClass = driverClass;
    }

    public String getURL ()
    {
    	return m_url;
    }
    
    public String getDriverClass()
    {
    	return m_driverClass;
    }
    
    public Properties getConnectionProperties()
    {
        return m_connProps;
    }
}
