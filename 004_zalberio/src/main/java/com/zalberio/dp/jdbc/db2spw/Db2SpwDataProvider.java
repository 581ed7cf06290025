/*
 * Answers rectangle and region queries against DB2 tables that hold SpatialWare geometry. It
 * builds SQL text, opens a SpatialWare session on a fresh statement and wraps the result set in a
 * Db2SpwLayerFeatureSet. queryInRect picks one of two query shapes: a join with the sw2_rtree
 * table function when the table info found an rtree index table, or a plain predicate query
 * otherwise; the rtree form also share-locks the index table around execution. queryInRegion
 * reuses queryInRect on the region's bounds and, except for mbr searches, filters the rows against
 * the region itself. lockTable and unlockTable must be called as a pair, because lockTable saves
 * the prior auto-commit flag in a static field that unlockTable restores.
 */
package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.dp.jdbc.db2sw.Db2SpwTableDescHelper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.RegionFilterFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;

/** 
 * Data provider for DB2 SpatialWare databases.
 */
public class Db2SpwDataProvider extends DBLayerDataProvider
{
	/** logging */
	private static final Log logger = Logger.getLog(Db2SpwDataProvider.class.getName());
	
	/**
	 * Shared by all instances and handed to every feature set built here; the reader class has no
	 * fields.
	 */
	private static final Db2SpwGeometryReader geometryReader = new Db2SpwGeometryReader();
	
	public Db2SpwDataProvider(final String jdbcUrl, final Properties props, final String driverClassName) throws Exception
	{
		super(jdbcUrl, props, driverClassName);
	}
	
	/**
	 * binds a geometry to the prepared statement
	 * @param statement The prepared statement in question 
	 * @param parmIndex The index of the parameter to be bound
	 * @param g The geometry to be bound
	 * @throws SQLException 
	 * @throws Exception
	 */
	protected void setGeometryParameter(PreparedStatement statement, int parmIndex, Geometry g) throws SQLException, Exception
	{
		// Geometry is sent as the blob bytes from HGBlobConverter, the same format
		// Db2SpwGeometryReader decodes when reading rows.
		statement.setBytes(parmIndex, HGBlobConverter.createHGBlob(g));
	}

	/**
	 * The session is opened in the table's own coordinate system, and coordSys is only passed on
	 * to the feature set. On success the statement and its open session go to the returned feature
	 * set, whose dispose closes both. On failure the session close and the statement close are
	 * each attempted here, their errors are ignored and the original exception is rethrown.
	 */
	protected FeatureSet executeQuery(final String query, final DBLayerTableInfo tableInfo, 
				  final CoordSys coordSys, final Connection conn, final QueryParams qp) 
	throws SQLException, Exception
	{
		final Statement statement = openSession(conn, tableInfo.getCoordSys());
		ResultSet resultSet = null;
		try
		{
		    resultSet = executeQuery(statement, query);
		    return new Db2SpwLayerFeatureSet(conn, resultSet, tableInfo, coordSys, geometryReader, qp);
		}
		catch(final Exception e)
		{
			try
			{
				executeStatement(statement, "values(SW2_Close_Session())");
			}
			catch(final Exception ex){}
			
			try
			{
				statement.close();	 			
			}
				catch(final Exception ex){}
			 
			throw e;
		}
	}

	/**
	 * Reports no index columns for this database, so callers always receive an empty list.
	 */
	protected ArrayList getIndexColumns(final DBLayerTableInfo tableInfo, final Statement stmt)
		 throws SQLException
	{
		return new ArrayList();
	}

	/**
	 * Auto-commit flag saved by lockTable for unlockTable to restore; being static, it is one
	 * value shared by every provider instance and connection.
	 */
	private static boolean m_bAutoCommit = false;

	/**
	 * Commits the transaction that lockTable left open, which releases the share lock. It then
	 * restores the saved auto-commit flag even if the commit threw, and ignores any failure to
	 * restore it.
	 */
	private static final void unlockTable(final Connection conn) throws SQLException
	{
		try
		{
		    conn.commit();
		    logger.debug("table unlocked");
		}
		finally
		{
		    try
		    {
		    	 conn.setAutoCommit(m_bAutoCommit);
		    }
		    catch(final Exception ex){}
		    if(logger.isDebugEnabled())
		    {
		    	logger.debug(new StringBuffer().append("AutoCommit: ").append(m_bAutoCommit).toString());
		    }
		}
	 }

