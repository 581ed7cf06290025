/*
 * Adds two facts to the base table info that Db2SpwDataProvider needs for building queries: the
 * rtree index table for the spatial column, and whether identifiers are quoted. The constructor
 * runs the base lookup and then queries sw2sch.sw2_rtree over the given connection. If no row
 * matches, rtreeTable stays null, and the provider then uses its plain predicate query without
 * locking. queryPrimaryKeys falls back to the DB2 catalog views when the base lookup finds no key.
 */
package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.dp.jdbc.db2sw.Db2SpwTableDescHelper;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.util.Logger;
import com.zalberio.mapj.MissingPrimaryKeyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

/**
 *  Table information of a table linked through the DB2 SpatialWare data provider.
 */
public class Db2SpwLayerTableInfo extends DBLayerTableInfo
{
	private static final Log logger = Logger.getLog(Db2SpwLayerTableInfo.class.getName());
	
    /**
     * Null when sw2sch.sw2_rtree has no matching row.
     */
    private String rtreeTable = null;
    private boolean useQuotes = false;

        
    /**
     * Constructor - also looks up the rtree index table in the database
     */
    public Db2SpwLayerTableInfo(final Db2SpwTableDescHelper th, final Connection conn)
	throws Exception
    {
        super(th, conn);
        // Runs after super, so the owner, table name and spatial column are already available.
        loadRtreeTable(th, conn);
        useQuotes = th.isUseQuotes();
    }

    public boolean isUseQuotes()
    {
        return useQuotes;
    }

    public String getRtreeTable()
    {
        return rtreeTable;
    }

    private void loadRtreeTable(final Db2SpwTableDescHelper th, final Connection conn) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
		// With no explicit owner, the connection's user name from metadata is used as the index
		// schema.
		String tableOwner = getTableOwner();
		if(tableOwner == null)
			tableOwner = conn.getMetaData().getUserName();
		String tableName = getTableName();
		String geomCol = getSpatialColumn();
		StringBuffer sb = new StringBuffer();
		// Only rows whose index column is SW_MEMBER count, and if several rows match, the first
		// one returned is used.
		sb.append("select index_table from sw2sch.sw2_rtree");
		sb.append(" where index_schema=?");
		sb.append(" and index_column='SW_MEMBER'");
		sb.append(" and geometry_column=?");
		sb.append(" and base_table=?");
		try
		{
			stmt = conn.prepareStatement(sb.toString());
			logger.debug("statement created");
			logger.debug(new StringBuffer().append("Executing query: ").append(sb.toString()).toString());
				stmt.setString(1, tableOwner);
				stmt.setString(2, geomCol);
				stmt.setString(3, tableName);
				rs = stmt.executeQuery();
				if(rs.next())
					rtreeTable = rs.getString("index_table");
		}
        finally
        {
            // The result set and statement are closed with each failure logged and ignored, so a
            // close error never replaces the query's own outcome.
            if (rs != null)
            {
            	try
            	{
            		rs.close();
            		logger.debug("resultSet closed");            	            	
            	}
            	catch(Exception e)
            	{
            		logger.debug("Ignored exception while closing resultSet:", e);
            	}
            }
            if (stmt != null)
            {
            	try
            	{
                	stmt.close();	
                	logger.debug("statement closed");
            	}
            	catch(Exception e)
            	{
            		logger.debug("Ignored exception while closing statement:", e);
            	}
            }
            logger.debug(new StringBuffer().append("m_rTreeTable=").append(rtreeTable).toString());            
        }
    }

    /**
     * Keys found by the base lookup are used as they are. Otherwise the catalog is searched for an
     * INTEGER column that is the whole of a primary or unique index. substr(i.colnames, 2) drops
     * the leading sign DB2 stores before each index column, so "+ID" matches column ID, while
     * "+A+B" becomes "A+B" and matches no column; only single-column indexes qualify.
     */
    protected ArrayList queryPrimaryKeys(final Connection conn)
    throws Exception
    {
		ArrayList colNames = super.queryPrimaryKeys(conn);
		if((colNames != null) && (!colNames.isEmpty()))
			return colNames;
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("select c.colname from syscat.columns c, syscat.indexes i ");
		sb.append("where c.tabschema = i.tabschema and c.tabname = i.tabname and c.colname = substr(i.colnames, 2) ");
		sb.append("and c.typeschema = 'SYSIBM' and c.typename = 'INTEGER' ");
		sb.append("and (i.uniquerule = 'P' or i.uniquerule = 'U') and c.tabschema = ");
		String owner = this.getTableOwner();
		
		// With no owner, DB2's USER special register supplies the schema, so only the table name
		// is bound as a parameter.
		if(owner == null)
			sb.append("user ");
		else
			sb.append("? ");
		sb.append("and c.tabname=?");
		
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement(sb.toString());
            logger.debug("Statement created");
			logger.debug(new StringBuffer().append("executing query: ").append(sb.toString()).toString());
            int paramIndex = 1;
            if(owner != null)
                stmt.setString(paramIndex++, owner);
            stmt.setString(paramIndex, this.getTableName());
            rs = stmt.executeQuery();
            // The first matching column is returned as a one-element list.
            if(rs.next())
            {
                final String col = rs.getString(1);
                logger.debug(new StringBuffer().append("primary key column = ").append(col).toString());
                final ArrayList list = new ArrayList();
                list.add(col);
                return list;
            }
        }
        catch(final SQLException e)
        {
            // SQL errors become MissingPrimaryKeyException carrying the query text, SQLState and
            // message.
            throw new MissingPrimaryKeyException(new StringBuffer().append("Invalid primary key metadata query: ").append(sb).append(" SQLState:").append(e.getSQLState()).append(" Message:").append(e.getMessage()).toString());	        
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(final Exception e){}
                logger.debug("ResultSet closed");
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch(final Exception e){}
                logger.debug("Statement closed");
            }
        }
        // Reached when the catalog query returns no row.
        throw new MissingPrimaryKeyException(new StringBuffer().append("Invalid primary key metadata query: ").append(sb).toString());
    }
}
