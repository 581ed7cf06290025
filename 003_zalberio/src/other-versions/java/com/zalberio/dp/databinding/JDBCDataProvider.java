package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jdbc.DBConnection;
import com.zalberio.dp.util.ColumnStatisticsImpl;
import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.UnavailableResourceException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A non-spatial DataProvider that reads attribute data from a JDBC database.
 *
 */
public class JDBCDataProvider implements DataProvider, Serializable
{
    private static final String POOL_URL_PREFIX = "jdbc:mipool:";
    private static final String SPATIAL_UNSUPPORTED_MESSAGE = "Spatial queries are not valid using this data provider.";
    
    private String url;
    private Properties connectionProperties;
    private String driverClass;
    private MIConnectionPoolManager poolManager = null;
    private DBConnection dbConnection;

    /**
     * Creates the provider. If the url starts with jdbc:mipool: the connection
     * is obtained from the pool manager, otherwise a connection is made with
     * the given driver class.
     * 
     * @param jdbcUrl The JDBC URL for the database
     * @param properties Properties to set on the jdbc connection object to be created  
     * @param driverClass The driver class name to use to make the connection
     */
    public JDBCDataProvider(String jdbcUrl, Properties properties, String driverClass)
    {
        this.url = jdbcUrl;
        this.connectionProperties = properties;
        this.driverClass = driverClass;
    }

    /**
     * Connection pool to use for obtaining your connection when the url
     * starts with jdbc:mipool:.
     * @param poolManager A connection manager to manage the database connection.
     */
    public void setConnectionPoolManager(MIConnectionPoolManager poolManager)
    {
        this.poolManager = poolManager;
    }

    /**
     * Ensures an internal DBConnection object is ready for use.
     */
    protected void ensureConnected () throws Exception
    {
        if (this.dbConnection != null)
            return;
        if (this.url.startsWith(POOL_URL_PREFIX))
        {
            if (this.poolManager == null)
                throw new UnavailableResourceException("Pool manager unavailable");
            String reg = url.substring(POOL_URL_PREFIX.length());
            this.dbConnection = this.poolManager.getDBConnection(reg);
            if (this.dbConnection == null)
            {
                String msg = "The resource: " + reg
                    + " is not registered with the pool manager";

                throw new UnavailableResourceException(msg);
            }
        }
        else
        {
            this.dbConnection = new DBConnection(driverClass, url, connectionProperties, 0, 0, 0);
        }
    }

    /**
     * Acquires a connection to the underlying database in use by this driver.
     * Note that the connection should be returned by calling
     * returnConnection().
     * @return The database connection
     * @see JDBCDataProvider#returnConnection(Connection)
     */
    Connection getConnection() throws Exception
    {
        if (this.dbConnection == null)
            ensureConnected();
        return this.dbConnection.getPhysicalConnection();
    }

    /**
     * Return a connection to the connection pool.
     * @param conn The connection that was obtained from getConnection().
     */
    void returnConnection(Connection conn) throws Exception
    {
        if (this.dbConnection == null)
            ensureConnected();
        this.dbConnection.addPhysicalConnectionToPool(conn);
    }

    /**
     * Does nothing.
     */
    public void dispose() throws Exception
    {
    }

    /**
     * Not supported.
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param rect Area to provide search in
     * @param params QueryParams to apply (ignored)
     * @return Always throws Exception
     * @throws Exception always, indicating that geographic queries are not
     * supported by this driver.
     */
    public FeatureSet queryInRect( 
        TableDescHelper desc, String[] selectList, CoordSys indexCoordSys, 
        DoubleRect rect, QueryParams params) throws Exception
    {
        throw new Exception(SPATIAL_UNSUPPORTED_MESSAGE);
    }

    /**
     * Not supported.
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param center Center point of search radius
     * @param radius Radius to use in query.
     * @param units Units for the given radius.
     * @param params QueryParams to apply (ignored)
     * @return Always throws Exception
     * @throws Exception always, indicating that geographic queries are not
     * supported by this driver.
     */
    public FeatureSet queryInRadius( 
        TableDescHelper desc, String[] selectList, CoordSys indexCoordSys, 
        DoublePoint center, double radius, Unit units, 
        QueryParams params) throws Exception
    {
        throw new Exception(SPATIAL_UNSUPPORTED_MESSAGE);
    }
    
