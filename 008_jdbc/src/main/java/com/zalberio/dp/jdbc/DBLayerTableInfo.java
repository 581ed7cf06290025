package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;
import com.zalberio.mapj.MissingPrimaryKeyException;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Provides table and layer metadata for JDBC layers, read from the TableDescHelper,
 * the database metadata and the MAPINFO_MAPCATALOG table.
 */


public class DBLayerTableInfo extends JdbcTableInfoBase {

    // JDBC types accepted for best row identifier key columns
    protected static TreeSet keyColumnTypes = new TreeSet();

    static {
        // Key columns found through getBestRowIdentifier are only kept when their JDBC type is in
        // this set; other types are skipped.
        keyColumnTypes.add(new Integer(Types.SMALLINT));
        keyColumnTypes.add(new Integer(Types.INTEGER));
        keyColumnTypes.add(new Integer(Types.NUMERIC));
        keyColumnTypes.add(new Integer(Types.DECIMAL));
        keyColumnTypes.add(new Integer(Types.CHAR));
        keyColumnTypes.add(new Integer(Types.VARCHAR));
    }


    public ParamList getTableDesc() {
        return ((com.zalberio.dp.util.TableDescHelperImpl) tableDescHelper).getParamList();
    }



    /**
     * Holds the values read from the database metadata and the MAPINFO_MAPCATALOG table, each used
     * only when the TableDescHelper does not supply that value.
     */
    protected class LayerData implements Serializable {
        public String m_spatialColumn=null;
        public String m_spatialType=null;
        public String m_dbVersion=null;
        public String m_xColumn=null;
        public String m_yColumn=null;
        public Rendition m_layerRendition=null;
        public String m_featureRenditionColumn=null;
        public RenditionType m_featureRenditionColumnType= RenditionType.none;
        public DoubleRect m_bounds=null;
        public CoordSys m_coordSys=null;
        public ArrayList m_keyColumns = new ArrayList();
        public int m_dimension=2;
        /**
         * Defaults to the empty string so that getQuoteChar adds nothing when the database reports
         * no quote string.
         */
        public String m_quoteChar="";
    }
    class ColumnInfo implements Serializable {
        ColumnInfo(String name, int type) {
            this.m_name = name;
            this.m_type = type;
        }
        public String m_name;
        public int m_type;
    }

    private DBTableDescHelper tableDescHelper;

    private ArrayList columns = new ArrayList();
    private LayerData layerData;

    /**
     * A null connection leaves every LayerData value at its default and the column list empty, so
     * the getters fall back only to the TableDescHelper values. Table layers are checked before
     * query layers, so a helper reporting both is treated as a table layer.
     */
    public DBLayerTableInfo(DBTableDescHelper tableDescHelper, Connection conn) throws Exception {

        this.tableDescHelper = tableDescHelper;
        layerData = new LayerData();
        if (conn != null) {
            if (tableDescHelper.isTableLayer()) {
                // This must run before loadColumnMetadata, which checks the spatial and rendition
                // column names that the MAPCATALOG read may have filled in.
                initTableLayer(conn);
                loadColumnMetadata(conn);
            } else if (tableDescHelper.isQueryLayer()) {
                loadQueryColumns(conn);
            }
        }
    }

    private void initTableLayer(Connection conn) throws Exception, MissingPrimaryKeyException {
        String quote = conn.getMetaData().getIdentifierQuoteString();
        // A single space from getIdentifierQuoteString means the database does not support
        // quoting, so it is stored as the empty string.
        if (quote == null || quote.equals(" ")) {
            quote = "";
        }
        layerData.m_quoteChar = quote;
        loadDbVersion(layerData, conn);
        loadMapCatalog(conn);
        // Key columns are only looked up in the database when the TableDescHelper supplies none;
        // otherwise getPrimaryKeyColumns returns the helper's list.
        if (((TableDescHelperImpl) tableDescHelper).getPrimaryKeyColumns() == null) {
            ArrayList columns = queryPrimaryKeys(conn);
            layerData.m_keyColumns = columns;
        }
    }

