package com.zalberio.dp.jdbc.iussw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;

import java.io.Serializable;
import java.util.Properties;

/**
 * DataProviderHelper implementation for an informix implementation of Spatial Warehouse.
 * <p/>
 */
public class IusSpwDataProviderHelper extends DBDataProviderHelper implements Serializable {
    /** default Driver Class Name */
    public static final String DEFAULT_DRIVER ="com.informix.jdbc.IfxDriver";

    /**
     * Contructor to create a IusSpwDataProviderHelper.
     * @param serverName - IDS servername
     * @param databaseName - database name
     * @param hostname - database hostname
     * @param port - port number
     * @param user - username used for getting a connection to the database
     * @param password - password used for getting a cinnection to the database
     * @param driverType - the driver type, not used when building the URL
     */
    public IusSpwDataProviderHelper(String hostname, int port, String serverName, String databaseName,
                                    String user, String password, DriverType driverType) {
        // With host "ifxhost", port 1526, database "geo" and server "ol_srv" the full URL is
        // "jdbc:spatialj:jdbc:informix-sqli:ifxhost:1526/geo:INFORMIXSERVER=ol_srv".
        String dbURL = "jdbc:spatialj:jdbc:informix-sqli:" + hostname + ":" + port;
        dbURL += "/" + databaseName + ":INFORMIXSERVER=" + serverName;
        Properties props = new Properties();
        // Properties rejects null values, so a null user or password throws NullPointerException.
        props.put("user", user);
        props.put("password", password);
        // driverType is ignored; the URL format and driver class are the same for every type.
        init(dbURL, props, DEFAULT_DRIVER);
    }

    /** Constructor to create an Ius SW DataProviderHelper.
     * @param dbUrl - jdbc URL to connect to existing database, or mipool: prefix and pool name
     * @param props - a property list containing at least a user and a password for the database
     * @param driverClassName - Class of the Driver to use, may be null if the dbUrl has the mipool: prefix.
     */
    public IusSpwDataProviderHelper(String dbUrl, Properties props, String driverClassName) {
        // A pool URL may omit the driver class; any other URL needs one, and a null URL is
        // rejected.
        if (dbUrl != null && (dbUrl.startsWith("jdbc:mipool:") || driverClassName != null)) {
            String url = dbUrl;
            // The prefix is added only when missing, so passing an already built URL again does
            // not double it.
            if(!dbUrl.startsWith("jdbc:mipool:") && !dbUrl.startsWith("jdbc:spatialj:")){
                url = "jdbc:spatialj:" + dbUrl;
            }
            init(url, props, driverClassName);
        } else {
            throw new IllegalArgumentException("Required constructor argument cannot be null.");
        }
    }

    /**
     * Initializes this helper, passing DEFAULT_DRIVER as the default driver class name.
     */
    protected void init(String dbUrl, Properties props, String driverClassName){
        // DEFAULT_DRIVER is passed as the fallback driver name on every path.
        super.a(dbUrl, props, driverClassName, DEFAULT_DRIVER);
    }

    /**
     * Default constructor.
     */
    public IusSpwDataProviderHelper() {
    }


}