    /**
     * Not supported.
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param region A Geometry to use to find intersecting features.
     * @param params QueryParams to apply (ignored)
     * @return Always throws Exception
     * @throws Exception always, indicating that geographic queries are not
     * supported by this driver.
     */
    public FeatureSet queryInRegion( 
        TableDescHelper desc, String[] selectList, CoordSys indexCoordSys, 
        Geometry region, QueryParams params) throws Exception
    {
        throw new Exception(SPATIAL_UNSUPPORTED_MESSAGE);
    }

    /**
     * Not supported.
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param pt A point on which to search.
     * @param inputCoordSys CoordSys of the point
     * @param queryParams QueryParams to apply (ignored)
     * @return Always throws Exception
     * @throws Exception always, indicating that geographic queries are not
     * supported by this driver.
     */
    public FeatureSet queryAtPoint(TableDescHelper desc, String[] selectList, 
        CoordSys indexCoordSys, DoublePoint pt, CoordSys inputCoordSys, 
        QueryParams queryParams) throws Exception
    {
        throw new Exception(SPATIAL_UNSUPPORTED_MESSAGE);
    }
                
    /**
     * Queries an underlying database on the following query String:<br>
     * SQL="SELECT selectList FROM table"
     * 
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param params QueryParams to apply (ignored)
     * @return The resulting feature set
     * @throws Exception If an error occurs executing the query.
     */
    public FeatureSet queryAll(TableDescHelper desc, String[] selectList, 
        CoordSys indexCoordSys, QueryParams params) throws Exception
    {
        JDBCTableDescHelper jdbdesc = (JDBCTableDescHelper) desc;
        StringBuffer query = new StringBuffer();
        appendSelectList(query, selectList);
        query.append(" FROM ");
        query.append(jdbdesc.getTableName());
        return executeQuery2(query.toString(), desc);
    }

    /**
     * Queries an underlying database on the following query String:<br>
     * SQL="SELECT selectList FROM table WHERE key1=keyValue1 AND key2=keyValue2 ..."
     * 
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param primaryKey PK value constraint.
     * @param queryParams QueryParams to apply (ignored)
     * @return The resulting feature set
     * @throws Exception If an error occurs executing the query.
     */
    public FeatureSet queryByPrimaryKey( 
        TableDescHelper desc, String[] selectList, CoordSys indexCoordSys, 
        PrimaryKey[] primaryKey, QueryParams queryParams) throws Exception
    {
        JDBCTableDescHelper jdbdesc = (JDBCTableDescHelper) desc;
        StringBuffer query = new StringBuffer();
        appendSelectList(query, selectList);
        query.append(" FROM ");
        query.append(jdbdesc.getTableName());
        query.append(" WHERE ");
        String[] pkCols = jdbdesc.getPrimaryKeyColumns();
        TableInfo ti = getTableInfo(desc);
        List params = new ArrayList();
        
        for (int i=0; i<primaryKey.length; i++)
        {
            if (i>0) query.append(" OR ");
            for (int j=0; j<pkCols.length; j++)
            {
                if (j>0) query.append(" AND ");
                query.append(pkCols[j]);
                query.append("=?");
                params.add(parameterValue(primaryKey[i].getAttribute(j), ti, pkCols[j]));
            }
        }
        return executePreparedQuery(query.toString(), params, desc);
    }
    
