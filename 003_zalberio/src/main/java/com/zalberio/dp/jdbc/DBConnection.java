/*
 * Keeps a pool of JDBC connections to one URL, each wrapped in a TimestampedObject stamped when it
 * entered the pool. The public constructor loads a fixed spatial driver and an optional named
 * driver, then opens and pools the pre-start connections, throwing RuntimeException if one cannot
 * be made. getPhysicalConnection takes the most recently returned connection or opens a new one,
 * and addPhysicalConnectionToPool puts it back unless the cap is exceeded.
 * removePhysicalConnectionsFromPool closes those idle past the timeout. Every new connection goes
 * through makeConnection, which reads metadata, may lower the cap to the DBMS limit, and runs the
 * initDBMS and initPostConnectionDBMS hooks. The Vector's monitor guards taking, adding and
 * expiring entries.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.util.Logger;
import com.zalberio.util.ParamList;
import com.zalberio.util.TimestampedObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Pool of physical JDBC connections; pooled connections are closed
 * once they have been idle longer than the user defined timeout.
 */

public class DBConnection {
	/**
	 * Holds TimestampedObject entries wrapping Connections; returned connections are appended, so
	 * the newest is last.
	 */
	protected Vector			m_PhysicalConnections;
	protected String			m_url;
	protected String			m_pwd;
	protected Properties 	m_connProps;
	protected String			m_spatialtype;
	protected String			m_spatialtypeclass;
	protected int				m_driverType;
	public int 					m_usecount;
	/**
	 * Metadata of the most recently made connection; each makeConnection overwrites it.
	 */
	public DatabaseMetaData m_dbmeta;
	/**
	 * Identifier quote string, set to "" when the driver gives null or a single space.
	 */
	public String 	m_quotechar;

	//user defined parameters
	protected long 	m_userDefinedTimeOut = 300000L;
	/**
	 * Pool cap; 0 makes every returned connection close instead of being pooled.
	 */
	protected int 		m_maxNumPhysicalConns = 1000000;
	protected int			m_NumPreStartConns = 1;
	/**
	 * Limit reported by the DBMS; 0 or less leaves the cap unchanged.
	 */
	private int  		m_maxNumConnsFromDB;
	private final static String SPATIAL_PROTOCOL = "jdbc:spatialj:";

	/**
	 * Sets defaults only, leaving the URL and properties null. getPhysicalConnection therefore
	 * throws "Cannot connect" on this instance unless they are set.
	 */
	protected DBConnection(ParamList props) throws Exception {

		// initialize data members
		m_PhysicalConnections = new java.util.Vector();
		m_url = null;
		m_pwd = null;
		m_connProps = null;
		m_spatialtype = null;
		m_spatialtypeclass = null;
		m_driverType = 0;
		m_usecount = 0;
		m_dbmeta = null;
		m_quotechar = "";
  }

  /**
   * The timeout is given in seconds and stored in milliseconds, so 300 becomes 300000. The
   * pre-start count is clamped to the maximum before any connection is opened.
   */
  public DBConnection(String driver, String url, Properties connProps,
					int numPreStartConn, int maxNumPhysicalConn, int userDefinedTimeOut) {

	// initialize data members
    m_PhysicalConnections = new java.util.Vector();
    m_url = null;
    m_pwd = null;
    m_connProps = null;
    m_spatialtype = null;
    m_spatialtypeclass = null;
    m_driverType = 0;
    m_usecount = 0;
    m_dbmeta = null;
    m_quotechar = "";
	try {
		// The spatial driver is loaded first, whatever driver is passed; failure aborts
		// construction.
		Class.forName("com.zalberio.spatialj.jdbc.mi.SpatialDriver").newInstance();
	} catch (Exception e) {
		throw new RuntimeException("Failed to load MapInfo SpatialJDBC Driver: com.zalberio.spatialj.jdbc.mi.SpatialDriver");
	}
	
	//init user defined fields
    m_NumPreStartConns   	= numPreStartConn;
	m_maxNumPhysicalConns = maxNumPhysicalConn;

	// cap the number of pre-started connections at the maximum
	checkNumPreStartConnections();

	// store user defined timeout value
	m_userDefinedTimeOut = 1000*userDefinedTimeOut;	

    m_url  = url;
    m_connProps = connProps;

	// Collects failure text from the pre-start attempt for the RuntimeException.
	StringBuffer sb = new StringBuffer();
	    
    // With a null driver nothing extra is loaded, and DriverManager must already know one for the
    // URL.
    if (driver != null){
        try{
           // attempt to Add the JDBC Driver for the Connection
           java.lang.Class.forName(driver).newInstance();
        }
         catch( Exception e ){
         	throw new RuntimeException("Unable to load driver: " + driver);
        }
    }
    Connection conn = null;

    // pre-start connections
    for (int i=0; i < m_NumPreStartConns; i++) {	
            conn = null;
            try {
                   conn = makeConnection(m_url, m_connProps);
			} catch (SQLException sqle) {
				sb.append("Cannot connect to " + url + " SQLState: " +sqle.getSQLState() + " Message:" + sqle.getMessage());
			} catch (Exception e) {
				sb.append(" " + e.getMessage());
			} catch (UnsatisfiedLinkError e) {
				sb.append(" " + e.getMessage());
			 }
            if (conn == null) {
				throw new RuntimeException(sb.toString());		
            } 
            else {
           		Logger.log("DriverType = "+ m_driverType +" URL: "+m_url+": Getting connection for thread "+Thread.currentThread().getName(), Logger.LOG_LEVEL_INFO);
				if (m_dbmeta == null){
	                try{
						m_dbmeta = conn.getMetaData();
	                	checkMaxAllowedConnections(m_dbmeta.getMaxConnections());
					}
					catch(SQLException sqle){
						sb.append("Cannot get metadata. SQLState: " +sqle.getSQLState() + " Message:" + sqle.getMessage());
						throw new RuntimeException(sb.toString());
					}
				}
					
				// Pre-started connections enter the pool at once, timestamped now.
				this.addPhysicalConnectionToPool(conn);
            }
		}

    }