	 /**
	  * Adds sw2sch to the function path so the unqualified SW2_ and HG_ functions resolve, then
	  * opens a session, selects the SPATIALWARE geometry format and sets the projection. The
	  * function path is set before the try, so a failure there closes neither the session nor the
	  * statement.
	  */
	 private Statement openSession(final Connection conn, final CoordSys coordSys) throws Exception
	 {
		 final Statement statement = conn.createStatement();
		 logger.debug("statement created");
		 Db2SpwDataProvider.executeStatement(statement, "set current function path sw2sch, current function path"); 
		 try
		 {
		 	 Db2SpwDataProvider.executeStatement(statement, "values(sw2_open_session())");
		 	 Db2SpwDataProvider.executeStatement(statement, "values(HG_SetGeoFormat('SPATIALWARE'))");
		 	final String coordSysString = coordSys.toMapBasicString();
		 	// Drops a leading "CoordSys" plus the one character after it, so "CoordSys X" becomes
		 	// "X"; strings without that prefix pass through unchanged.
		 	final String proj = (coordSysString.startsWith("CoordSys") ? coordSysString.substring("CoordSys".length() + 1) : coordSysString);
		 	 Db2SpwDataProvider.executeStatement(statement, new StringBuffer().append("values(HG_SetProjection('").append(proj).append("'))").toString());
		 	 return statement;
		 }
		 catch(final Exception e)
		 {
			try
			{
				 Db2SpwDataProvider.executeStatement(statement, "values(SW2_Close_Session())");
				}
				catch(final Exception ex)
				{}
				
				try
				{
				 statement.close();	 			
				}
				catch(final Exception ex)
				{}
				
				logger.debug("statement closed");
				throw e;
			}
	}

	 protected DBLayerTableInfo fetchTableInfo(final DBTableDescHelper helper, final Connection conn) throws Exception
	 {
		 return new Db2SpwLayerTableInfo((Db2SpwTableDescHelper)helper, conn);
	 }
	 