    /**
     * doubles single quotes so the value can be used inside a SQL string literal
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * load metadata from the MAPINFO_MAPCATALOG table, using the
     * table and owner name to select the row
     */
    private void loadMapCatalog(Connection connection) throws SQLException, Exception {
        // A failed or empty MAPCATALOG read is only fatal when it is the sole source of a needed
        // value: a spatial column that is missing together with a missing X or Y column, or a
        // missing coordinate system.
        boolean spatialColumnOverride = (getSpatialColumn() == null && (getXColumn() == null || getYColumn() == null));
        boolean coordSysOverride = (getCoordSys() == null);
        boolean report = (spatialColumnOverride || coordSysOverride);

        String tName = this.getTableName();
        String oName = (this.getTableOwner() == null) ? connection.getMetaData().getUserName() : this.getTableOwner();
        // Table and owner names are compared as exact string literals, so their case must match
        // the catalog. Without an explicit owner, the connection's user name is used.
        String query = "SELECT * FROM " + "MAPINFO.MAPINFO_MAPCATALOG"
                + " WHERE TABLENAME = '" + escapeLiteral(tName) + "'"
                + " AND OWNERNAME = '" + escapeLiteral(oName) + "'";

        Statement statement = null;
        ResultSet rs = null;

        try {
            try {
                statement = connection.createStatement();
                rs = statement.executeQuery(query);
            } catch (Exception e) {
                // When MAPCATALOG values are required, the query failure goes to the outer
                // handlers, which log it and rethrow it with the query text.
                if (report) {
                    if (Logger.getLog().isErrorEnabled()) {
                        Logger.getLog().error(e.getMessage());
                    }
                    throw e;
                } else {
                    // the MAPCATALOG data is not required, so only log the failure
                    if (Logger.getLog().isWarnEnabled()) {
                        Logger.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
                    }
                    return;
                }
            }
            // Only the first matching row is read; any further rows with the same table and owner
            // are ignored.
            if (rs == null || rs.next() == false) {
                // if there was no rows returned and we need table
                // info from MAPCATALOG, then throw exception
                if (report) {
                    String msg = "Table: " + tName + ", with owner name: " + oName + ", not found in MAPINFO.MAPINFO_MAPCATALOG.";

                    msg = msg + "\nCheck the spelling and case of table and owner name";
                    if (getTableOwner() == null) {
                        msg = msg + " and/or provide explicit table owner name";
                    }
                    msg = msg + ".";

                    Logger.getLog().error(msg);
                    throw new Exception(msg);
                } else {
                    // nothing to read from MAPCATALOG
                    return;
                }
            }

            // if spatial layer: look for spatial column name
            loadCatalogColumns(layerData, rs);

            // get coordinate system
            if (getCoordSys() == null) {
                String cs = rs.getString("COORDINATESYSTEM");

                if ((cs == null) || (cs.trim().length() == 0)) {
                    throw new SQLException("Coordinate system not identified in MAPINFO_MAPCATALOG");
                }
                // The catalog stores the MapBasic clause without its keyword, so "CoordSys " is
                // prepended before parsing.
                layerData.m_coordSys = CoordSys.createFromMapBasic("CoordSys " + cs.trim());
            }

            // get default style; failures are only logged
            try {
                String r = rs.getString("SYMBOL");
                if (r != null && (r = r.trim()).length() != 0) {
                    layerData.m_layerRendition = RenditionFactory.createFromMapBasic(r);
                }
            } catch (Exception e) {
                if (Logger.getLog().isWarnEnabled()) {
                    Logger.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
                }
            }

            // get SPATIALTYPE
            // error is surpressed if not found
            try {
                // This is read as a double, so an integer code like 1 is stored as the string
                // "1.0".
                double d = rs.getDouble("SPATIALTYPE");
                layerData.m_spatialType = String.valueOf(d).trim();
            } catch (Exception e) {
                if (Logger.getLog().isWarnEnabled()) {
                    Logger.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
                }
            }
            
            // get RENDITIONTYPE and RENDITIONCOLUMN
            try {
                int t = rs.getInt("RENDITIONTYPE");
                String s = rs.getString("RENDITIONCOLUMN");

                // A RENDITIONTYPE of 0, or SQL NULL, which getInt returns as 0, leaves the type at
                // none.
                layerData.m_featureRenditionColumnType= RenditionType.none;
                if(t!=0) {
                    layerData.m_featureRenditionColumnType = RenditionType.getRenditionType(t);
                }
                if (s != null && (s = s.trim()).length() != 0) {
                    layerData.m_featureRenditionColumn = s;
                }
            } catch (Exception e) {
                if (Logger.getLog().isWarnEnabled()) {
                    Logger.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
                }
            }

            // get bounds
            try {
                DoubleRect d = new DoubleRect(rs.getDouble("DB_X_LL"),
                        rs.getDouble("DB_Y_LL"),
                        rs.getDouble("DB_X_UR"),
                        rs.getDouble("DB_Y_UR"));
                // Empty bounds leave m_bounds null, so getBounds returns null rather than an empty
                // rectangle.
                if (!d.isEmpty()) {
                    layerData.m_bounds = d;
                }
            } catch (SQLException e) {
                // surpress if this fails
            }

        } catch (SQLException e) {
            String err = "Fail to execute or process metadata query: " + query
                    + "\nSQLState:" + e.getSQLState()
                    + "\nMessage:" + e.getMessage();
            Logger.getLog().error(err);
            throw new Exception(err);
        } catch (Exception e) {
            String err = "Fail to execute or process metadata query: " + query + e.getMessage();
            Logger.getLog().error(err);
            throw new Exception(err);
        } finally {
            // Only the statement is closed here; closing a statement also closes its result set
            // under JDBC.
            if (statement != null) {
                statement.close();
            }
        }
    }