    /**
     * Queries an underlying database on the following query String:<br>
     * SQL="SELECT selectList FROM table WHERE columnAlias=indexValue"
     * 
     * @param desc TableDescription to query
     * @param selectList Array of Strings indicating attributes to include in result.
     * @param indexCoordSys CoordSys for the rect
     * @param indexValue Attribute indicating lookup key.
     * @param columnAlias Name of column to use in lookup.
     * @param queryParams Query parameters to apply (ignored)
     * @return The resulting feature set
     * @throws Exception If an error occurs executing the query.
     */
    public FeatureSet queryByAttribute(TableDescHelper desc, String[] selectList, 
        CoordSys indexCoordSys, Attribute indexValue, String columnAlias, 
        QueryParams queryParams) throws Exception
    {
        JDBCTableDescHelper jdbdesc = (JDBCTableDescHelper) desc;
        TableInfo ti = getTableInfo(desc);
        if (ti.getColumnIndex(columnAlias) < 0)
            throw new Exception(columnAlias + " is not defined for this table.");
        StringBuffer query = new StringBuffer();
        appendSelectList(query, selectList);
        query.append(" FROM ");
        query.append(jdbdesc.getTableName());
        query.append(" WHERE ");
        query.append(columnAlias);
        query.append("=?");
        List params = new ArrayList();
        params.add(parameterValue(indexValue, ti, columnAlias));
        return executePreparedQuery(query.toString(), params, desc);
    }

    /**
     * Returns the value of the attribute as its text if both it and the
     * column are text, otherwise as a number if its text is numeric, or else
     * as its text.
     */
    private static Object parameterValue(Attribute value, TableInfo ti, String column)
        throws Exception
    {
        String text = value.toString();
        int index = ti.getColumnIndex(column);
        if (value.getType() == 7 && index >= 0 && ti.getColumnType(index) == 7)
            return text;
        try
        {
            return new BigDecimal(text.trim());
        }
        catch (NumberFormatException e)
        {
            return text;
        }
    }