	 /**
	  * Query layers run their stored query string unchanged and ignore the rectangle and the
	  * search type. Otherwise the rectangle is expressed in the table's coordinate system and
	  * written as an hg_box literal.
	  */
	 public FeatureSet queryInRect(final TableDescHelper tableDesc, final String[] xColumnNames, 
		 final CoordSys coordSys, final DoubleRect rectArg, final QueryParams qp)
	 throws Exception
	 {
	 	final Db2SpwLayerTableInfo tableInfo = (Db2SpwLayerTableInfo)getTableInfo(tableDesc);
	 	String query;
	 	boolean bLockTable = false;
	 	FeatureSet fs;
	 	if(tableInfo.isQueryLayer())
	 		query = tableInfo.getQueryString();
	 	else
	 	{
	 		final DoubleRect rect;
	 		if(tableInfo.getCoordSys().equivalent(coordSys))
	 			rect = rectArg;
	 		else
	 		{
	 			// Reprojects a copy, so the caller's rectArg is left unchanged.
	 			rect = new DoubleRect(rectArg);
	 			final CoordTransform coordTrans = new CoordTransform(coordSys, tableInfo.getCoordSys());
	 			coordTrans.forward(rect);
	 		}
	 		// Doubles append with a decimal point, so a rect from (1,2) to (3,4) yields
	 		// "hg_box(1.0, 2.0, 3.0, 4.0)".
	 		final String box = new StringBuffer().append("hg_box(").append(rect.xmin).append(", ").append(rect.ymin).append(", ").append(rect.xmax).append(", ").append(rect.ymax).append(")").toString();
	 		final SearchType searchType = qp.getSearchType();
	 		final String rTreeTable = tableInfo.getRtreeTable();
	 		final String tableOwner = tableInfo.getTableOwner();
	 		final String tableName = tableInfo.getTableName();
	 		final String geometryColumn = tableInfo.getSpatialColumn();
	 		// The names inside sw2_rtree are string literals and stay unquoted even when the
	 		// identifiers below get quotes.
	 		final String rtree = new StringBuffer().append("sw2_rtree('").append(tableOwner).append("','").append(rTreeTable).append("',").append(box).append(")").toString();
	 		String tTableOwner = tableOwner;
	 		String tTableName = tableName;
	 		String tGeomCol = geometryColumn;
	 		// Quoting applies to the owner, table and geometry column where they appear as
	 		// identifiers in the query.
	 		if(tableInfo.isUseQuotes())
	 		{
	 			final String quote = tableInfo.getQuoteChar();
                 tTableOwner = new StringBuffer().append(quote).append(tableOwner).append(quote).toString();
                 tTableName = new StringBuffer().append(quote).append(tableName).append(quote).toString();
                 tGeomCol = new StringBuffer().append(quote).append(geometryColumn).append(quote).toString();		 				
	 		}
	 		if(rTreeTable != null)
	 		{
	 			// Only the rtree form takes the share lock during execution.
	 			bLockTable = true;
	 			final String predicate;
	 			// entire maps to st_contained_by, while mbr and partial both map to st_overlaps.
	 			// The predicate's closing parenthesis is added after the box below, and any other
	 			// search type throws.
	 			if(searchType == SearchType.entire)
	 				predicate = new StringBuffer().append("st_contained_by(a.").append(tGeomCol).toString();
	 			else
	 			if(searchType == SearchType.mbr)
	 				predicate = new StringBuffer().append("st_overlaps(a.").append(tGeomCol).toString();
	 			else
	 			if(searchType == SearchType.partial)
	 				predicate = new StringBuffer().append("st_overlaps(a.").append(tGeomCol).toString();
	 			else
	 				throw new RuntimeException(new StringBuffer().append("Unknown SearchType: ").append(searchType).toString());
				final StringBuffer sb = new StringBuffer();
				sb.append(SelectClauseBuilder.getSelectClause(xColumnNames, tableInfo, qp, "a"));
				sb.append(" from ");
                // Without an owner the table name is left unqualified.
                if(tableInfo.getTableOwner() != null)
                {					 
                    sb.append(tTableOwner);
                    sb.append('.');
                }
                sb.append(tTableName);				 
				sb.append(" a, ");
				sb.append("table(");				
				sb.append(rtree);
				sb.append(") as b");
	 			sb.append(" where ");
	 			sb.append(predicate);
	 			sb.append(',');
	 			sb.append(box);
	 			// Resulting shape: "select ... from OWNER.TABLE a,
	 			// table(sw2_rtree('OWNER','RT',hg_box(...))) as b where
	 			// st_overlaps(a.GEOM,hg_box(...))=sw2_true() and a.SW_MEMBER=b.id".
	 			sb.append(")=sw2_true() and a.SW_MEMBER=b.id");
	 			query = sb.toString();
	 		} else
	 		{
	 			final String predicate;
	 			if(searchType == SearchType.entire)
	 				predicate = new StringBuffer().append("st_contained_by(").append(tGeomCol).toString();
	 			else
	 			if(searchType == SearchType.mbr)
	 				predicate = new StringBuffer().append("st_overlaps(").append(tGeomCol).toString();
	 			else
	 			if(searchType == SearchType.partial)
	 				predicate = new StringBuffer().append("st_overlaps(").append(tGeomCol).toString();
	 			else
	 				throw new RuntimeException(new StringBuffer().append("Unknown SearchType: ").append(searchType).toString());
	 			// With no rtree table the predicate is applied directly, for example "... from
	 			// TABLE where st_contained_by(GEOM,hg_box(...))=sw2_true()", and no lock is taken.
	 			final StringBuffer sb = new StringBuffer(SelectClauseBuilder.getSelectClause(xColumnNames, tableInfo, qp));
                sb.append(" from ");
                if(tableInfo.getTableOwner() != null)
                {					 
                    sb.append(tTableOwner);
                    sb.append('.');
                }
                sb.append(tTableName);				 
	 			sb.append(" where ");
	 			sb.append(predicate);
	 			sb.append(',');
	 			sb.append(box);
	 			sb.append(")=sw2_true()");
	 			query = sb.toString();
	 		}
	 	}
	 	// Closed here only on failure; on success the connection is passed to the returned feature
	 	// set.
	 	final Connection conn = openConnection();
	 	try
	 	{
	 		// The lock is held only until the result set is obtained, when unlockTable commits.
	 		if(bLockTable)
	 			lockTable(conn, tableInfo);
	 		fs = executeQuery(query, tableInfo, coordSys, conn, qp);
	 		if(bLockTable)
	 			unlockTable(conn);
	 		return fs;
	 	}
	 	catch(final Throwable t)
	 	{
	 		// Any Throwable releases the lock and closes the connection, then is wrapped in a new
	 		// Exception.
	 		if(bLockTable)
	 			unlockTable(conn);
	 		closeConnection(conn);
	 		throw new Exception(t);
	 	}
	 }