    protected void loadDbVersion(LayerData layerData, Connection connection) throws Exception {
        DatabaseMetaData m = connection.getMetaData();
        layerData.m_dbVersion = m.getDatabaseProductVersion();
    }


    /**
     * get spatial column or X/Y columns
     */
    protected void loadCatalogColumns(LayerData layerData, ResultSet rs)
            throws SQLException {
        // look for spatial column name
        String noColumnErr = " column not identified in MAPINFO_MAPCATALOG";

        // A spatial column name in the catalog is required only for spatial layers whose name is
        // not already known; X and Y names are required only for XY layers.
        if (isSpatialLayer() && getSpatialColumn() == null) {
            String s = rs.getString("SPATIALCOLUMN");

            if (s == null || (s = s.trim()).length() == 0) {
                throw new SQLException("Spatial" + noColumnErr);
            }
            layerData.m_spatialColumn = s;
        }
        if (isXYLayer()) {
            if (getXColumn() == null) {
                String s = rs.getString("XCOLUMNNAME");

                if (s == null || (s = s.trim()).length() == 0) {
                    throw new SQLException("X" + noColumnErr);
                }
                layerData.m_xColumn = s;
            }
            if (getYColumn() == null) {
                String s = rs.getString("YCOLUMNNAME");

                if (s == null || (s = s.trim()).length() == 0) {
                    throw new SQLException("Y" + noColumnErr);
                }
                layerData.m_yColumn = s;
            }
        }
    }

