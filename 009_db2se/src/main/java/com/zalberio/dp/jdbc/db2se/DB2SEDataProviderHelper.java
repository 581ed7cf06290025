package com.zalberio.dp.jdbc.db2se;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.util.Verify;

import java.util.Properties;

/**
 * Helper object for the DB2SEDataProvider.  
 * Provides the connection information.
 */
public class DB2SEDataProviderHelper extends DBDataProviderHelper
{	
	/**
	 * Driver class names returned by the getters below; the constructors do not fall back to them,
	 * so callers pass a driver name explicitly.
	 */
	private static final String DEFAULT_THIN_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	private static final String DEFAULT_THICK_DRIVER = "COM.ibm.db2.jdbc.app.DB2Driver"; 
	
	/**
	 * Creates a new helper using a url, properties and driver class.  If the url begins with
	 * "jdbc:mipool:" then the driver name can be null.
	 *
	 * @param url the database URL, or jdbc:mipool
	 * @param properties the properties to use for this connection
	 * @param driverClassName the name of the driver class,
	 *    if <b>url</b> begins with <i>"jdbc:mipool:"</i> this can be null.
	 * @throws IllegalArgumentException if null is passed to the URL, or if the URL does not begin
	 *     with "jdbc:mipool:" and the driver name is null.
	 */
	public DB2SEDataProviderHelper(
		String url, 
		Properties properties, 
		String driverClassName)
		throws IllegalArgumentException	
	{
		// The url is checked first because calling startsWith on a null url would throw
		// NullPointerException rather than IllegalArgumentException.
		Verify.notNull(url, "url");
		// With a "jdbc:mipool:" url the driver name may stay null and is handed to init unchanged.
		if ( !url.startsWith("jdbc:mipool:") )
			Verify.notNull(driverClassName, "driverClassName");
		init(url, properties, driverClassName);
	}
	
	/**
	 * Creates a DB2SE helper
	 * @param host the host where the instance is running
	 * @param port the port on which the database is listening
	 * @param dbName the database name 
	 * @param user the user/instance name
	 * @param pwd the password
	 * @param driverType the driver type, thin if null
	 * @param driverClassName the driver
	 * @throws IllegalArgumentException if any of <b>host</b>, <b>dbName</b>, <b>user</b>,
	 *   <b>pwd</b> or <b>driverClassName</b> are null
	 */
	public DB2SEDataProviderHelper(
		String host, 
		int port, 
		String dbName,
		String user, 
		String pwd, 
		DriverType driverType,
		String driverClassName)
		throws IllegalArgumentException
	{
		Verify.notNull(host, "host");
		Verify.notNull(dbName, "dbname");
		Verify.notNull(user, "user");
		Verify.notNull(pwd, "pwd");
		Verify.notNull(driverClassName, "driverClassName");
	
		String url = buildUrl(host, port, dbName, driverType);
		Properties props = new Properties();
		
		// The user and password go only into the connection properties, never into the url.
		props.put("user", user); 
		props.put("password", pwd);
		
		init(url, props, driverClassName);
	}
	
	
	/**
	 * Creates a correctly formatted URL
	 * @param host the host where the db2 database process/server is running
	 * @param port the port on which the database is listening
	 * @param dbName the database name 
	 * @param driverType the driver type, thin if null
	 */
	public final static String buildUrl(String host, int port, String dbName, DriverType driverType)
	{
		// A null driver type is treated as thin.
		if (driverType == null) driverType = DriverType.thin;
		StringBuffer urlBuff = new StringBuffer("jdbc:db2:");
		switch(driverType.getType())
		{
			case 2: // type 2 driver: database name only
			{
				urlBuff.append(dbName);
				break;	
			}
			default:
			{
				urlBuff.append("//");
				urlBuff.append(host);
				urlBuff.append(":");
				urlBuff.append(port);
				urlBuff.append("/");
				urlBuff.append(dbName);		
				break;
			}	
		}
		return urlBuff.toString();
	}
	
	
	
	
	/**
	 * Gets the default thick driver name
	 * @return COM.ibm.db2.jdbc.app.DB2Driver
	 */
	public static String getDefaultThickDriverName()
	{
		return DEFAULT_THICK_DRIVER;
	}
	
	
	/**
	 * Gets the default thin driver name
	 * @return com.ibm.db2.jcc.DB2Driver
	 */
	public static String getDefaultThinDriverName()
	{
		return DEFAULT_THIN_DRIVER;	
	}
}
