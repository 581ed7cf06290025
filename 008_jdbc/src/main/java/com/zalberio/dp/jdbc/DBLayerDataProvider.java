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
import com.zalberio.dp.util.ComputedColumnStatistics;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.Logger;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.LruCache;
import com.zalberio.xmlprot.mxtj.XmlObjectType;
import com.zalberio.xmlprot.mxtj.XmlSerializer;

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
 * Data provider base class for JDBC data sources.
 */
public abstract class DBLayerDataProvider implements UpdateableDataProvider,
        DataProviderEX {
    /**
     * Caches table info objects so that they need not be loaded on every query.
     */
    private static LruCache tableInfoCache = new LruCache(50);

    static {
        Logger.getLog().info("Initialized server table info cache to size 50");
    }

    /**
     * Cache hit counter
     */
    private static int cacheHits = 0;

    /**
     * Cache miss counter
     */
    private static int cacheMisses = 0;

    /**
     * The server URL.
     */
    private String url = null;

    /**
     * The misc properties object which will yield additional server
     * connection properties.
     */
    private Properties properties = null;


    /**
     * Constructor
     *
     * @param url Server URL
     * @param prop Miscellaneous server properties
     * @param driver JDBC driver class name
     * @throws Exception
     */
    protected DBLayerDataProvider(String url, Properties prop, String driver)
    throws Exception {
        this.url = url;
        this.properties = prop;

        if (driver != null) {
            Class.forName(driver);
        }
    }


    /**
     * @see com.zalberio.dp.DataProvider#queryAll(TableDescHelper, String[],
     *      CoordSys, QueryParams)
     */
    public final FeatureSet queryAll(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            QueryParams params)
            throws Exception {

        Connection con = openConnection();

        //get the table info, hopefully from the cache
        DBTableDescHelper dbDesc = (DBTableDescHelper) tableDescHelper;
        try {
            DBLayerTableInfo tableInfo;
            String sSQL;

            if (dbDesc.isQueryLayer()) {
                tableInfo = new DBLayerTableInfo(dbDesc, null);
                sSQL = tableInfo.getQueryString();
            } else {
                tableInfo = resolveTableInfo(dbDesc, con);
                sSQL = SelectClauseBuilder.getSelectClause(attribs, tableInfo,
                        params);
                sSQL += " FROM " + tableInfo.getQuotedOwnerTableName();
            }

            return executeQuery(sSQL, tableInfo, destCS, con, params);
        } catch (Exception e) {
            closeConnection(con);
            throw e;
        }
    }

    /**
     * @see com.zalberio.dp.DataProvider#queryInRadius(TableDescHelper, String[],
     *      CoordSys, DoublePoint, double, Unit, QueryParams)
     */
    public final FeatureSet queryInRadius(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            DoublePoint center,
            double radius,
            Unit radiusUnit,
            QueryParams params)
            throws Exception {

        DBTableDescHelper dbDesc = (DBTableDescHelper) tableDescHelper;
        FeatureSet results = null;

        if (dbDesc.isQueryLayer()) {
            Connection con = openConnection();

            try {
                DBLayerTableInfo tableInfo = new DBLayerTableInfo(dbDesc, null);
                results = executeQuery(tableInfo.getQueryString(), tableInfo,
                        destCS, con, params);
            } catch (Exception e) {
                closeConnection(con);
                throw e;
            }
        } else {
            Geometry geo = RegionFactory.CreateCircularRegion(destCS, center,
                    radius, radiusUnit);
            results = queryInRegion(tableDescHelper, attribs, destCS, geo, params);
        }

        return results;
    }

    /**
     * @see com.zalberio.dp.DataProviderEX#queryInRegion(TableDescHelper,
     *      String[], CoordSys, Geometry, List, List, List, QueryParams )
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            Geometry geo,
            List columns,
            List operators,
            List values,
            QueryParams params)
            throws Exception {

        String attribWhere = "";
        DBTableDescHelper dbTable = (DBTableDescHelper) tableDescHelper;

        if (params == null) {
            params = new QueryParams();
        }

        Connection con = openConnection();
        try {
            attribWhere = WhereClauseBuilder.attributesWhere(columns,
                    operators,
                    values,
                    new DBLayerTableInfo(dbTable, con),
                    false);
        } catch (Exception ex) {
        	ex.printStackTrace();
        	throw ex;
        } finally {
            closeConnection(con);
        }

        return queryInRegion(tableDescHelper, attribs, destCS, geo,
                attribWhere, params);
    }

    /**
     * @see com.zalberio.dp.DataProviderEX#queryInRegion(TableDescHelper,
     *      String[], CoordSys, Geometry, String, QueryParams)
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] attribs,
            CoordSys destCS, Geometry thisRegion, String sWhere, QueryParams params)
            throws Exception {
        throw new UnsupportedOperationException("Data Provider does not implement this method");
    }

    /**
     * @see com.zalberio.dp.DataProvider#queryInRegion(TableDescHelper, String[],
     *      CoordSys, Geometry, QueryParams)
     */
    public abstract FeatureSet queryInRegion(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            Geometry region,
            QueryParams params)
            throws Exception;

    /**
     * @see com.zalberio.dp.DataProvider#queryInRect(TableDescHelper, String[],
     *      CoordSys, DoubleRect, QueryParams)
     */
    public abstract FeatureSet queryInRect(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            DoubleRect envelope,
            QueryParams params)
            throws Exception;

    /**
     * @see com.zalberio.dp.DataProvider#queryAtPoint(TableDescHelper, String[],
     *      CoordSys, DoublePoint, CoordSys, QueryParams)
     */
    public final FeatureSet queryAtPoint(
            TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            DoublePoint point,
            CoordSys pointCS,
            QueryParams params)
            throws Exception {

        FeatureSet results = null;
        DBTableDescHelper dbTable = (DBTableDescHelper) tableDescHelper;

        if (params == null) {
            params = new QueryParams();
        }

        if (dbTable.isQueryLayer()) {
            DBLayerTableInfo tableInfo = new DBLayerTableInfo(dbTable, null);
            Connection con = openConnection();

            try {
                results = executeQuery(tableInfo.getQueryString(),
                        tableInfo, destCS, con, params);
            } catch (Exception e) {
                closeConnection(con);
                throw e;
            }
        } else {
            QueryParams queryParams = new QueryParams(params);
            queryParams.setGeometry(true);
            queryParams.setSearchType(SearchType.mbr);
            
            DoubleRect bounds = SearchBoxUtil.CreateBoxForPoint(point, destCS, pointCS, 6);
            
            FeatureSet noFilter = queryInRect(tableDescHelper, attribs, destCS, bounds,
                    queryParams);
            results = new PointFilteredFeatureSet(noFilter, point, bounds, params);
        }

        return results;
    }

    /**
     * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(TableDescHelper,
     *      String[], CoordSys, PrimaryKey[], QueryParams)
     */
    public final FeatureSet queryByPrimaryKey(
            TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            PrimaryKey[] keys,
            QueryParams params)
            throws Exception {

        String sSQL = null;
        Connection con = openConnection();

        //get the table info, hopefully from the cache
        DBTableDescHelper dbDesc = (DBTableDescHelper) tableDescHelper;

        try {
            DBLayerTableInfo tableInfo;

            if (dbDesc.isQueryLayer()) {
                tableInfo = new DBLayerTableInfo(dbDesc, null);
                sSQL = tableInfo.getQueryString();
            } else {
                tableInfo = resolveTableInfo(dbDesc, con);
                sSQL = SelectClauseBuilder.getSelectClause(attribs, tableInfo,
                        params);
                sSQL += " FROM " + tableInfo.getQuotedOwnerTableName();
                sSQL += WhereClauseBuilder.keyWhere(tableInfo, keys);
            }

            return executeQuery(sSQL, tableInfo, destCS, con, params);
        } catch (Exception e) {
            closeConnection(con);
            throw e;
        }
    }

    /**
     * @see com.zalberio.dp.DataProvider#queryByAttribute(TableDescHelper,
     *      String[], CoordSys, Attribute, String, QueryParams)
     */
    public final FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
            String[] attribs,
            CoordSys destCS,
            Attribute key,
            String columnName,
            QueryParams params)
            throws Exception {

        String sSQL = null;
        Connection con = openConnection();

        //get the table info, hopefully from the cache
        DBTableDescHelper dbDesc = (DBTableDescHelper) tableDescHelper;

        try {
            DBLayerTableInfo tableInfo;

            if (dbDesc.isQueryLayer()) {
                tableInfo = new DBLayerTableInfo(dbDesc, null);
                sSQL = tableInfo.getQueryString();
            } else {
                tableInfo = resolveTableInfo((DBTableDescHelper) tableDescHelper,
                        con);
                sSQL = SelectClauseBuilder.getSelectClause(attribs, tableInfo,
                        params);
                sSQL += " FROM " + tableInfo.getQuotedOwnerTableName();
                sSQL += " WHERE " +
                        WhereClauseBuilder.attributeWhere(columnName, key,
                                tableInfo);
            }

            return executeQuery(sSQL, tableInfo, destCS, con, params);
        } catch (Exception e) {
            closeConnection(con);
            throw e;
        }
    }

    /**
     * @see com.zalberio.dp.DataProviderEX#queryByAttributes(TableDescHelper,
     *      CoordSys, List, List, List, List, QueryParams)
     */
    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper,
            CoordSys destCS,
            List attribs,
            List columns,
            List operators,
            List values,
            QueryParams params)
            throws Exception {

        String sSQL = null;
        Connection con = openConnection();

        //get the table info, hopefully from the cache
        DBTableDescHelper dbDesc = (DBTableDescHelper) tableDescHelper;

        try {
            DBLayerTableInfo tableInfo;

            if (dbDesc.isQueryLayer()) {
                tableInfo = new DBLayerTableInfo(dbDesc, null);
                sSQL = tableInfo.getQueryString();
            } else {
                tableInfo = resolveTableInfo((DBTableDescHelper) tableDescHelper,
                        con);
                sSQL = SelectClauseBuilder.getSelectClause(attribs, tableInfo,
                        params);
                sSQL += " FROM " + tableInfo.getQuotedOwnerTableName();
                sSQL += " WHERE " +
                        WhereClauseBuilder.attributesWhere(columns, operators,
                                values, tableInfo, false);
            }

            return executeQuery(sSQL, tableInfo, destCS, con, params);
        } catch (Exception e) {
            closeConnection(con);
            throw e;
        }
    }

    /**
     * Calculates standard statistics for the specified column. For numeric
     * columns the database computes the aggregates; otherwise the entire
     * set of column values is brought back and counted locally.
     *
     * @param desc desc for the data table
     * @param columnName Column to get statistics for
     * @param params Query parameters
     * @return Statistics for the column
     * @throws Exception
     */
    public final ColumnStatistics queryForColumnStatistics(TableDescHelper desc,
            String columnName, 
            QueryParams params) 
            throws Exception {

        DBTableDescHelper dbDesc = (DBTableDescHelper)desc;
        ColumnStatistics statistics = null;

        //get the TableInfo
        DBLayerTableInfo info = (DBLayerTableInfo) getTableInfo(dbDesc);

        //Determine if column is of numeric type
        int colIndex = info.getColumnIndex(columnName);
        int colType = info.getColumnType(colIndex);
        boolean isNumeric = (colType == 9) ||
                (colType == 6) ||
                (colType == 5) ||
                (colType == 4) ||
                (colType == 3);

        if (!isNumeric) {
        	statistics = new BruteForceColumnStatistics(this, dbDesc, columnName, params);
        } else {
        	Connection con = null;
        	Statement st = null;
        	try {
        		if (colIndex < 0 || colIndex >= info.getColumnCount()) {
        			throw new IllegalArgumentException("Unknown column: " + columnName);
        		}
        		String column = info.getQuoteChar() + info.getColumnName(colIndex) + info.getQuoteChar();
        		con = openConnection();
        		String sql = "SELECT MIN(" + column + "), " + "MAX(" +
        		column + "), " + "COUNT(" + column + "), " +
        		"AVG(" + column + "), " + "SUM(" + column +
        		"), " + "SUM(" + column + " * " + column + ") " +
        		"FROM " + info.getQuotedOwnerTableName();

        		st = con.createStatement();
        		ResultSet rs = st.executeQuery(sql);

        		rs.next();
        		Attribute min = new Attribute(rs.getDouble(1));
        		Attribute max = new Attribute(rs.getDouble(2));
        		int count = rs.getInt(3);
        		double avg = rs.getDouble(4);
        		double sum = rs.getDouble(5);
        		double sumSqr = rs.getDouble(6);
        		rs.close();

        		//Calculate the standard deviation
        		double dev = (sumSqr - (sum * sum / count)) / (count - 1);
        		dev = Math.sqrt(dev);

        		//Calculate the histogram values
        		Histogram histo = new Histogram(min, max);

        		sql = "SELECT " + column + " FROM " +
                info.getQuotedOwnerTableName() + " WHERE " + column +
                " IS NOT NULL";
        		rs = st.executeQuery(sql);

        		List vals = new ArrayList();
        		while (rs.next()) {
        			Attribute a = new Attribute(rs.getDouble(1));
        			histo.addValue(a);
        			vals.add(a);
        		}

        		rs.close();

        		//Create the final result
        		statistics = new ComputedColumnStatistics(min, max, count,
        				avg, dev, histo, vals);

        	}
        	finally {
        		if (st != null) {
        			st.close();
        		}

        		if (con != null) {
        			closeConnection(con);
        		}
        	}

        }

        return statistics;
    }

    /**
     * get the table info, hopefully from the cache
     * @param tableDescHelper description of a table
     * @return a TableInfo
     * @throws SQLException
     * @throws Exception
     */
    public final TableInfo getTableInfo(TableDescHelper tableDescHelper) throws
            SQLException,
            Exception {

        DBLayerTableInfo tableInfo = getCachedTableInfo((DBTableDescHelper)
                tableDescHelper);

        if (tableInfo == null) {
            Connection con = openConnection();
            try {
                tableInfo = loadTableInfo((DBTableDescHelper) tableDescHelper,
                        con);
            } finally {
                closeConnection(con);
            }
        }

        return tableInfo;
    }

    /**
     * loadTableInfo
     * @param dbDesc Description of a table to load
     * @param con Connection to use to load the table information
     * @return a DBLayerTableInfo
     * @throws Exception
     * @throws SQLException
     */
    private DBLayerTableInfo loadTableInfo(DBTableDescHelper dbDesc,
            Connection con) throws
            Exception,
            SQLException {

        DBLayerTableInfo tableInfo = fetchTableInfo(dbDesc, con);

        if (dbDesc.isTableLayer()) {
            Integer key = getCacheKey(dbDesc);

            synchronized (tableInfoCache) {
                tableInfoCache.put(key, tableInfo);
            }
        }

        return tableInfo;
    }

    /**
     * Get the table information from the cache.
     * If not present, load it from the database and cache it.
     * @param dbDesc the table
     * @return a cached DBLayerTableInfo
     * @throws SQLException a Database error
     * @throws Exception 
     */
    protected DBLayerTableInfo resolveTableInfo(DBTableDescHelper dbDesc,
            Connection con)
            throws SQLException, Exception {
    	
        DBLayerTableInfo tableInfo = getCachedTableInfo(dbDesc);

        if (tableInfo == null) {
            //count a cache miss and load the table info
            cacheMisses++;
            tableInfo = loadTableInfo(dbDesc, con);
        } else {
            cacheHits++;
        }

        if ((cacheHits + cacheMisses) > 20) {
            if (Logger.getLog().isInfoEnabled()) {
                Logger.getLog().info("Server table info cache performance: hits = " +
                        cacheHits + "  misses = " + cacheMisses);
            }

            cacheHits = 0;
            cacheMisses = 0;
        }

        return tableInfo;
    }

    /**
     * Get a key to uniquely identify a table in the cache.
     * @param dbDesc the table
     * @return a non-null (but not nec. unique) Integer key.
     */
    private Integer getCacheKey(DBTableDescHelper dbDesc) {

        ArrayList itemsToHash = new ArrayList(3);

        TableDescHelperImpl tableDescHelper = (TableDescHelperImpl) dbDesc;
        itemsToHash.add(tableDescHelper.getParamList().toString());

        //Append the url to the cache key.
        itemsToHash.add(url);

        //Append the connection properties to the cache key
        itemsToHash.add(properties);

        return new Integer(itemsToHash.hashCode());
    }

    /**
     * Get a cached DBLayerTableInfo given a DBLayerTableDescHelper
     *
     * @param dbDesc db table descriptor
     * @return a cached DBLayerTableInfo
     * @throws Exception
     */
    private DBLayerTableInfo getCachedTableInfo(DBTableDescHelper dbDesc) throws
            Exception {
        DBLayerTableInfo tableInfo = null;

        if (dbDesc.isTableLayer()) {
            Integer key = getCacheKey(dbDesc);

            synchronized (tableInfoCache) {
                tableInfo = (DBLayerTableInfo) tableInfoCache.get(key);
            }
        }

        return tableInfo;
    }

    /**
     * Retrieves a TableInfo object given a DBLayerTableDescHelper
     *
     * @param dbDesc
     *            DBTableDescHelper instance
     * @param con
     *            connection to use to fetch information
     * @return a DBLayerTableInfo instance
     * @throws SQLException
     * @throws Exception
     */
    protected abstract DBLayerTableInfo fetchTableInfo(DBTableDescHelper dbDesc,
            Connection con) throws SQLException, Exception;

    /**
     * Opens a connection using the URL and properties given to this
     * DBLayerDataProvider's constructor.
     *
     * @return a database connection
     * @throws Exception
     *             if the connection could not be established
     */
    protected Connection openConnection() throws Exception {
        return ConnectionFactory.getConnection(url, properties);
    }

    /**
     * Returns a Java database connection to the connection factory.
     *
     * @param con
     *            Connection to release.
     * @throws Exception
     */
    protected void closeConnection(Connection con) throws Exception {
        ConnectionFactory.putConnection(con);
    }

    /**
     * Runs the SQL sSQL and returns a FeatureSet to the client
     *
     * @param sSQL
     *            SELECT SQL statement
     * @param tableInfo
     *            TableInfo instance
     * @param con
     *            Connection to use to execute the query
     * @param params
     *            Query parameters used to set the FeatureSet's properties.
     * @return FeatureSet result of the query
     * @throws Exception
     * @throws SQLException
     */
    protected abstract FeatureSet executeQuery(String sSQL,
            DBLayerTableInfo tableInfo,
            CoordSys destCS,
            Connection con,
            QueryParams params)
            throws SQLException,
            Exception;

    /**
     * @see com.zalberio.dp.Disposable#dispose()
     */
    public void dispose() {
        //no resources allocated at the data provider level.
    }

    /**
     * Table creation is not supported for JDBC data sources.
     *
     * @param tableInfo specifies the name of the table to create, and its
     * column names and types.
     * @exception SQLException
     * @throws Exception
     * @throws UnsupportedOperationException always
     */
    public void createTable(TableInfo tableInfo) throws
            SQLException,
            Exception {
        throw new UnsupportedOperationException(
                "Create table not supported for JDBC data sources.");
    }
    
    protected abstract void setGeometryParameter(PreparedStatement ps, int desc, Geometry geo) throws SQLException, Exception;

    /**
     * Adds a feature to a table.
     *
     * @param tableDescHelper
     *            table to add the feature to
     * @param feature
     *            the feature to be added
     * @return always null
     * @throws SQLException
     *             if a database specific error occurs.
     * @throws Exception
     */
    public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) throws SQLException,
            Exception {
        Connection con = openConnection();
        Statement stmt = null;
        PreparedStatement ps = null;

        try {
            //get the table info from the cache
            DBLayerTableInfo tableInfo;
            tableInfo = resolveTableInfo((DBTableDescHelper)tableDescHelper, con);

            // The Feature attributes must match the TableInfo column names
            if (tableInfo.getColumnCount() != feature.getAttributeCount()) {
                throw new Exception("Fail to add feature to table: " +
                        tableInfo.getTableName() +
                        "\nThe feature Attribute array does not match the TableInfo column name array");
            }

            stmt = con.createStatement();
            ArrayList readOnlyColNames = getReadOnlyColumnNames(tableInfo, stmt);

            StringBuffer buffer = new StringBuffer();
            buffer.append("INSERT INTO " + tableInfo.getQuotedOwnerTableName() + " (");
            StringBuffer values = new StringBuffer();
            values.append(" VALUES (");
            String seperator = "";

            // add the columnName and feature attribute for each column
            for (int i = 0; i < tableInfo.getColumnCount(); i++) {
                String colName = tableInfo.getColumnName(i);
                Attribute attr = feature.getAttribute(i);

                if (readOnlyColNames.contains(colName)) {
                    continue;
                }

                if (attr == null) {
                    continue;
                }

                buffer.append(seperator + colName);
                values.append(seperator + attributeToSql(attr));
                seperator = ", ";
            }

            Geometry geo = feature.getGeometry();

            if (geo != null && !tableInfo.isXYLayer()) {
                //check the TableInfo CS against the Feature CS
                if (!geo.getCoordSys().equivalent(tableInfo.getCoordSys())) {
                    throw new Exception("Fail to add feature to table: " +
                            tableInfo.getTableName() +
                            "\nThe feature geometry coordinate system does not match the table coordinate system");
                }

                //append the column name for the geometry
                buffer.append(seperator + tableInfo.getSpatialColumn());
                values.append(seperator + "?");
                seperator = ", ";
            }

            //copy the feature rendition into the table info
            String fstyle = null;
            String lstyle = null;

            if ((feature.getRendition() != null) &&
                    (tableInfo.getFeatureRenditionColumnType()
                    == RenditionType.mapxtreme)) {
                //save the string reps of the rendition objects
                buffer.append(seperator +
                        tableInfo.getFeatureRenditionColumn());
                values.append(seperator + "?");
                seperator = ", ";
                fstyle = XmlSerializer.createXmlString(XmlObjectType.
                        VERSIONED_STYLE,
                        feature.getRendition());

            } // end if feat

            //copy the label rendition into the table info
            if ((feature.getLabelRendition() != null) &&
                    (tableInfo.getLabelRenditionColumnType()) ==
                    RenditionType.mapxtreme) {
                buffer.append(seperator + // get colname, set val
                        tableInfo.getLabelRenditionColumn());
                values.append(seperator + "?");
                lstyle = XmlSerializer.createXmlString(XmlObjectType.
                        VERSIONED_STYLE,
                        feature.getLabelRendition());
            }

            buffer.append(")");
            values.append(")");

            //append the values buffer to the sql buffer
            buffer.append(values.toString());

            String sql = buffer.toString();
            int col = 1;
            ps = con.prepareStatement(sql);

            //add the geometry object and renditions to the prepared statement
            if (geo != null && !tableInfo.isXYLayer()) {
                setGeometryParameter(ps, col, geo);
                col++;
            }

            if (fstyle != null) {
                ps.setString(col, fstyle);
                col++;
            }

            if (lstyle != null) {
                ps.setString(col, lstyle);
            }

            if (Logger.getLog().isDebugEnabled()) {
                Logger.getLog().debug("Add feature: " +
                        sql);
            }

            //execute the prepared statement
            ps.setEscapeProcessing(true);
            ps.executeUpdate();
        } finally {
            //release the connection
            if (stmt != null) {
                stmt.close();
            }

            if (ps != null) {
                ps.close();
            }

            closeConnection(con);
        }

        //the primary key of the new feature is not known here
        return null;
    }

    /**
     * Finds the columns of a table that are read-only or auto-incremented.
     *
     * @param tableInfo table to inspect
     * @param stmt statement used to query the table metadata
     * @return names of the read-only and auto-increment columns
     * @throws SQLException
     */
    protected ArrayList getReadOnlyColumnNames(DBLayerTableInfo tableInfo,
            Statement stmt)
            throws SQLException {
        ArrayList readOnlyColNames = new ArrayList();
        ResultSet rs;
        ResultSetMetaData rsmd;
        rs = stmt.executeQuery("select * from " + tableInfo.getQuotedOwnerTableName() + " where abs(1)=2");
        rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            if (rsmd.isReadOnly(i) || rsmd.isAutoIncrement(i)) {
                readOnlyColNames.add(rsmd.getColumnName(i));
            }
        }
        return readOnlyColNames;
    }

    /**
     * Adds a feature to a table; the adjust flag is ignored.
     *
     * @param desc table to add the feature to
     * @param feature the feature to be added
     * @param adjust ignored
     * @return the result of {@link #addFeature(TableDescHelper, Feature)}
     * @throws Exception
     */
    public PrimaryKey addFeature(TableDescHelper desc, Feature feature, boolean adjust) throws Exception {
        return addFeature(desc, feature);
    }


    /**
     * Updates the specified feature with the qualifying primary key.
     *
     * @param tableDescHelper table to modify
     * @param key primary key of the feature to be updated
     * @param feature new feature state
     * @return the primary key of the feature that was updated
     * @throws SQLException
     *             if a database specific error occurs.
     * @throws Exception
     *             DataProviderException if the underlying query subsystem
     *             failed in some way
     */

    public PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey key,
            Feature feature) throws SQLException,
            Exception {
        Connection con = openConnection();

        try {
            //get the table info, hopefully from the cache
            DBLayerTableInfo tableInfo;
            tableInfo = resolveTableInfo((DBTableDescHelper)tableDescHelper, con);

            Statement statement = con.createStatement();
            ArrayList readOnlyColNames;
            try {
                readOnlyColNames = getReadOnlyColumnNames(tableInfo, statement);
            } finally {
                statement.close();
            }

            // Remove primary keys from update-able fields.
            readOnlyColNames.addAll(tableInfo.getPrimaryKeyColumns());

            //move all column related information for the server into the query
            StringBuffer buffer = new StringBuffer("UPDATE ");
            buffer.append(tableInfo.getQuotedOwnerTableName());
            buffer.append(" SET ");

            //for each attribute, set the new value
            for (int i = 0; i < tableInfo.getColumnCount(); i++) {
                String colName = tableInfo.getColumnName(i);

                if (readOnlyColNames.contains(colName)) {
                    continue;
                }

                Attribute attr = feature.getAttribute(i);

                if (attr != null) {
                    buffer.append(colName).append('=');
                    buffer.append(attributeToSql(attr));
                    buffer.append(',');
                }
            }

            Geometry geo = feature.getGeometry();

            if (geo != null && !tableInfo.isXYLayer()) {
                //check the TableInfo CS against the Feature CS
                if (!geo.getCoordSys().equivalent(tableInfo.getCoordSys())) {
                    throw new Exception("Fail to update feature to table: " +
                            tableInfo.getTableName() +
                            "\nThe feature geometry coordinate system does not match the table coordinate system");
                }

                //add the geometry object to the table
                buffer.append(tableInfo.getSpatialColumn()).append('=')
                        .append("?,");
            }

            //copy the feature rendition into the table info
            String fstyle = null;

            if (feature.getRendition() != null &&
                    tableInfo.getFeatureRenditionColumnType() ==
                    RenditionType.mapxtreme) {
                //add the f rendition object to the table
                buffer.append(tableInfo.getFeatureRenditionColumn())
                        .append("=?,");
                fstyle = XmlSerializer.createXmlString(XmlObjectType.VERSIONED_STYLE, feature.getRendition());
            } // end if feat

            String lstyle = null;

            if (feature.getLabelRendition() != null &&
                    tableInfo.getLabelRenditionColumnType() ==
                    RenditionType.mapxtreme) {
                //add the l rendition object to the table
                buffer.append(tableInfo.getLabelRenditionColumn()).append('=')
                    .append("?,");
                lstyle = XmlSerializer.createXmlString(XmlObjectType.VERSIONED_STYLE, feature.getLabelRendition());
            } // end if label

            //piece together the where clause
            buffer.deleteCharAt(buffer.length()-1); // remove last

            buffer.append(WhereClauseBuilder.keyWhere(tableInfo, key));
            String sql = buffer.toString();

            if (Logger.getLog().isDebugEnabled()) {
                Logger.getLog().debug("Update statement: " +
                        sql);
            }

            //execute the SQL script
            int col = 0;
            PreparedStatement ps = con.prepareStatement(sql);

            try {
                //add the geometry object and renditions to the prepared statement
                if (geo != null && !tableInfo.isXYLayer()) {
                    ++col;
                    setGeometryParameter(ps, col, geo);
                }

                if (fstyle != null) {
                    ++col;
                    ps.setString(col, fstyle);
                }

                if (lstyle != null) {
                    ++col;
                    ps.setString(col, lstyle);
                }

                ps.setEscapeProcessing(true);
                ps.execute();
            } finally {
                ps.close();
            }

        } finally {
            closeConnection(con);
        }

        //return the pk key of the feature
        return feature.getPrimaryKey();
    }

    /**
     * Deletes the specified feature(s).
     *
     * @param desc table
     * @param key primary key of the feature to be deleted
     * @throws SQLException
     *             if a database specific error occurs.
     * @throws Exception
     *             DataProviderException if the underlying query subsystem
     *             failed in some way
     */
    public final void deleteFeature(TableDescHelper desc, PrimaryKey key)
            throws SQLException, Exception {

        Connection con = openConnection();
        Statement st = null;

        try {
            //get the table info, hopefully from the cache
            DBLayerTableInfo tableInfo;
            tableInfo = resolveTableInfo((DBTableDescHelper)desc, con);

            StringBuffer buffer = new StringBuffer("DELETE FROM ");
            buffer.append(tableInfo.getQuotedOwnerTableName());
            buffer.append(WhereClauseBuilder.keyWhere(tableInfo, key));

            st = con.createStatement();
            String sql = buffer.toString();
            st.execute(sql);
        } catch (Exception e) {
            throw e;
        } finally {
            if (st != null) {
                st.close();
            }

            if (!con.getAutoCommit()) {
                con.commit();
            }

            closeConnection(con);
        }

    }

    /**
     * Table removal is not supported for JDBC data sources.
     *
     * @param desc identifies the table to drop.
     * @exception SQLException if a database specific error occurs.
     * @throws Exception
     * @throws UnsupportedOperationException always
     */
    public final void destroyTable(TableDescHelper desc) throws SQLException,
            Exception {

        throw new UnsupportedOperationException(
                "Destroy table not supported for JDBC data sources.");
    }

    /**
     * Removes all entries in the TableInfo cache
     */
    public static final void clearTableInfoCache() {
        tableInfoCache.clear();
    }

    /**
     * Creates a SQL token from an Attribute. This token is not terminated by a
     * comma.
     *
     * @param attr
     *            attribute object to be parsed for SQL string.
     * @return A string SQL statement of attribute
     */
    private static final String attributeToSql(Attribute attr) {
        if (attr == null) {
        	return null;
        }

        String val = null;

        if (attr.isNull()) {
        	val = "NULL";
        }
        else {
        	int type = attr.getType();
        
        	switch (type) {
        	case 7: {
        		// string value: escape embedded single quotes
        		String str = attr.getString();
        		if (str != null) {
        			str = str.replace("'", "''");
        		}
        		val = "'" + str + "'";
   			break;
        	}

        	case 8:
        		Date date = new Date(attr.getDate().getTime());
        		val = "{d '" + date.toString() + "'}";
        		break;

        	default:
        		val = attr.getString();
        	}
        }

        return val;
    }
}
