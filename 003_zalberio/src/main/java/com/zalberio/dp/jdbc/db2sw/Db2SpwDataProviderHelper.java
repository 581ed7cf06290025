package com.zalberio.dp.jdbc.db2sw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Properties;

/**
 * DataProviderHelper implementation for a db2 implementation of Spatial Warehouse.
 * <p/> 
 */
public class Db2SpwDataProviderHelper extends DBDataProviderHelper implements Serializable {
    /** Default driver class name for DB2 Spatial Warehouse */
    public static final String DEFAULT_DRIVER ="COM.ibm.db2.jdbc.net.DB2Driver";

    /**
     * Contructor to create a Db2SpwDataProviderHelper.
     * @param hostname - host name where running db2
     * @param port - port number used by db2
     * @param database - name of the database
     * @param user - user name to access database
     * @param password - password corresponding to user name
     * @param driverType - the driver type; null or thin builds a host and port URL
     */
    public Db2SpwDataProviderHelper(String hostname, int port, String database,
                                    String user, String password, DriverType driverType) {
        // Any driver type other than null or thin drops the host and port and builds a URL from
        // the database name only, for example "jdbc:spatialj:jdbc:db2:SAMPLE".
        if (driverType == null || driverType.equals(DriverType.thin)) {
            String url = "jdbc:spatialj:jdbc:db2:";
            url = url + "//" + hostname + ":" + port + "/";
            url += database;
            Properties props = new Properties();
            // Properties extends Hashtable, so a null user or password throws NullPointerException
            // here.
            props.put("user", user);
            props.put("password", password);
            // The driver class is always DEFAULT_DRIVER on this path, whatever the driver type.
            init(url, props, DEFAULT_DRIVER);
        } else {
            String url = "jdbc:spatialj:jdbc:db2:";
            url += database;
            Properties props = new Properties();
            props.put("user", user);
            props.put("password", password);
            init(url, props, DEFAULT_DRIVER);
        }        
    }

    /**
     * Constructor to create an Db2SpwDataProviderHelper.
     * @param dbUrl - jdbc URL to connect to existing database, or mipool: prefix and pool name
     * @param props - a property list containing at least a user and a password for the database
     * @param driverClassName - Class of the Driver to use, may be null if the dbUrl has the mipool: prefix.
     */
    public Db2SpwDataProviderHelper(String dbUrl, Properties props, String driverClassName ) {
        // A pool URL needs no driver class; any other URL needs one, and a null URL is rejected.
        if (dbUrl != null && (dbUrl.startsWith("jdbc:mipool:")  ||  driverClassName != null)) {
            String url = dbUrl;
            // The "jdbc:spatialj:" prefix is added once, so a URL that already has it, or a pool
            // URL, is passed through unchanged.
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
        // Every constructor routes through here, so DEFAULT_DRIVER always reaches the base class
        // as the fallback driver name.
        super.storeInitParams(dbUrl, props, driverClassName, DEFAULT_DRIVER);
    }

    /**
     * Default constructor.
     */
    public Db2SpwDataProviderHelper() {
    }

    /**
     * @return the ParamList from this DataProviderHelper
     */
    public ParamList getParamList() {
        // Returns the inherited field directly, so callers share the same ParamList as this
        // helper.
        return params;
    }

}
