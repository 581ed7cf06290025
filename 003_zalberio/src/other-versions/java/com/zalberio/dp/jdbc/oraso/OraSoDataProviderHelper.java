package com.zalberio.dp.jdbc.oraso;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Properties;

/**
 * DataProviderHelper implementation for Oracle Spatial.
 * <p/> 
 */
public class OraSoDataProviderHelper extends DBDataProviderHelper implements Serializable {
    /** Default driver class name for Oracle Spatial */
    public static final String DEFAULT_DRIVER ="oracle.jdbc.driver.OracleDriver";

    /**
     * Contructor to create a OraSoDataProviderHelper.
     * @param hostname host name where running Oracle
     * @param port port number used by Oracle
     * @param sid Oracle sid for the database
     * @param user - user name to access database
     * @param password - password corresponding to user name
     * @param driverType - the driver type, thin is used when null
     * @throws IllegalArgumentException if hostname, sid, user or password is null
     */
    public OraSoDataProviderHelper(String hostname, int port, String sid,
                                    String user, String password, DriverType driverType)
            throws IllegalArgumentException {
        // Null checks come first, because buildUrl would otherwise embed the text "null" into the
        // URL.
        if (hostname == null || sid == null || user == null || password == null) {
            throw new IllegalArgumentException("Required constructor argument cannot be null.");
        }

        // A null driverType is treated as thin in buildUrl.
        String dbURL = buildUrl(hostname, port, sid, driverType);

        Properties props = new Properties();
        // Properties does not accept nulls; the checks above guarantee both values are set.
        props.put("user", user);
        props.put("password", password);
        init(dbURL, props, DEFAULT_DRIVER);
    }

    /**
     * Constructor to create an Oracle Spatial DataProviderHelper.
     * @param dbUrl - jdbc URL to connect to existing database, or mipool: prefix and pool name
     * @param props - a property list containing at least a user and a password for the database
     * @param driverClassName - Class of the Driver to use, may be null if the dbUrl has the mipool: prefix.
     * @throws IllegalArgumentException if dbUrl is null, or driverClassName is null for a non-pool URL
     */
    public OraSoDataProviderHelper(String dbUrl, Properties props, String driverClassName )
            throws IllegalArgumentException {

        // Equivalent to the other helpers' check: the URL is required, and the driver class is
        // required unless the URL uses the pool prefix.
        if (dbUrl == null || (!dbUrl.startsWith("jdbc:mipool:") && driverClassName == null)) {
            throw new IllegalArgumentException("Required constructor argument cannot be null.");
        }

        String url = dbUrl;
        // The prefix is added once; pool URLs and URLs that are already prefixed are left as they
        // are.
        if(!dbUrl.startsWith("jdbc:mipool:") && !dbUrl.startsWith("jdbc:spatialj:")){
            url = "jdbc:spatialj:" + dbUrl;
        }

        init(url, props, driverClassName);
    }

    /**
     * Initializes this helper, passing DEFAULT_DRIVER as the default driver class name.
     */
    protected void init(String dbUrl, Properties props, String driverClassName){
        // DEFAULT_DRIVER is passed as the fallback driver name on every path.
        super.a(dbUrl, props, driverClassName, DEFAULT_DRIVER);
    }


    /**
     * @return the ParamList from this DataProviderHelper
     */
    public ParamList getParamList() {
        // Returns the inherited field directly, so callers share the same ParamList as this
        // helper.
        return a;
    }

    /**
     * Default constructor.
     */
    public OraSoDataProviderHelper() {
    }

    private String buildUrl(String hostname, int port, String sid, DriverType driverType) {
        StringBuffer dbUrl = new StringBuffer(64);
        dbUrl.append("jdbc:spatialj:");
        dbUrl.append("jdbc:oracle:");

        // A null driverType falls back to thin and reaches the default branch below.
        if (driverType == null) driverType = DriverType.thin;

        // The branches are chosen by the numeric type code, not by the DriverType constants; any
        // unlisted code also builds a thin URL.
        switch(driverType.getType()) {
            case 2:
                dbUrl.append("oci8:");
                // For host "h", port 1521 and sid "orcl" this yields
                // "jdbc:spatialj:jdbc:oracle:oci8:@(description=(address=(host=h)(protocol=tcp)(port=1521))(connect_data=(sid=orcl)))".
                dbUrl.append("@(description=(address=(host=");
                dbUrl.append(hostname);
                dbUrl.append(")(protocol=tcp)(port=");
                dbUrl.append(port);
                dbUrl.append("))(connect_data=(sid=");
                dbUrl.append(sid);
                dbUrl.append(")))");

                break;

            case 3:
                // The host, port and sid are ignored, leaving "jdbc:spatialj:jdbc:oracle:oci8:@".
                dbUrl.append("oci8:@");
                break;
            case 4:
                // Only the driver prefix is used: "jdbc:spatialj:jdbc:oracle:kprb:".
                dbUrl.append("kprb:");
                break;
            default:
                // For host "h", port 1521 and sid "orcl" this yields
                // "jdbc:spatialj:jdbc:oracle:thin:@h:1521:orcl".
                dbUrl.append("thin:@");
                dbUrl.append(hostname);
                dbUrl.append(':');
                dbUrl.append(port);
                dbUrl.append(':');
                dbUrl.append(sid);
        }

        return dbUrl.toString();
    }
}
