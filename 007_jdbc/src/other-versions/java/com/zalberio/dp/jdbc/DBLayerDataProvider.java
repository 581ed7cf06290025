package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProviderEX;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.cu;
import com.zalberio.dp.util.es;
import com.zalberio.mapj.ci;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.PurgeableCache;
import com.zalberio.xmlprot.mxtj.bm;
import com.zalberio.xmlprot.mxtj.vh;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A data provider for JDBC that implements the DataProviderEX interface
 * methods except queryInRegion(Geometry) and queryInRect, relying on those
 * methods being implemented in vendor-specific subclasses.
 */
public abstract class DBLayerDataProvider implements UpdateableDataProvider,DataProviderEX
{
    private static PurgeableCache tableInfoCache = new PurgeableCache(50);
    private static int cacheHits = 0;
    private static int cacheMisses = 0;

    static {
        ci.getLog().info("Initialized server table info cache to size 50");
    }

    private String url = null;
    private Properties properties = null;

    /** the connection of the update running on this thread, which deletes and adds in one transaction */
    private final ThreadLocal updateConnection = new ThreadLocal();

    /** Constructor
     * @param url  Jdbc connect string
     * @param properties
     * @param driverClass  for Jdbc Driver
     * @throws java.lang.Exception
     */
    protected DBLayerDataProvider(String url,Properties properties,String driverClass) throws Exception {
        this.url = url;
        this.properties = properties;
        if(driverClass != null)
            Class.forName(driverClass);    // load the JDBC driver class
    }