    /**
     * Runs the query with the given parameter values; the returned feature set
     * keeps the connection, which is only returned here if the query fails.
     */
    private FeatureSet executePreparedQuery (String sqlString, List params, TableDescHelper desc)
        throws Exception
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement(sqlString);
            for (int i=0; i<params.size(); i++)
                stmt.setObject(i+1, params.get(i));
            ResultSet rs = stmt.executeQuery();
            return new ResultSetFeatureSet(rs, this, conn, desc);
        }
        catch (Exception e)
        {
            if (conn != null) returnConnection(conn);
            throw e;
        }
    }

    private void appendSelectList(StringBuffer query, String[] selectList)
    {
        query.append("SELECT ");
        for (int i=0; i<selectList.length; i++)
        {
            if (i>0) query.append(", ");
            //todo: do some quoting here...
            query.append(selectList[i]);
        }
    }

    /**
     * Runs the query; the returned feature set keeps the connection, which is
     * only returned here if the query fails.
     */
    private FeatureSet executeQuery2 (String sqlString, TableDescHelper desc)
        throws Exception
    {
        Statement stmt = null;
        Connection conn = null;
        try
        {
            conn = getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sqlString);
            return new ResultSetFeatureSet(rs, this, conn, desc);
        }
        catch (Exception e)
        {
            if (conn != null) returnConnection(conn);
            throw e;
        }
    }
    
    /**
     * Issues a query like this:<br>
     * SQL="SELECT <BR>MIN(COLUMN_NAME), MAX(COLUMN_NAME), COUNT(COLUMN_NAME), <BR>
     * AVG(COLUMN_NAME), SUM(COLUMN_NAME), SUM(COLUMN_NAME * COLUMN_NAME)<BR>
     * FROM TABLE"<BR>
     * and then std dev is computed as sqrt((sum2-sum*sum / count)/(count-1))
     * 
     * @param table Table to query
     * @param column Name of column to check.
     * @param queryParams Query parameters to apply (ignored)
     * @throws Exception if database access fails.
     * @return The column statistics.
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper table, 
        String column, QueryParams queryParams) throws Exception
    {
        JDBCTableDescHelper jdbdesc = (JDBCTableDescHelper) table;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            // Step 1: Get min, max, count, average, std deviation...
            conn = getConnection();
            stmt = conn.createStatement();
            StringBuffer query = new StringBuffer();
            query.append("SELECT ");
            query.append("MIN(");
            query.append(column);
            query.append("), ");
            query.append("MAX(");
            query.append(column);
            query.append("), ");
            query.append("COUNT(");
            query.append(column);
            query.append("), ");
            query.append("AVG(");
            query.append(column);
            query.append("), ");
            query.append("SUM(");
            query.append(column);
            query.append("), ");
            query.append("SUM(");
            query.append(column);
            query.append(" * ");
            query.append(column);
            query.append(") ");
            query.append("FROM ");
            query.append(jdbdesc.getTableName());
            
            ResultSet rs = stmt.executeQuery(query.toString());
            rs.next();
            Attribute min = new Attribute(rs.getDouble(1));
            Attribute max = new Attribute(rs.getDouble(2));
            int count = rs.getInt(3);
            double ave = rs.getDouble(4);
            double sum = rs.getDouble(5);
            double sumsquared = rs.getDouble(6);
            double stdDev = Math.sqrt(
                (sumsquared-sum*sum / count)/(count-1));
    
            // Step 2: Get histogram
            Histogram hist = new Histogram(min, max);
            stmt.close();
            stmt = conn.createStatement();
            query = new StringBuffer();
            query.append("SELECT ");
            query.append(column);
            query.append(" FROM ");
            query.append(jdbdesc.getTableName());
            rs = stmt.executeQuery(query.toString());
            while(rs.next()) hist.addValue(new Attribute(rs.getObject(1)));
            ColumnStatistics stats = new ColumnStatisticsImpl(
                min, max, count, ave, stdDev, hist);
    
            rs.close();
            return stats;
        }
        finally
        {
            try
            {
                if (stmt != null) stmt.close();
            }
            finally
            {
                if(conn != null) returnConnection(conn);
            }
        }
    }
    
    /**
     * Creates a TableInfo object from the table indicated by this table 
     * description.
     * @param desc TableDescription to query
     * @throws Exception if database access fails.
     * @return A new TableInfo containing this table's meta data.
     */    
    public TableInfo getTableInfo(TableDescHelper desc) throws Exception
    {
        JDBCTableDescHelper jdbdesc = (JDBCTableDescHelper) desc;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            // Use a dummy query to retrieve the meta data
            conn = getConnection();
            stmt = conn.createStatement();
            StringBuffer query = new StringBuffer();
            query.append("SELECT * FROM ");
            query.append(jdbdesc.getTableName());
            ResultSet rs = stmt.executeQuery(query.toString());
            TableInfo ti = buildTableInfo(jdbdesc, rs.getMetaData());
            rs.close();
            return ti;
        }
        finally
        {
            try
            {
                if (stmt != null) stmt.close();
            }
            finally
            {
                if (conn != null) returnConnection(conn);
            }
        }
    }
    
    TableInfo buildTableInfo(JDBCTableDescHelper desc, ResultSetMetaData meta)
        throws Exception
    {
        String[] columnNames = new String[meta.getColumnCount()];
        int[] columnTypes = new int[columnNames.length];
        
        String[] pkColumns;
        if (desc == null || desc.getPrimaryKeyColumns() == null)
            pkColumns = new String[0];
        else
            pkColumns = desc.getPrimaryKeyColumns();
        int[] pkIndices = new int[pkColumns.length];
        int pkIndex = 0;

        for (int i=0; i<meta.getColumnCount(); i++)
        {
            columnNames[i] = meta.getColumnName(i+1);
            
            for (int j=0; j<pkColumns.length; j++)
            {
                if (columnNames[i].equals(pkColumns[j]))
                {
                    pkIndices[pkIndex++] = i;
                    break;
                }
            }
            //todo: implement more mappings here.
            // Map the JDBC SQL type to the column type code of the table info
            switch (meta.getColumnType(i+1))
            {
                case Types.NUMERIC: 
                case Types.REAL: 
                case Types.DOUBLE:
                    columnTypes[i] = 6;
                    break;
                case Types.DECIMAL: 
                    columnTypes[i] = 9;
                    break;
                case Types.INTEGER: 
                case Types.SMALLINT:
                    columnTypes[i] = 4;
                    break;
                case Types.FLOAT: 
                    columnTypes[i] = 5;
                    break;
                case Types.DATE: 
                    columnTypes[i] = 8;
                    break;
                default: 
                    columnTypes[i] = 7;
            }
        }
        return new TableInfoImpl(
            desc != null ? desc.getTableName() : meta.getTableName(1), 
            desc != null ? desc.getCoordSys() : null,
            columnNames, columnTypes, columnNames.length, pkIndices, false);
    }    
}