	/**
	 * The cap drops only when the DBMS reports a positive limit below it: a cap of 1000000 and a
	 * limit of 100 give 100.
	 */
	private void checkMaxAllowedConnections(int maxNumPhysicalConns)
	{
		if ((maxNumPhysicalConns > 0) && (m_maxNumPhysicalConns > maxNumPhysicalConns)){
			m_maxNumPhysicalConns = maxNumPhysicalConns;
			Logger.log("**Warning: The specified maximum number of connections exceeds the maximum number supported by the DBMS. " +
				"The maximum is restricted to: " + maxNumPhysicalConns, Logger.LOG_LEVEL_INFO);
		}

	}


	// reads the user defined parameters from the param list
	private void getUserDefinedConfigurations(ParamList props) throws Exception
	{
		// Each key is optional and absent keys keep their current values; userdeftimeout is in
		// seconds. The pre-start count is not re-clamped here.
		if (props.containsKey("userdeftimeout"))
			m_userDefinedTimeOut = 1000*props.getInt("userdeftimeout");

		if (props.containsKey("maxnumphysicalconns"))
			m_maxNumPhysicalConns = props.getInt("maxnumphysicalconns");
		
		if (props.containsKey("numprestartedconns"))
			m_NumPreStartConns = props.getInt("numprestartedconns");
	}


/**
 * return a Connection from the pool, or a new one if the pool is empty
 *
 * @return Connection
 *				 Database Connection
 */
public Connection getPhysicalConnection() throws Exception {

    Connection conn = null;

    // if the PhysicalConnection list is empty new Connection should be
    // created.

    if (m_PhysicalConnections.isEmpty()) {

        // Connections opened here are not counted against the cap; the cap applies only when they
        // are returned.
        if ((m_url != null) && (m_connProps != null)){
                conn = makeConnection(m_url, m_connProps);
		}
        if (conn == null){
			throw new Exception("Cannot connect to " + m_url);		
		}
		else{	
			Logger.log("Created a new connection: " + conn, Logger.LOG_LEVEL_INFO);
		}

    } else {
        // extract a Connection
		TimestampedObject tso = null;

		synchronized(m_PhysicalConnections){
			if (!m_PhysicalConnections.isEmpty()) {
       		tso =
                (TimestampedObject)m_PhysicalConnections.lastElement();
            m_PhysicalConnections.removeElement(tso);
			}
		}

		// Another thread may have taken the last pooled connection meanwhile.
		if (tso == null)
			return getPhysicalConnection();

		//Type cast after extraction from pool to save synch
		conn = (Connection)tso.getObject();
		Logger.log("Got a connection from the pool: " + conn, Logger.LOG_LEVEL_INFO);
    }

    return conn;
}


public void addPhysicalConnectionToPool(Connection conn){
    if (conn == null)
		return;

	// A cap of 0 disables pooling entirely.
	if (m_maxNumPhysicalConns == 0){
		closeDBMS(conn);
		return;
	}

	// The size check uses >, so with a cap of 10 an 11th entry is still pooled and a 12th is
	// closed.
	if (m_PhysicalConnections.size() > m_maxNumPhysicalConns){
		Logger.log("**Warning: Maximum number of connections reached. Closing this connection.", Logger.LOG_LEVEL_INFO);
		closeDBMS(conn);
		return;
	}

    // Idle time is measured from this timestamp.
    TimestampedObject tso = new TimestampedObject(conn);	
	synchronized(m_PhysicalConnections){
		m_PhysicalConnections.addElement(tso);
		Logger.log("Returned a connection to the pool: " + conn, Logger.LOG_LEVEL_INFO);
	}
}


/**
 * Removes and closes entries idle strictly longer than the timeout; with 300000 ms, an entry
 * returned 300001 ms ago expires. Closing happens inside the lock, so takers wait for it.
 */
protected void removePhysicalConnectionsFromPool(){
	Vector timedOutConnections = new Vector();

	long 	timeoutmillis 			= m_userDefinedTimeOut;
	long 	currentmillis 			= System.currentTimeMillis(); 
	int  	currentConnection 	= 0;
	TimestampedObject currentTSO;

	synchronized(m_PhysicalConnections){
		// iterate backwards so removing expired connections keeps the
		// remaining indices valid; they are closed in a second loop

		for (currentConnection = m_PhysicalConnections.size()-1;currentConnection >= 0; currentConnection--){	
			currentTSO = (TimestampedObject)m_PhysicalConnections.elementAt(currentConnection);
	 		if (currentmillis - currentTSO.getTime() > timeoutmillis){
				timedOutConnections.addElement(currentTSO.getObject());
				m_PhysicalConnections.removeElementAt(currentConnection);
			}
		}

		for (currentConnection = timedOutConnections.size()-1; currentConnection >= 0; currentConnection--){
			Connection con = (Connection)timedOutConnections.elementAt(currentConnection);
			closeDBMS(con);
			
	 	 	Logger.log("Connection timed out: " + con, Logger.LOG_LEVEL_INFO);
		}
	}
}

/**
 * Only pooled connections are closed; connections currently handed out are untouched and can still
 * be returned later.
 */
public void closeAllPooledConnections(){

	synchronized(m_PhysicalConnections){
		for ( int currentConnection = m_PhysicalConnections.size()-1;currentConnection >= 0; currentConnection--){
			closeDBMS ((Connection)((TimestampedObject)m_PhysicalConnections.elementAt(currentConnection)).getObject());
			m_PhysicalConnections.remove(currentConnection);
		}
	}
}

/**
 * Reads the identifier quote string from the database metadata.
 *
 * @param conn
 *					The Connection
 */
protected void initPostConnectionDBMS(Connection conn) throws Exception {
	// Reads m_dbmeta, which postProcessConnection has just set from this same connection, so it
	// must run after it.
	m_quotechar = m_dbmeta.getIdentifierQuoteString();
	if (m_quotechar == null || m_quotechar.equals(" ")){
		m_quotechar = "";
	}
}

/**
 * Every new connection, pre-started or on demand, goes through post-processing before use; its
 * exceptions propagate to the caller.
 */
protected Connection makeConnection(String url, Properties connprops) throws Exception {
    Connection con = DriverManager.getConnection(url, connprops);
	postProcessConnection(con);
    return con;
}

protected String getUserName(){
	return m_connProps.getProperty("user");
}

/**
 * The order is metadata, cap check, initDBMS, then the quote string; initDBMS runs before
 * m_quotechar is updated.
 */
private void postProcessConnection(Connection conn) throws Exception{
	m_dbmeta = conn.getMetaData();
   	m_maxNumConnsFromDB = m_dbmeta.getMaxConnections();
	
	if ((m_maxNumConnsFromDB > 0) && (m_maxNumPhysicalConns > m_maxNumConnsFromDB)){
		m_maxNumPhysicalConns = m_maxNumConnsFromDB;
		Logger.log("**Warning: The specified maximum number  of connections exceeds the maximum number supported by the DBMS, " +
			"so the latter is valid. The new value is: " + m_maxNumConnsFromDB, Logger.LOG_LEVEL_INFO);
	}

	this.initDBMS(conn);
	this.initPostConnectionDBMS(conn);

}


// caps the number of pre-started connections at the maximum number of connections
private void checkNumPreStartConnections()
{
	// For example, 5 pre-start connections with a cap of 3 become 3.
	if (m_NumPreStartConns > m_maxNumPhysicalConns){
		Logger.log("**Warning: The number of pre-defined connections ("+m_NumPreStartConns + ") exceeds the maximum number of connections! "+
		"This value is now adjusted to the latter (" + m_maxNumPhysicalConns + ")" , Logger.LOG_LEVEL_INFO);
		m_NumPreStartConns = m_maxNumPhysicalConns;
	}
}

/**
 * Runs once per new connection, before the quote string is read.
 */
protected void initDBMS(Connection conn) throws SQLException{
	// default does nothing
}

/**
 * Close failures are swallowed, so cleanup loops go on to the remaining connections.
 */
protected void closeDBMS(Connection conn){
    try	{
    	conn.close();
	} catch (SQLException e)        {        }
}

}