    /** Query all features in the table.
     *
     * @param tableDescHelper eg table name.
     * @param columnNames
     * @param coordSys
     * @param params values that alter the query
     * @return  a feature set
     */
    public final FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columnNames,
                                     CoordSys coordSys, QueryParams params) throws Exception
    {
        DBLayerTableInfo tableInfo;
        Connection con=null;
        String query;
        con=getConnection();
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper)tableDescHelper;
        try {
            if (dbTableDescHelper.isQueryLayer())
            {
                tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);
                query = tableInfo.getQueryString();
            }
            else
            {
                tableInfo = getOrLoadTableInfo(dbTableDescHelper, con);
                query = fe.getSelectClause(columnNames, tableInfo, params)
                    + " FROM "
                    + tableInfo.getQuotedOwnerTableName();
            }
        	return queryFeatures(query, tableInfo, coordSys, con, params);
        } catch (Exception e){
            releaseConnection(con);
            throw e;
        }
    }

    /** Query all feature within a distance centered at a point.
     *
     * @param tableDescHelper name of table or query expression
     * @param columnNames
     * @param coordSys of output/center point
     * @param center center point
     * @param distance
     * @param tu units to use for distance
     * @param params query parameters
     * @return FeatureSet
     * @throws java.lang.Exception
     */
    public final FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columnNames,
                                     CoordSys coordSys, DoublePoint center, double distance,
                                     Unit tu, QueryParams params) throws Exception
    {
        FeatureSet rfs;
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper) tableDescHelper;
        if (dbTableDescHelper.isQueryLayer())
        {
            Connection con = getConnection();
            DBLayerTableInfo tableInfo;
            try {
                tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);            
                rfs = queryFeatures(tableInfo.getQueryString(),
                                 tableInfo, coordSys, con, params);
            } catch (Exception e){
                releaseConnection(con);
                throw e;
            }
        }
        else
        {
            Geometry region = cu.CreateCircularRegion(coordSys, center, distance, tu);
            rfs = queryInRegion(tableDescHelper, columnNames, coordSys, region, params);
        }
        return rfs;
    }

    /** Query all features within a region, filtered by attribute conditions.
     *
     * @param tableDescHelper name of table or query expression
     * @param columnNames
     * @param coordSys of output
     * @param filterRegion to filter results with
     * @param ANDattributes
     * @param ORattributes
     * @param NOTattributes
     * @param params query parameters
     * @return FeatureSet
     * @throws java.lang.Exception
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columnNames,
                                        CoordSys coordSys, Geometry filterRegion,List ANDattributes,List ORattributes,List NOTattributes,QueryParams params) throws Exception{
      String whereClause = "";
      DBTableDescHelper dbTableDescHelper = (DBTableDescHelper) tableDescHelper;
      if(params == null)
          params = new QueryParams();

      Connection con = this.getConnection();
      try {
        whereClause = fi.attributesWhere(ANDattributes,ORattributes,NOTattributes,new DBLayerTableInfo(dbTableDescHelper,con),false);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw ex;
      } finally {
        releaseConnection(con);
      }
      return queryInRegion(tableDescHelper,columnNames,coordSys,filterRegion,whereClause, params);
    }

    /** Not supported by this provider.
     *
     * @param tableDescHelper
     * @param columnNames
     * @param coordSys
     * @param filterRegion
     * @param whereclause
     * @param params
     * @return
     * @throws java.lang.Exception
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
                                    String[] columnNames, CoordSys coordSys,
                                    Geometry filterRegion, String whereclause,
                                    QueryParams params) throws Exception
    {
      throw new java.lang.UnsupportedOperationException(
          "Data Provider does not implement this method");
    }

    /** Query features at a point by querying the bounding box around the
     * point and wrapping the result.
     *
     * @param tableDescHelper
     * @param columnNames
     * @param coordSys
     * @param point
     * @param pointCoordSys
     * @param params
     * @return FeatureSet
     * @throws java.lang.Exception
     */
    public final FeatureSet queryAtPoint(TableDescHelper tableDescHelper,
                                        String[] columnNames,
                                        CoordSys coordSys, DoublePoint point,
                                        CoordSys pointCoordSys,
                                        QueryParams params) throws Exception
    {
        FeatureSet rfs;
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper) tableDescHelper;
        if(params == null)
            params = new QueryParams();

        if (dbTableDescHelper.isQueryLayer())
        {
            DBLayerTableInfo tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);
            Connection con = getConnection();
            try {
                rfs = queryFeatures(tableInfo.getQueryString(), tableInfo, coordSys, con, params);
            } catch (Exception e){
                releaseConnection(con);
                throw e;
            }
        }
        else
        {
            // copy the params, forcing geometry and an MBR search
            QueryParams inRectParams = new QueryParams(params);
            inRectParams.setGeometry(true);
            inRectParams.setSearchType(SearchType.mbr);
            DoubleRect rect = cu.CreateBoxForPoint(point,
                coordSys,
                pointCoordSys,
                6);
            // issue a query in rect
            FeatureSet frs = queryInRect(tableDescHelper, columnNames, coordSys,
                rect, inRectParams);
            // wrap the query result
            rfs = new ix(frs, point, rect, params);
        }
        return rfs;
    }

    /** Fetch a FeatureSet by primary keys.
     *
     * @param tableDescHelper
     * @param columnNames
     * @param coordSys
     * @param primaryKeys
     * @param params
     * @return
     * @throws java.lang.Exception
     */
    public final FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper,
                                        String[] columnNames,
                                        CoordSys coordSys,
                                        PrimaryKey[] primaryKeys,
                                        QueryParams params) throws Exception
    {
        DBLayerTableInfo tableInfo;
        String query;
        Connection con = null;
        con=getConnection();
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper)tableDescHelper;
        try {
        if (dbTableDescHelper.isQueryLayer())
        {
            tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);
            query = tableInfo.getQueryString();
        }
        else
        {
            tableInfo = getOrLoadTableInfo(
                                    dbTableDescHelper, con);

            query = fe.getSelectClause(columnNames, tableInfo, params)
                + " FROM "
                + tableInfo.getQuotedOwnerTableName();
            query = query
                + fi.keyWhere(tableInfo, primaryKeys);
            }
        	return queryFeatures(query, tableInfo, coordSys, con, params);
        }catch (Exception e){
            releaseConnection(con);
            throw e;
        }

    }

    /** Query by attribute.
     *
     * @param tableDescHelper
     * @param columnNames
     * @param coordSys
     * @param query
     * @param expression
     * @param params
     * @return
     * @throws java.lang.Exception
     */
    public final FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
                                        String[] columnNames,
                                        CoordSys coordSys,
                                        Attribute query,
                                        String expression,
                                        QueryParams params) throws Exception
    {
        DBLayerTableInfo tableInfo;
        String sql = "";
        Connection con=null;
        con=getConnection();
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper)tableDescHelper;
        try {
            if (dbTableDescHelper.isQueryLayer()) {
            	tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);
            	sql = tableInfo.getQueryString();
            }
            else{
            	tableInfo = getOrLoadTableInfo((DBTableDescHelper) tableDescHelper, con);
            	sql = fe.getSelectClause(columnNames, tableInfo, params)
                			+ " FROM "
                			+ tableInfo.getQuotedOwnerTableName();
            	sql = sql + " WHERE " + fi.attributeWhere(expression, query, tableInfo);
            }

            return queryFeatures(sql, tableInfo, coordSys, con, params);
        } catch (Exception e){
            releaseConnection(con);
            throw e;
        }
    }

    /** Query by a set of attribute conditions combined with AND, OR and NOT.
     *
     * @param tableDescHelper
     * @param transformer
     * @param names
     * @param ANDs
     * @param ORs
     * @param NOTs
     * @param params
     * @return
     * @throws java.lang.Exception
     */
    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys transformer, List names, List ANDs, List ORs,
            List NOTs, QueryParams params) throws Exception {

        DBLayerTableInfo tableInfo;
        String sql = "";
        Connection con=null;
        con=getConnection();
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper)tableDescHelper;
        try {
            if (dbTableDescHelper.isQueryLayer()) {
            	tableInfo = new DBLayerTableInfo(dbTableDescHelper, null);
            	sql = tableInfo.getQueryString();
            }
            else{
            	tableInfo = getOrLoadTableInfo(dbTableDescHelper, con);
            	sql = fe.getSelectClause(names, tableInfo, params)
                			+ " FROM "
                			+ tableInfo.getQuotedOwnerTableName();
            	sql = sql + " WHERE " + fi.attributesWhere(ANDs, ORs, NOTs, tableInfo, false);
            }

            return queryFeatures(sql, tableInfo, transformer, con, params);
        } catch (Exception e){
            releaseConnection(con);
            throw e;
        }


    }

    /** Basic stats on a column.
     *
     * @param tableDescHelper
     * @param columnName
     * @param params
     * @return
     * @throws java.lang.Exception
     */
    public final ColumnStatistics queryForColumnStatistics
                                    (TableDescHelper tableDescHelper,
                                    String columnName,
                                    QueryParams params) throws Exception
    {
        DBTableDescHelper dbTableDescHelper = (DBTableDescHelper)tableDescHelper;
        Connection connection = null;
        Statement statement = null;
        DBLayerTableInfo tableInfo =
                (DBLayerTableInfo)getTableInfo(dbTableDescHelper);
        int columnIndex = tableInfo.getColumnIndex(columnName);
        int columnType =
                tableInfo.getColumnType(columnIndex);
        ColumnStatistics result = null;

        // only attempt to do query for column statistics if numeric
        // all others will do it the brute force way
        if (columnType == 9
            || columnType == 6
            || columnType == 5
            || columnType == 4
            || columnType == 3)
        {
            try
            {
                connection = getConnection();
                columnName = tableInfo.getColumnName(columnIndex);
                String sql =
                    "SELECT MIN(" + columnName + "), "
                    + "MAX(" + columnName + "), "
                    + "COUNT(" + columnName + "), "
                    + "AVG(" + columnName + "), "
                    + "SUM(" + columnName + "), "
                    + "SUM(" + columnName + " * " + columnName + ") "
                    + "FROM " + tableInfo.getQuotedOwnerTableName();
                statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                rs.next();
                Attribute min = new Attribute(rs.getDouble(1));
                Attribute max = new Attribute(rs.getDouble(2));
                int count = rs.getInt(3);
                double avg = rs.getDouble(4);
                double sum = rs.getDouble(5);
                double sumSquare = rs.getDouble(6);
                rs.close();
                double stdDev = Math.sqrt((sumSquare - ((sum * sum) / count)) / (count - 1));
                Histogram histogram = new Histogram(min, max);
                sql = "SELECT " + columnName
                    + " FROM " + tableInfo.getQuotedOwnerTableName()
                    + " WHERE " + columnName + " IS NOT NULL";
                rs = statement.executeQuery(sql);
                List values = new ArrayList();
                while (rs.next())
                {
                    Attribute attr = new Attribute(rs.getDouble(1));
                    histogram.addValue(attr);
                    values.add(attr);
                }
                rs.close();
                result = new es(min, max, count, avg, stdDev,
                                         histogram, values);
            }
            finally
            {
                if (statement != null) statement.close();
                if (connection != null) releaseConnection(connection);
            }
        }
        else
        {
            // Brute force the column statistics by doing a standard
            // query of the entire feature set and then calculating the
            // statistics from the result set.
            result = new BruteForceColumnStatistics(this,
                dbTableDescHelper, columnName);
        }
        return result;
    }

    /**
     * Gets the TableInfo for a table.  Obtains the connection and calls the
     * methods that are different for each JDBC driver.  If the TabInfo has
     * already been obtained, the method returns a cached version.
     *
     * @param tableDescHelper
     * @return
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    public final TableInfo getTableInfo(TableDescHelper tableDescHelper)
        throws SQLException, Exception
    {
        DBLayerTableInfo result = getCachedTableInfo(
                (DBTableDescHelper)tableDescHelper);
        if (result == null)
        {
            Connection connection = getConnection();
            try{
                result = loadAndCacheTableInfo((DBTableDescHelper)	tableDescHelper, connection);
            }
            finally
            {
                releaseConnection(connection);
            }
        }
        return result;
    }

    /**
     * Fetches the table information from the driver and caches the result
     * for future reference.
     * @param tableDescHelper
     * @param connection
     * @return
     * @throws java.lang.Exception
     * @throws java.sql.SQLException
     */
    private DBLayerTableInfo loadAndCacheTableInfo(DBTableDescHelper tableDescHelper, Connection connection )
            throws Exception, SQLException {
        DBLayerTableInfo tableInfo = readTableInfo
                (tableDescHelper, connection);

        if (tableDescHelper.isTableLayer())
        {
            Integer hashCode = getCacheKey(tableDescHelper);
            synchronized (tableInfoCache)
            {
                tableInfoCache.put(hashCode, tableInfo);
            }
        }
        return tableInfo;
    }

    /**
     * Gets the table information from the cache or reads it from the driver.
     * Reports the number of cache hits and misses once more than 20
     * requests have been counted.
     *
     * @param tableDescHelper
     * @param connection
     * @return
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    protected DBLayerTableInfo getOrLoadTableInfo(
                DBTableDescHelper tableDescHelper, Connection connection)
            throws SQLException, Exception
    {
        DBLayerTableInfo tableInfo = getCachedTableInfo
                (tableDescHelper);
        if (tableInfo == null)
        {
            cacheMisses++;
            tableInfo = loadAndCacheTableInfo(tableDescHelper, connection);
        }
        else
        {
            cacheHits++;
        }

        if ((cacheHits + cacheMisses) > 20)
        {
            if (ci.getLog().isInfoEnabled())
            {
                ci.getLog().info("Server table info cache performance: "
                        + "hits = " + cacheHits + "  misses = " + cacheMisses);
            }
            cacheHits = 0;
            cacheMisses = 0;
        }
        return tableInfo;
    }

    /**
     * Generate a cache key for a given table.
     * @param tableDescHelper
     * @return
     */
    private Integer getCacheKey(DBTableDescHelper tableDescHelper) {
        ArrayList array = new ArrayList(3);
        array.add(((TableDescHelperImpl)tableDescHelper).getParamList().toString());	
	
        array.add(url);
        array.add(properties);

        Integer hashCode = new Integer(array.hashCode());
        return hashCode;
    }

    /**
     * Looks up the TableInfo for a given table in the cache.
     * Does not go to the driver if the TabkleInfo is not in the cache.
     *
     * @param tableDescHelper
     * @return null on miss
     * @throws java.lang.Exception
     */
    private DBLayerTableInfo getCachedTableInfo
                                (DBTableDescHelper tableDescHelper)
            throws Exception
    {
        DBLayerTableInfo tableInfo = null;
        if (tableDescHelper.isTableLayer())
        {
            Integer hashCode = getCacheKey(tableDescHelper);
            synchronized (tableInfoCache)
            {
                tableInfo = (DBLayerTableInfo) tableInfoCache.get(hashCode);
            }
        }
        return tableInfo;
    }

    /**
     * Abstract method that reads the TableInfo for a given table.  Called on
     * a cache miss.
     *
     * @param tableDescHelper
     * @param con
     * @return
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    protected abstract DBLayerTableInfo readTableInfo(
                DBTableDescHelper tableDescHelper, Connection con)
            throws SQLException, Exception;

    /**
     * Abstract method that does the actual query.
     *
     * @param query
     * @param tableInfo
     * @param coordSys
     * @param con
     * @param params
     * @return
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    protected abstract FeatureSet queryFeatures(String query,
                  DBLayerTableInfo tableInfo, CoordSys coordSys,
                  Connection con, QueryParams params)
            throws SQLException, Exception;

    public void dispose()
    {
    }

    /**
     * Sets the geometry into a prepared statement.  The method is abstract
     * because each JDBC driver has different ways of doing this.
     * @param statement
     * @param parameterIndex
     * @param geometry
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    protected abstract void setGeometry(PreparedStatement statement,
                                     int parameterIndex, Geometry geometry)
            throws SQLException, Exception;

    protected Connection getConnection() throws Exception {
        if (updateConnection.get() != null) return (Connection) updateConnection.get();
        return ConnectionFactory.getConnection(url, properties);
    }

    protected void releaseConnection(Connection con) throws Exception
    {
        if (con != updateConnection.get()) ConnectionFactory.putConnection(con);
    }

    public void createTable(TableInfo dbTableInfo)
        throws SQLException, Exception
    {
        throw new UnsupportedOperationException
                ("Create table not supported for JDBC data sources.");
    }

    public PrimaryKey addFeature(TableDescHelper tableDescHelper,
                                 Feature feature)
        throws SQLException, Exception
    {
        Connection connection = getConnection();
        PreparedStatement preparedStatement = null;
        Statement stmt = null;
        PrimaryKey result = null;

        try
        {
            DBLayerTableInfo tableInfo = getOrLoadTableInfo(
                (DBTableDescHelper)tableDescHelper, connection);

            if (tableInfo.getColumnCount() != feature.getAttributeCount())
            {
                throw new Exception(
                "Fail to add feature to table: " + tableInfo.getTableName()
                + "\nThe feature Attribute array does not match the TableInfo"
                + " column name array");
            }

          stmt = connection.createStatement();
          ArrayList roCols = getReadOnlyColumns(tableInfo, stmt);

          StringBuffer columnNames = new StringBuffer();
          columnNames.append("INSERT INTO ")
            .append(tableInfo.getQuotedOwnerTableName())
            .append(" (");
            String comma = "";

            StringBuffer columnValues = new StringBuffer();
            columnValues.append(" VALUES (");
            ArrayList attributeValues = new ArrayList();

            for (int i = 0; i < tableInfo.getColumnCount(); i++)
            {
                String columnName = tableInfo.getColumnName(i);
                Attribute attr = feature.getAttribute(i);

                if (!roCols.contains(columnName))
                {
                    columnNames.append(comma).append(columnName);
                    if (attr == null || attr.isNull())
                    {
                        columnValues.append(comma).append("NULL");
                    }
                    else
                    {
                        int type = attr.getType();
                        switch (type)
                        {
                            case 7: // string attribute
                                String value = attr.getString();
                                columnValues.append(comma).append("?");
                                attributeValues.add(value);
                                break;
                            case 8: // date attribute
                                Date date = new Date(attr.getDate().getTime());
                                columnValues.append(comma).append("?");
                                attributeValues.add(date);
                                break;
                            default:
                                columnValues.append(comma).append(attr.getString());
                        }
                    }
                    comma = ", ";
                }
            }

          Geometry geom = feature.getGeometry();
          if (geom != null && !tableInfo.isXYLayer())
          {
            if (!geom.getCoordSys().equivalent(tableInfo.getCoordSys()))
            {
              throw new Exception("Fail to add feature to table: " +
                                  tableInfo.getTableName() +
                                  "\nThe feature geometry coordinate system does not match the table coordinate system");
            }
            columnNames.append(comma).append(tableInfo.getSpatialColumn());
            columnValues.append(comma).append("?");
            comma = ", ";
          }

          String renditionString = null;
          String labelRenditionString = null;

          if (feature.getRendition() != null &&
              tableInfo.getFeatureRenditionColumnType() == RenditionType.mapxtreme)
          {
            columnNames.append(comma).append(tableInfo.getFeatureRenditionColumn());
            columnValues.append(comma).append("?");
            comma = ", ";
            renditionString = bm.createXmlString(vh.VERSIONED_STYLE, feature.getRendition());
          }

          if (feature.getLabelRendition() != null &&
              tableInfo.getLabelRenditionColumnType() == RenditionType.mapxtreme)
          {
            columnNames.append(comma).append(tableInfo.getLabelRenditionColumn());
            columnValues.append(comma).append("?");
            labelRenditionString = bm.createXmlString(vh.VERSIONED_STYLE, feature.getLabelRendition());
          }

          columnNames.append(")");
          columnValues.append(")");

          String statementString = columnNames.toString() + columnValues.toString();
  		  int paramCount = 1;

          preparedStatement = connection.prepareStatement(statementString);

          // bind the parameters in placeholder order: attributes, geometry, rendition, label rendition
          for (int j = 0; j < attributeValues.size(); j++)
          {
            Object attributeValue = attributeValues.get(j);
            if (attributeValue instanceof Date)
            {
              preparedStatement.setDate(paramCount, (Date) attributeValue);
            }
            else
            {
              preparedStatement.setString(paramCount, (String) attributeValue);
            }
            paramCount++;
          }
          if (geom != null && !tableInfo.isXYLayer())
          {
            setGeometry(preparedStatement, paramCount, geom);
            paramCount++;
          }

          if (renditionString != null)
          {
            preparedStatement.setString(paramCount, renditionString);
            paramCount++;
          }

          if (labelRenditionString != null)
            preparedStatement.setString(paramCount, labelRenditionString);


          if(ci.getLog().isDebugEnabled())
          {
            ci.getLog().debug("Add feature: " + statementString);
          }
          preparedStatement.setEscapeProcessing(true);
          preparedStatement.executeUpdate();
        }
        finally
        {
            if (stmt != null) stmt.close();
            if (preparedStatement != null) preparedStatement.close();
            releaseConnection(connection);
        }
        return result;
    }

    /* Collects the names of the read-only and auto-increment columns of the
       target table; these are left out of inserts. */
    protected ArrayList getReadOnlyColumns(DBLayerTableInfo tableInfo, Statement stmt) throws SQLException {
        ArrayList readOnlyCols = new ArrayList();
        String q = "select * from " + tableInfo.getQuotedOwnerTableName() + " where abs(1)=2";
        ResultSet rs = stmt.executeQuery(q);
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i=1; i<=rsmd.getColumnCount(); i++)
        {
            if (rsmd.isReadOnly(i) || rsmd.isAutoIncrement(i)) readOnlyCols.add(rsmd.getColumnName(i));
        }
        return readOnlyCols;
    }

    public PrimaryKey addFeature(TableDescHelper tableDescHelper,
                                 Feature feature,
                                 boolean getNewFeature)
         throws Exception
    {
        return addFeature(tableDescHelper, feature);
    }

    public PrimaryKey updateFeature(TableDescHelper tableDescHelper,
                                    PrimaryKey key, Feature feature)
        throws SQLException, Exception
    {
        Connection con = getConnection();
        boolean autoCommit = con.getAutoCommit();
        try {
            con.setAutoCommit(false);
            updateConnection.set(con);
            deleteFeature(tableDescHelper, key);
            PrimaryKey result = addFeature(tableDescHelper, feature);
            con.commit();
            return result;
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            updateConnection.set(null);
            con.setAutoCommit(autoCommit);
            releaseConnection(con);
        }
    }

    public final void deleteFeature(TableDescHelper tableDescHelper,
                             PrimaryKey key)
        throws SQLException, Exception
    {
        DBLayerTableInfo tableInfo;
        Connection con=null;
        con=getConnection();
        Statement statement = null;
        try {
        	tableInfo = getOrLoadTableInfo((DBTableDescHelper)tableDescHelper, con);

        	String query = "DELETE FROM " + tableInfo.getQuotedOwnerTableName();
        	query = query + fi.keyWhere(tableInfo, key);

        	statement = con.createStatement();
        	statement.execute(query);
    	}catch (Exception e){
    		throw e;
       	}finally{
	       	if (statement != null) statement.close();
	       	if (!con.getAutoCommit() && con != updateConnection.get()) con.commit();
      		releaseConnection(con);
       	}

       	return;
    }

    public final void destroyTable(TableDescHelper tableDescHelper)
        throws SQLException, Exception
    {
        throw new UnsupportedOperationException
                ("Destroy table not supported for JDBC data sources.");
    }

    /**
     * Clears the cached table info objects.
     */
    public static final void clearTableInfoCache()
    {
        tableInfoCache.clear();
    }

    public abstract FeatureSet queryInRegion(TableDescHelper tableDescHelper,
                                             String[] columnNames, CoordSys coordSys,
                                             Geometry filterRegion, QueryParams params)
            throws Exception;

    public abstract FeatureSet queryInRect(TableDescHelper tableDescHelper,
                                           String[] columnNames, CoordSys coordSys,
                                           DoubleRect rect, QueryParams params)
            throws Exception;
}
