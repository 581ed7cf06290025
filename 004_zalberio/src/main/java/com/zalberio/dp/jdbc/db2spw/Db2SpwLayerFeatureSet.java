/*
 * Wraps a result set produced by Db2SpwDataProvider and takes over its statement, whose
 * SpatialWare session was opened before the query ran. dispose first ends that session and then
 * closes the statement, logging and ignoring a failure of either step. Only after both does it
 * call the superclass dispose.
 */
package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.Log;

/**
 *  Feature set read from a DB2 SpatialWare table; closes the SpatialWare session of its statement on dispose.
 */
public class Db2SpwLayerFeatureSet extends JdbcFeatureSet
{
	/** logging */
	private static final Log logger = Logger.getLog(Db2SpwLayerFeatureSet.class.getName());
	/**
	 * Set to null by dispose, so a second dispose skips the session and statement close.
	 */
	private Statement statement = null;
	
	public Db2SpwLayerFeatureSet(final Connection conn, final ResultSet rs, final DBLayerTableInfo tableInfo,
			final CoordSys coordSys, final GeometryReader geometryReader, final QueryParams qp)
			throws Exception
	{
		super(conn, rs, tableInfo, coordSys, geometryReader, qp);
		// Taken from the result set, so it is the same statement on which openSession started the
		// session.
		statement = rs.getStatement();
	}

	public void dispose() throws Exception
	{
		if (statement != null)
		{
			try
			{
				final boolean r = statement.execute("values(SW2_Close_Session())");
				logger.debug(new StringBuffer().append("values(SW2_Close_Session()) = ").append(r).toString());
			}
			catch (final Exception e)
			{
				logger.debug("Exception while closing session", e);
			}
			try
			{
				statement.close();
				logger.debug("statement closed");
			}
			catch (final Exception e)
			{
				logger.debug("Exception while closing statement", e);
			}
			statement = null;
		}
		super.dispose();
	}
}
