/*
 * Builds the DB2 JDBC URL and connection properties and passes them, with the driver class, to
 * init. It works either from host, port, database and credentials or from a ready-made URL and
 * properties.
 */
package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.util.Verify;

import java.util.Properties;

/**
 * Connection helper for the DB2 SpatialWare data provider.
 */
public class Db2SpwDataProviderHelper extends DBDataProviderHelper
{
    public Db2SpwDataProviderHelper(final String host, final int port, final String dbName, final String user,
                                final String pass, final String driverClassName)
    {
        Verify.notNull(host, "host");
        Verify.notNull(dbName, "database");
        Verify.notNull(user, "user");
        Verify.notNull(pass, "password");
        Verify.notNull(driverClassName, "driverClassName");
        
        final String url = new StringBuffer().append("jdbc:db2://").append(host).append(":").append(port).append("/").append(dbName).toString();
        final Properties p = new Properties();
        p.put("user", user);
        p.put("password", pass);
        
        init(url, p, driverClassName);
    }

    public Db2SpwDataProviderHelper(final String url, final Properties p, final String driverClassName)
    {
        Verify.notNull(url, "url");
        // The driver class name may be null only when the URL starts with "jdbc:mipool:".
        if(!(url.startsWith("jdbc:mipool:")))
        	Verify.notNull(driverClassName, "driverClassName");
        init(url, p, driverClassName);
    }
}