    /**
     * get the primary key columns of the table from the database metadata
     */
    protected ArrayList queryPrimaryKeys(Connection connection) throws Exception {
        ArrayList keyColumns = new ArrayList();
        Statement statement=null;
        ResultSet rs=null;

        DatabaseMetaData meta = connection.getMetaData();
        String tableName = getTableName();
        String ownerName = (getTableOwner() == null) ? meta.getUserName() : getTableOwner();

        try {

            // Primary-key metadata is used first. Column 4 of getPrimaryKeys is COLUMN_NAME, which
            // keeps the rows in the driver's order.
            rs = meta.getPrimaryKeys(null, ownerName, tableName);
            while (rs.next()) {
                // column 4 is COLUMN_NAME
                keyColumns.add(rs.getString(4));
            }
            // fall back to the best row identifier
            if (keyColumns.size() == 0) {
                // Columns 2, 3 and 8 of getBestRowIdentifier are COLUMN_NAME, DATA_TYPE and
                // PSEUDO_COLUMN.
                rs = meta.getBestRowIdentifier(null, ownerName, tableName, DatabaseMetaData.bestRowTemporary, true);
                // only accept non-pseudo columns (PSEUDO_COLUMN == 1) of a key-compatible data type
                while (rs.next()) {
                    // A PSEUDO_COLUMN value of 1 is bestRowNotPseudo, meaning a real column.
                    if (rs.getShort(8) == 1) {
                        if (keyColumnTypes.contains(new Integer(rs.getShort(3)))) {
                            keyColumns.add(rs.getString(2).trim());
                        }
                    }
                }
            }

            if (keyColumns.size() == 0) {
                // look for auto-increment columns
                String q = "select * from " + getQuotedOwnerTableName() + " where abs(1)=2";

                // The ResultSet from executeQuery is not assigned to rs; it is closed together
                // with the statement in the finally block.
                statement = connection.createStatement();
                ResultSetMetaData rsmd = statement.executeQuery(q).getMetaData();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    if (rsmd.isAutoIncrement(i)) {
                        keyColumns.add(rsmd.getColumnName(i));
                    }
                }
            }

        } catch (Exception e) {
            if (Logger.getLog().isWarnEnabled()) {
                Logger.getLog().warn("DBLayerTableInfo.getPrimaryKeyForTable() surpressed Exception: " + e.getMessage());
            }
        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }
        }

        if (Logger.getLog().isDebugEnabled()) {
            if (keyColumns.isEmpty()) {
                Logger.getLog().debug("DBLayerTableInfo fail to determine primary key for table: " + this.getQuotedOwnerTableName());
            } else {
                Logger.getLog().debug("DBLayerTableInfo found primary key for table: " + this.getQuotedOwnerTableName() + ", " + keyColumns.toString());
            }
        }
        return keyColumns;
    }


    /**
     * Builds the attribute column list from table metadata. The spatial and both rendition columns
     * are left out of it, and columns of an unmapped type are skipped with a warning.
     */
    private void loadColumnMetadata(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        String tableName = getTableName();
        String owner = getTableOwner() == null ? meta.getUserName() : getTableOwner();
        ResultSet rs = null;

        try {
            rs = meta.getColumns(null, owner, tableName, null);
            int numCols = 0;
            boolean foundSpatialName = false;
            boolean foundFeatureRenditionName = false;
            boolean foundLabelRenditionName = false;
            String name;
            short jdbcType;
            String typeName;
            while (rs.next()) {
                numCols++;
                // Columns 4, 5 and 6 of getColumns are COLUMN_NAME, DATA_TYPE and TYPE_NAME.
                name = rs.getString(4).trim();
                jdbcType = rs.getShort(5);
                typeName = rs.getString(6);
                // Names are matched ignoring case. A column matching more than one of these names
                // counts only for the first match.
                if (name.equalsIgnoreCase(getSpatialColumn())) {
                    foundSpatialName = true;
                } else if (name.equalsIgnoreCase(getFeatureRenditionColumn())) {
                    foundFeatureRenditionName = true;
                } else if (name.equalsIgnoreCase(getLabelRenditionColumn())) {
                    foundLabelRenditionName = true;
                } else {
                    int type = mapJdbcType(jdbcType, typeName);
                    if (type != -1) {
                        columns.add(new ColumnInfo(name, type));
                    } else {
                        String err = "Unrecognized jdbc column type: "
                                + jdbcType + ", " + typeName;
                        err = err + "\nIgnoring column: " + name
                                + ", in table: " + tableName
                                + ", owner: " + owner;

                        Logger.getLog().warn(err);
                    }
                }
            }

            // throw error if no columns were found
            if (numCols == 0) {
                String err = "No table metadata found for table: " + tableName
                        + ", owner: " + owner;
                err = err + "\nCheck the spelling and case of table and owner name.";
                if (getTableOwner() == null) {
                    err = err + "\nCheck if explicit owner name needs to be provided in TableDescHelper.";
                }
                Logger.getLog().error(err);
                throw new Exception(err);
            }

            // throw error if spatial column name was not found
            if (getSpatialColumn() != null && foundSpatialName == false) {
                String err = "Spatial geometry column: " + getSpatialColumn()
                        + ", identified in TableDescHelper or MAPCATALOG "
                        + "not found in table: " + tableName
                        + ", owner: " + owner;

                Logger.getLog().error(err);
                throw new Exception(err);
            }

            // throw error if feature rendition column name were not found
            if (getFeatureRenditionColumn() != null && foundFeatureRenditionName == false) {
                String err = "Feature rendition column: " + getFeatureRenditionColumn()
                        + ", identified in TableDescHelper or MAPCATALOG "
                        + "not found in table: " + tableName
                        + ", owner: " + owner;

                Logger.getLog().error(err);
                throw new Exception(err);
            }

            // throw error if label rendition column name were not found
            if (getLabelRenditionColumn() != null && foundLabelRenditionName == false) {
                String err = "Label rendition column: " + getLabelRenditionColumn()
                        + ", identified in TableDescHelper or MAPCATALOG "
                        + "not found in table: " + tableName
                        + ", owner: " + owner;

                Logger.getLog().error(err);
                throw new Exception(err);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * For query layers the query is run in full to read its metadata. Unlike table layers, an
     * unmapped column type here is fatal.
     */
    private void loadQueryColumns(Connection conn) throws Exception {
        Statement statement = null;
        ResultSet rs = null;

        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(getQueryString());
            ResultSetMetaData rsmd = rs.getMetaData();
            int numCols = rsmd.getColumnCount();

            // check if columns identified in TableDescHelper were
            // found in this query
            boolean foundSpatialName = false;
            boolean foundFeatureRenditionName = false;
            boolean foundLabelRenditionName = false;

            for (int i = 1; i <= numCols; i++) {
                // populate the column list
                String name = rsmd.getColumnName(i);
                int jdbcType = rsmd.getColumnType(i);
                String typeName = rsmd.getColumnTypeName(i);

                if (name.equalsIgnoreCase(getSpatialColumn())) {
                    foundSpatialName = true;
                } else if (name.equalsIgnoreCase(getFeatureRenditionColumn())) {
                    foundFeatureRenditionName = true;
                } else if (name.equalsIgnoreCase(getLabelRenditionColumn())) {
                    foundLabelRenditionName = true;
                } else {
                    int type = mapJdbcType(jdbcType, typeName);
                    if (type != -1) {
                        columns.add(new ColumnInfo(name, type));
                    } else {
                        // fail if found unrecognized datatype that is not spatial geometry
                        String err = "Unrecognized jdbc column type: "
                                + jdbcType + ", " + typeName;
                        err = err + "\ncolumn: " + name + ", in query: " + getQueryString();

                        Logger.getLog().error(err);
                        throw new Exception(err);
                    }
                }
            }
            // fail if spatial column was not found in the query
            String err2 = ", identified in TableDescHelper but not found in query: ";
            if (getSpatialColumn() != null && foundSpatialName == false) {
                String err = "Spatial geometry column: " + getSpatialColumn() + err2 + getQueryString();

                Logger.getLog().error(err);
                throw new Exception(err);
            }
            // fail if feature rendition column was not found in the query
            if (getFeatureRenditionColumn() != null && foundFeatureRenditionName == false) {
                String err = "Feature rendition column: " + getFeatureRenditionColumn() + err2 + getQueryString();

                Logger.getLog().error(err);
                throw new Exception(err);
            }
            // fail if label rendition column was not found in the query
            if (getLabelRenditionColumn() != null && foundLabelRenditionName == false) {
                String err = "Label rendition column: " + getLabelRenditionColumn() + err2 + getQueryString();

                Logger.getLog().error(err);
                throw new Exception(err);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /////////////////////////////////
    // access methods
    /////////////////////////////////

    /**
     * the table name of this layer
     *
     * @return the table name
     */
    public String getTableName() {
        return ((TableDescHelperImpl) tableDescHelper).getTableName();
    }

    /** 
     * the owner of this table
     *
     * @return the user name of this tables owner.
     */
    public String getTableOwner() {
        return tableDescHelper.getOwner();
    }

    /** 
     * the raw sql query string for this layer
     *
     * @return the actual sql query string
     */
    public String getQueryString() {
        return tableDescHelper.getQueryString();
    }

    /** 
     * the spatial column of this table
     *
     * @return the name of the spatial column
     */
    public String getSpatialColumn() {
        // Every getter of this form prefers the TableDescHelper value and falls back to the value
        // loaded from the database.
        return ((TableDescHelperImpl) tableDescHelper).getSpatialColumn() != null
                ? ((TableDescHelperImpl) tableDescHelper).getSpatialColumn() : layerData.m_spatialColumn;
    }

    /** 
     * the x column of this table
     *
     * @return the name of the x column
     */
    public String getXColumn() {
        return tableDescHelper.getXColumn() != null
                ? tableDescHelper.getXColumn() : layerData.m_xColumn;
    }

    /** 
     * the y column of this table
     * @return the name of the y column
     */
    public String getYColumn() {
        return tableDescHelper.getYColumn() != null
                ? tableDescHelper.getYColumn() : layerData.m_yColumn;
    }

    /** 
     * the spatial column's DB specific TYPE
     *
     * @return the database specific spatial column type
     */
    public String getSpatialType() {
        return layerData.m_spatialType;
    }

    /** 
     * the database version
     *
     * @return the database version
     */
    public String getDBVersion() {
        return layerData.m_dbVersion;
    }
    /**
     * get the layer level rendition style
     */
    public com.zalberio.graphics.Rendition getLayerRendition() {
        return layerData.m_layerRendition;
    }

    /** 
     * the FeatureRenditionColumn
     *
     * @return the name of the feature rendition column for the given layer.
     */
    public String getFeatureRenditionColumn() {
        return ((com.zalberio.dp.util.TableDescHelperImpl) tableDescHelper).getRenditionColumn() != null
                ? ((com.zalberio.dp.util.TableDescHelperImpl) tableDescHelper).getRenditionColumn() : layerData.m_featureRenditionColumn;
    }

    /** 
     * the RenditionType
     * @return renditionType the type of the feature rendition
     */
    public RenditionType getFeatureRenditionColumnType() {
        // RenditionType.determine means the type is taken from MAPCATALOG; any other helper value
        // is used as given.
        return ((com.zalberio.dp.util.TableDescHelperImpl) tableDescHelper).getRenditionType() != RenditionType.determine
                ? ((TableDescHelperImpl) tableDescHelper).getRenditionType() : layerData.m_featureRenditionColumnType;
    }


    /**
     * the LabelRenditionColumn
     * @return the name of the feature rendition for labels
     */
    public String getLabelRenditionColumn() {
        return ((TableDescHelperImpl) tableDescHelper).getLabelRenditionColumn();
    }

    /**
     * the LabelRenditionType
     * @return the type of the rendition column
     */
    public RenditionType getLabelRenditionColumnType() {
        return ((TableDescHelperImpl) tableDescHelper).getLabelRenditionColumnType();
    }


    /**
     * the PrimaryKeyColumns
     * @return the names of the columsn that make up the primary key in the given
     * order
     */
    public List getPrimaryKeyColumns() {
        String s[] = ((TableDescHelperImpl) tableDescHelper).getPrimaryKeyColumns();
        if (s == null) {
            return layerData.m_keyColumns;
        } else {
            return Arrays.asList(s);
        }
    }

    /** the quote character for the underlying database
     @see DatabaseMetaData#getIdentifierQuoteString

     * @return the quote character string
     */
    public String getQuoteChar() {
        // Quotes are applied only when the helper enables them and the database supports them.
        return tableDescHelper.isUseQuotes() ? layerData.m_quoteChar : "";
    }

    /** the layer is a table layer
     *
     * @return true if the layer is a table layer
     */
    public boolean isTableLayer() {
        return getTableName() != null;
    }

    /** the layer is a query layer
     *
     * @return true if the layer is a query layer
     */
    public boolean isQueryLayer() {
        return getQueryString() != null;
    }

    /** the layer is a spatial layer
     *
     * @return true if the layer is a spatial layer
     */
    public boolean isSpatialLayer() {
        return !(tableDescHelper.isXY());
    }

    /** the layer is a non-spatially referenced layer where x and y are stored
     * in separate columns.
     * @return true if the layer is an x/y layer
     */
    public boolean isXYLayer() {
        return tableDescHelper.isXY();
    }

    /**
     * test to see if a particular column is a part of the primary key
     * @param columnName the column to test for presence
     * @return true if columnName is a Primary key column
     */
    public boolean isPrimaryKeyColumn(String columnName) {
        boolean found = false;
        Iterator i = getPrimaryKeyColumns().iterator();

        while (i.hasNext() && !found) {
            // The match ignores case, in line with how the column lists are built.
            found = columnName.equalsIgnoreCase((String) i.next());
        }
        return found;
    }

    /**
     * test to see we have a rendition column
     * @return true if we have a rendition column
     */
    public boolean hasFeatureRenditionColumn() {
        return getFeatureRenditionColumn() != null;
    }

    /**
     * test to see we have a label rendition column
     * @return true if we have a label rendition column
     */
    public boolean hasLabelRenditionColumn() {
        return getLabelRenditionColumn() != null;
    }

    /**
     * gets a list of columns
     * @return an array list containing Strings of all the valid column names
     * @throws java.lang.Exception
     */
    public ArrayList getColumnNames()
            throws Exception {
        ArrayList names = new ArrayList();

        for (int i = 0; i < columns.size(); i++) {
            names.add(((ColumnInfo) columns.get(i)).m_name);
        }
        return names;
    }

    /**
     * gets the name of the table that contains this column
     * @return name of the table
     * @throws java.lang.Exception
     */
    public String getName() throws Exception {
        return getTableName();
    }

    /**
     * gets the total number of columns, use primarily for iteration
     * @return the total number of columns
     */
    public int getColumnCount() throws Exception {
        return columns.size();
    }

    /**
     * get the name of the column
     * @param colIndex the zero-based index of column
     * @return the name of the column
     */
    public String getColumnName(int colIndex) throws Exception {
        return ((ColumnInfo) columns.get(colIndex)).m_name;
    }

    /**
     * get the index of the column
     * @param colName the name of the column
     * @return the zero-based index of the column, or -1 if not found
     */
    public int getColumnIndex(String colName) throws Exception {
        int n = 0;
        Iterator i = columns.iterator();

        while (i.hasNext()) {
            ColumnInfo ci = (ColumnInfo) i.next();
            if (colName.equalsIgnoreCase(ci.m_name)) {
                return n;
            }
            n++;
        }

        return -1;
    }

    /**
     * get the datatype of the column
     * @param colIndex the zero-based index of the column
     * @return the mapped column type
     */
    public int getColumnType(int colIndex) throws Exception {
        return ((ColumnInfo) columns.get(colIndex)).m_type;
    }

    /**
     * get an int[] representing the primary key.  Key columns are used for unique identification of a row in a table
     * @return an array indicating positions of pk columns, -1 for columns not found
     */
    public int[] getPrimaryKeyInfo() throws Exception {
        // Key columns absent from the attribute list, such as the spatial column, are given index
        // -1.
        List pkColumns = getPrimaryKeyColumns();
        int[] ndx = new int[pkColumns.size()];

        for (int i = 0; i < ndx.length; i++) {
            ndx[i] = getColumnIndex((String) pkColumns.get(i));
        }
        return ndx;
    }

    /**
     * getCoordSys
     * @return The CoordSys (if any) for this layer.  In the case of a table
     * where the coordsys is a column, this may be null.
     * @throws java.lang.Exception
     */
    public com.zalberio.coordsys.CoordSys getCoordSys() throws Exception {
        return ((TableDescHelperImpl) tableDescHelper).getCoordSys() != null
                ? ((TableDescHelperImpl) tableDescHelper).getCoordSys() : layerData.m_coordSys;
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.TableInfo#hasRaster()
     */
    public boolean hasRaster() throws Exception {
        return false;
    }
    /* (non-Javadoc)
     * @see com.zalberio.dp.TableInfo#getBounds()
     */
    public DoubleRect getBounds() {
        return layerData.m_bounds;
    }

    /**
     * get a string representation of a quoted table name and owner
     * if available.
     *
     * @return the string representation of a quoted table name and owner.
     */
    public String getQuotedOwnerTableName() {
        StringBuffer sb = new StringBuffer();

        // Owner and table name are each wrapped in the quote string, for example "OWN"."TAB" when
        // the quote is a double quote. Embedded quote characters are not doubled.
        if (getTableOwner() != null) {
            sb.append(getQuoteChar());
            sb.append(getTableOwner());
            sb.append(getQuoteChar());
            sb.append(".");
        }
        if (getTableName() != null) {
            sb.append(getQuoteChar());
            sb.append(getTableName());
            sb.append(getQuoteChar());
        }
        return sb.toString();
    }

}
