package com.zalberio.dp.jdbc.iussw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.util.Verify;

import java.util.Properties;

/**
 * Helper for Informix Universal Server with SpatialWare.
 *	@see IusSpwTableDescHelper
 */
public class IusSpwDataProviderHelper extends DBDataProviderHelper
{
	// Driver name
	private static final String DEFAULT_DRIVER = "com.informix.jdbc.IfxDriver";

	/**
	 * Delegates to the driver-class constructor, using the default Informix driver.
	 */
	public IusSpwDataProviderHelper(String host, int port, String serverName, 
					   String dbName, String userName, String password, DriverType lockType)
	{
		this(host, port, serverName, dbName, userName, password,
		  com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper.DEFAULT_DRIVER);
	}

  
   	/**
   	 *  Builds an informix-sqli connection URL using the given driver class.
   	 */
   	public IusSpwDataProviderHelper(String host, int port, String serverName, 
					   String dbName, String userName, String password, String driverClassName)
   	{
		// All string arguments are required. port is an int, so it has no null case.
		Verify.notNull(host,              "host");
		Verify.notNull(serverName,        "dbServer");
		Verify.notNull(dbName,            "db");
		Verify.notNull(userName,          "user");
		Verify.notNull(password,          "password");
		Verify.notNull(driverClassName,   "driverClassName");

		// For host "db1", port 1526, db "gis" and server "srv", the URL is
		// "jdbc:informix-sqli:db1:1526/gis:INFORMIXSERVER=srv".
		String locatorString = "jdbc:informix-sqli";
		
		//Add the host
		locatorString += ":" + host;
		locatorString += ":" + port;
		locatorString += "/" + dbName;
		locatorString += ":INFORMIXSERVER=" + serverName;

		Properties props = new Properties();
		props.put("user",userName);
		props.put("password",password);
		
		super.init(locatorString, props, driverClassName);
   	}
 	public IusSpwDataProviderHelper(String jdbcConnectionString, Properties props, String driverClassName)
 	{
 		// The URL is always required. The driver class may be null only for URLs that start with
 		// "jdbc:mipool:".
 		Verify.notNull(jdbcConnectionString, "url");

 		//special case: mipool JDBC string does not need driverClassName, others do.
 		if (false == jdbcConnectionString.startsWith("jdbc:mipool:"))
 		{
 			Verify.notNull(driverClassName, "driverClassName");
 		}

 		super.init(jdbcConnectionString, props, driverClassName);
 	}

 	/**
 	  * @return the name of the appropriate driver
 	  */
 	public static final String getDefaultDriverName()
 	{
 		return com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper.DEFAULT_DRIVER;
 	}

}