	 public FeatureSet queryInRegion(TableDescHelper tableDesc, String[] xColumnNames,
	 	   CoordSys coordSys, Geometry region, QueryParams qp)
	 throws Exception
	 {
	 	final DBLayerTableInfo tableInfo = (Db2SpwLayerTableInfo)getTableInfo(tableDesc);
	 	// For query layers the stored query runs without region filtering; its connection is
	 	// closed only if execution fails.
	 	if(tableInfo.isQueryLayer())
	 	{
            final Connection conn = openConnection();
	 		try
	 		{
	 			return executeQuery(tableInfo.getQueryString(), tableInfo, coordSys, conn, qp);
	 		}
	 		catch(final Exception e)
	 		{
                 try
                 {
                     closeConnection(conn);
                 }
                 catch(final Exception ex){}
	 			throw e;
	 		}
	 	}
	 	// For non-query layers only region geometry is accepted; other types raise
	 	// IllegalArgumentException naming the type.
	 	if(region.getType() != Geometry.TYPE_REGION)
	 		throw new IllegalArgumentException(new StringBuffer().append("Geometry provided is not a region: ").append(region.getType()).toString());
	 	// Copies qp so the caller's parameters stay unchanged. Geometry is switched on for non-mbr
	 	// searches, so the rows handed to RegionFilterFeatureSet carry geometry.
	 	QueryParams regQp = new QueryParams(qp);
	 	if(qp.getSearchType() != SearchType.mbr)
	 		regQp.setGeometry(true);
	 	// The bounds search yields candidate rows; for mbr searches these candidates are the final
	 	// result.
	 	FeatureSet rectFs = queryInRect(tableDesc, xColumnNames, coordSys, region.getBounds(), regQp);
	 	if(qp.getSearchType() != SearchType.mbr)
	 		rectFs = new RegionFilterFeatureSet(rectFs, qp, region);
	 	
	 	return rectFs; 
	 }

    /**
     * Logs the SQL and the execute() result, which is true when a result set was produced.
     */
    private static final boolean executeStatement(final Statement stmt, final String sql)
    throws SQLException
    {
    	if(logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("executing query: ").append(sql).toString());    		
 		boolean result = stmt.execute(sql);
    	if(logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("result = ").append(result).toString());    			
		return result;
    }

    private static ResultSet executeQuery(final Statement stmt, final String sql)
		throws SQLException
	{
    	if(logger.isDebugEnabled())
    		logger.debug(new StringBuffer().append("executing query: ").append(sql).toString());

		return stmt.executeQuery(sql);	
	}

    /**
     * Turns auto-commit off and locks the rtree index table in share mode;
     * unlockTable commits and restores the auto-commit setting.
     */
    private static final void lockTable(final Connection conn, final Db2SpwLayerTableInfo tableInfo) throws SQLException
	{
		// Qualifies the rtree table name with the same quoting rules as the query, for example
		// "OWNER"."RT" when quotes are on.
		final String quote = tableInfo.getQuoteChar();
		String rTreeTable = tableInfo.getRtreeTable();
		if(tableInfo.isUseQuotes())
			rTreeTable = new StringBuffer().append(quote).append(rTreeTable).append(quote).toString();
		String owner = tableInfo.getTableOwner();
		if(owner != null)
		{
			if(tableInfo.isUseQuotes())
				owner = new StringBuffer().append(quote).append(owner).append(quote).toString();
			rTreeTable = new StringBuffer().append(owner).append(".").append(rTreeTable).toString();
		}
		// Auto-commit is saved and then switched off, so the share lock lasts until unlockTable
		// commits.
		m_bAutoCommit = conn.getAutoCommit();
		logger.debug(new StringBuffer().append("m_bAutoCommit = ").append(m_bAutoCommit).toString());
		conn.setAutoCommit(false);
		logger.debug("AutoCommit off");
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			Db2SpwDataProvider.executeStatement(stmt, new StringBuffer().append("lock table ").append(rTreeTable).append(" in share mode").toString());
			stmt.close();
		}
		catch(final Exception e)
		{
			if(stmt != null)
				stmt.close();
		}
	}
}
