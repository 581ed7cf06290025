package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.MissingPrimaryKeyException;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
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

/*
 * Finds and holds the table info for a layer
 */
public class DBLayerTableInfo extends DBTableInfoImpl {
	
	// static helper data
	protected static TreeSet m_validKeyTypes;
	
	// local data
	private final DBTableDescHelper m_dbtdHelper;
	private final DiscoveredMetadata m_discovered;
	private ArrayList m_columnMetadata;
	
	static {
		// find valid key types to check when looking for suitable substitutes
		// for missing primary keys when getBestRowIdentifier() is used
		m_validKeyTypes = new TreeSet();
		m_validKeyTypes.add(new Integer(Types.SMALLINT));
		m_validKeyTypes.add(new Integer(Types.INTEGER));
		m_validKeyTypes.add(new Integer(Types.NUMERIC));
		m_validKeyTypes.add(new Integer(Types.DECIMAL));
		m_validKeyTypes.add(new Integer(Types.CHAR));
		m_validKeyTypes.add(new Integer(Types.VARCHAR));
	}

	
	/**
	 * Constructor for layer associated with a table or a query.
	 * <p>
	 * Examines the database to discover settings not given in the table desc helper.
	 * For a table layer:<br>
	 *    1) Get the identifier quote string and the database version.<br>
	 *    2) Look up the MapCatalog for CoordSys, unspecified x, y or spatial column,
	 *       layer rendition, feature rendition and bounds.<br>
	 *    3) Get primary keys if not specified.<br>
	 *    4) Get table metadata for table columns.<br>
	 * For a query layer the column metadata is taken from the query result.
	 * If the owner is not specified then the current user is used.
	 * @param dbtdHelper the table desc helper
	 * @param con the connection, or null to skip the database lookups
	 * @throws Exception
	 */
	public DBLayerTableInfo(
		DBTableDescHelper dbtdHelper,
		Connection con) throws Exception {

		m_columnMetadata = new ArrayList();
		m_dbtdHelper = dbtdHelper;
		m_discovered = new DiscoveredMetadata();
		
		// don't attempt to query the database if there is no connection being passed in
		if (con != null) {
			if (m_dbtdHelper.isTableLayer()) {
				initDiscoveredMetadataForTable(con);
				initColumnMetadataForTable(con);
			} else if (m_dbtdHelper.isQueryLayer()) {
				initColumnMetadataForQuery(con);
			}
		}
	}

	/**
	 * Builds column metadata from given result set metadata with no database lookups, so
	 * MapCatalog values, keys and quote char stay at their defaults.
	 */
	public DBLayerTableInfo(
			DBTableDescHelper dbtdHelper,
			ResultSetMetaData rsmd) throws Exception {
		m_columnMetadata = new ArrayList();
		m_dbtdHelper = dbtdHelper;
		m_discovered = new DiscoveredMetadata();
		
		createColumnMetadata(rsmd);

	}
	
	// ***********************
	// private methods for initializing discovered metadata
	// ***********************
	// gets quote char, DB version, MapCatalog metadata and primaryKeyColumns
	private void initDiscoveredMetadataForTable(Connection con) throws Exception, MissingPrimaryKeyException {
		String quoteChar = con.getMetaData().getIdentifierQuoteString();
		// A null or single-space quote string from the driver means identifiers are not quoted, so
		// it is stored as "" and getQuotedOwnerTableName adds no quote characters.
		m_discovered.m_quoteChar = (quoteChar == null || quoteChar.equals(" ")) ? "" : quoteChar;
		// Runs before queryMapCatalog so the version is known whatever the catalog lookup does.
		getDBVersion(m_discovered, con);
		queryMapCatalog(con);
		// Keys are discovered only when the helper gives none; an explicit list, even an empty
		// one, is used as is.
		if (m_dbtdHelper.getPrimaryKeyColumns() == null) {
			m_discovered.m_keyColumns = getPrimaryKeyForTable(con);
		}
	}
	
	private void queryMapCatalog(Connection con) throws SQLException, Exception {
		// Geometry info is needed when neither a spatial column nor both x and y columns are
		// known, or no CoordSys is known; only then is a missing or unreadable MapCatalog row
		// fatal.
		boolean getGeometryInfo = true;
		if ( (getSpatialColumn() == null
			&& (getXColumn() == null || getYColumn() == null))
			|| getCoordSys() == null) {
			getGeometryInfo = true;
		} 
		else {
			getGeometryInfo = false;
		}
		
		String tableName = getTableName();
		String ownerName = (getTableOwner() == null)
			? con.getMetaData().getUserName()
		  : getTableOwner();
		
		String metaDataQuery = "SELECT * "
			+ "FROM MAPINFO.MAPINFO_MAPCATALOG "
			+ "WHERE TABLENAME = ?"
			+ " AND OWNERNAME = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			try {
				stmt = con.prepareStatement(metaDataQuery);
				stmt.setString(1, tableName);
				stmt.setString(2, ownerName);
				rs = stmt.executeQuery();
			} catch (Exception e) {
				// A catalog that cannot be queried is only a warning when the helper already
				// supplies geometry columns and CoordSys.
				if (getGeometryInfo) {
					if (MXJLog.getLog().isErrorEnabled()) {
						MXJLog.getLog().error(e.getMessage());
					}
					throw e;
				}
				if (MXJLog.getLog().isWarnEnabled()) {
					MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
				}
				return;
			}
			
			String errorMsg;
			// With no matching catalog row, the lookup fails only when geometry info is needed;
			// otherwise discovered metadata keeps its defaults.
			if ((rs == null) || (!rs.next())) { // no records returned
				if (getGeometryInfo) {
					errorMsg = "Table: " + tableName + ", with owner name: " + ownerName + ", not found in MAPINFO.MAPINFO_MAPCATALOG.";
					errorMsg += "\nCheck the spelling and case of table and owner name";
					if (getTableOwner() == null){
						errorMsg += " and/or provide explicit table owner name";
					}
					errorMsg += ".";
					MXJLog.getLog().error(errorMsg);
					throw new Exception(errorMsg);
				} else {
					// may not have mapCatalog to rely on so return 
					return;
				}
			}
			
			// Throws SQLException if a needed spatial, x or y column is blank in the catalog; the
			// outer handler rewraps it with the query text.
			initGeometryColumnForTable(m_discovered, rs);
			
			if (getCoordSys() == null) {
				String coordSysString = rs.getString("COORDINATESYSTEM");
				// A blank COORDINATESYSTEM is fatal because no CoordSys was given; the value is
				// prefixed with "CoordSys " before being parsed as MapBasic.
				if (coordSysString == null || (coordSysString = coordSysString.trim()).length() == 0) {
					throw new SQLException("Coordinate system not identified in MAPINFO_MAPCATALOG");
				}
				else {
					m_discovered.m_coordSys = CoordSys.createFromMapBasic("CoordSys " + coordSysString);
				}
			}
			
			// the following mapCatalog queries are optional. Catch and report any exceptions
			try {
				String symbolString = rs.getString("SYMBOL");
				symbolString = (symbolString == null) ? symbolString : symbolString.trim();
				if (symbolString != null && symbolString.length() != 0 ) {
					m_discovered.m_layerRendition = RenditionFactory.createFromMapBasic(symbolString);
				}
			}
			catch (Exception e) {
				if (MXJLog.getLog().isWarnEnabled()) {
					MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
				}
			}
			
			try {
				double spaTypeDouble = rs.getDouble("SPATIALTYPE");
				// getDouble returns 0 for SQL NULL, so a null SPATIALTYPE is stored as "0.0".
				m_discovered.m_spatialType = String.valueOf(spaTypeDouble).trim();
			}
			catch (Exception e) {
				if (MXJLog.getLog().isWarnEnabled()) {
					MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
				}
			}
			
			// feature rendition
			try {
				int featREnditionColumnTypeInt = rs.getInt("RENDITIONTYPE");
				String featRenditionColumnString = rs.getString("RENDITIONCOLUMN");
				
				// A RENDITIONTYPE of 0, which is also what a NULL reads as, maps to
				// RenditionType.none.
				m_discovered.m_featureRenditionColumnType = featREnditionColumnTypeInt == 0
					? RenditionType.none
					: RenditionType.getRenditionType(featREnditionColumnTypeInt);
				
				if (featRenditionColumnString != null) { 
					featRenditionColumnString = featRenditionColumnString.trim(); 
					if (featRenditionColumnString.length() != 0) {
						m_discovered.m_featureRenditionColumn = featRenditionColumnString;
					}
				}
			}
			catch (Exception e) {
				if (MXJLog.getLog().isWarnEnabled()) {
					MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " + e.getMessage());
				}
			}
			
			// bounds - optional catalog entry, suppress exception
			try {
				DoubleRect bRect = new DoubleRect(
						rs.getDouble("DB_X_LL"),
						rs.getDouble("DB_Y_LL"),
						rs.getDouble("DB_X_UR"),
						rs.getDouble("DB_Y_UR")
				);
				// An empty rectangle, such as when all four bounds read as 0, leaves m_bounds
				// null, so getBounds reports no bounds.
				if (! bRect.isEmpty()) {
					m_discovered.m_bounds = bRect;
				}
					
			}
			catch (SQLException e) {
				// suppress Exception - optional Catalog entry
			}
		}
		catch (SQLException e)
		{
			String errorMsg = "Fail to execute or process metadata query: " + metaDataQuery
				+ "\nSQLState:" + e.getSQLState()
				+ "\nMessage:" + e.getMessage();
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg);
		}
		catch (Exception e) {
			String errorMsg = "Fail to execute or process metadata query: " + metaDataQuery + e.getMessage();
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg,e);
		}
		finally {
			// Only the statement is closed here; rs is never closed explicitly.
			if( stmt != null ) { stmt.close(); }
		}
	}
	
	protected void getDBVersion(DiscoveredMetadata md, Connection con) throws Exception {
		md.m_dbVersion = con.getMetaData().getDatabaseProductVersion();
	}
	
	/**
	 * Only values not supplied by the helper are read from the catalog row; a blank or missing
	 * required column throws instead of leaving the value null.
	 */
	protected void initGeometryColumnForTable(DiscoveredMetadata md, ResultSet rs) throws SQLException {
		String nullColumnSuffix = " column not identified in MAPINFO_MAPCATALOG";
		String c;
		if (isSpatialLayer() && getSpatialColumn() == null) {
			c = rs.getString("SPATIALCOLUMN");
			if (c == null || (c = c.trim()).length() == 0) {
				throw new SQLException("Spatial" + nullColumnSuffix);
			}
			else {
				md.m_spatialColumn = c;
			}
		}
		
		if (isXYLayer()) {
			if (getXColumn() == null) {
				c = rs.getString("XCOLUMNNAME");
				if (c == null || (c = c.trim()).length() == 0) {
					throw new SQLException("X" + nullColumnSuffix);
				}
				else {
					md.m_xColumn = c;
				}
			}
			if (getYColumn() == null){
				c = rs.getString("YCOLUMNNAME");
				if (c == null || (c = c.trim()).length() == 0) {
					throw new SQLException("Y" + nullColumnSuffix);
				}
				else {
					md.m_yColumn = c;
				}
			}
		}
	}
	
	/**
	 * Tries in order getPrimaryKeys, then getBestRowIdentifier, then auto-increment columns,
	 * stopping at the first that finds any. Errors are logged as warnings and give an empty or
	 * partial list rather than failing construction.
	 */
	protected ArrayList getPrimaryKeyForTable(Connection con)
		throws Exception {
		
		ArrayList keyCols = new ArrayList();
		DatabaseMetaData dmd = con.getMetaData();
		String tableName = getTableName();
		String ownerName = (getTableOwner() == null)
			? dmd.getUserName()
			: getTableOwner();
		
		ResultSet keyRS = null;
		Statement stmt = null;
		
		try {
			// First use getPrimaryKeys
			keyRS = dmd.getPrimaryKeys(null, ownerName, tableName);
			while (keyRS.next()) {
				// Column 4 of getPrimaryKeys is COLUMN_NAME.
				keyCols.add(keyRS.getString(4));
			}
			
			// If getPrimaryKeys returned nothing, then try getBestRowIdentifier
			if(keyCols.size() == 0) {
				// keyRS is reassigned without closing the getPrimaryKeys result set; only the last
				// one is closed in finally.
				keyRS = dmd.getBestRowIdentifier(null, ownerName, tableName, DatabaseMetaData.bestRowTemporary, true );
				while (keyRS.next()) {
					// accept only real (not pseudo) columns of a valid key type
					if (	(keyRS.getShort(8) == DatabaseMetaData.bestRowNotPseudo) &&
							(m_validKeyTypes.contains(new Integer(keyRS.getShort(3)))))
						keyCols.add(keyRS.getString(2).trim());
				}
			}
			// Finally look for an auto-incrementing column using a query that returns no rows
			if(keyCols.size() == 0) {
				// The where clause matches no rows, so the statement returns only result set
				// metadata, used to spot auto-increment columns without reading table data.
				String sql = "select * from " + getQuotedOwnerTableName() + " where abs(1)=2";
				stmt = con.createStatement();

				ResultSet oldRS = stmt.executeQuery(sql);
				ResultSetMetaData md = oldRS.getMetaData();
				
				// The RSMD does not use a leading zero!
				for(int i = 1; i <= md.getColumnCount(); i++) {
					if(md.isAutoIncrement(i))
						keyCols.add(md.getColumnName(i));
				}
			}
		} catch (Exception e) {
			if (MXJLog.getLog().isWarnEnabled()) {
				MXJLog.getLog().warn("DBLayerTableInfo.getPrimaryKeyForTable() surpressed Exception: " + e.getMessage());
			}
		} finally {
			if (keyRS != null) {
				keyRS.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		
		// Report to caller.
		if (MXJLog.getLog().isDebugEnabled()) {
			if (keyCols.isEmpty()) {
				MXJLog.getLog().debug("DBLayerTableInfo fail to determine primary key for table: " + getQuotedOwnerTableName());
			}
			else {
				MXJLog.getLog().debug("DBLayerTableInfo found primary key for table: " + getQuotedOwnerTableName() + ", " + keyCols.toString());
			}
		}
		return keyCols;
	}
	

	/**
	 * Must run after initDiscoveredMetadataForTable, because the spatial and rendition column
	 * names it skips may come from the MapCatalog.
	 */
	private void initColumnMetadataForTable(Connection con)
		throws Exception {
		int cCount = 0;
		DatabaseMetaData dmd = con.getMetaData();
		String tableName = getTableName();
		String ownerName = (getTableOwner() == null)
			? dmd.getUserName()
			: getTableOwner();
		ResultSet columnRS = dmd.getColumns(null, ownerName, tableName, null);
		boolean spatialMatch = false;
		boolean renditionMatch = false;
		boolean labelRenditionMatch = false;
		try {
		while (columnRS.next()) {
			++cCount;
			String col_name;
			short col_type;
			String col_typeName;
			col_name = columnRS.getString(4).trim();
			col_type = columnRS.getShort(5);
			col_typeName = columnRS.getString(6);
	
			// the spatial and rendition columns are not added to the column metadata
			if (col_name.equalsIgnoreCase(this.getSpatialColumn())) {
				spatialMatch = true;
			}
			else if (col_name.equalsIgnoreCase(this.getFeatureRenditionColumn())) {
				renditionMatch = true;
			}
			else if (col_name.equalsIgnoreCase(this.getLabelRenditionColumn())) {
				labelRenditionMatch = true;
			}
			else {
				int colType = convertColType(col_type, col_typeName);
				// For a table, columns of unrecognized type are logged and dropped, unlike a query
				// layer where they are fatal.
				if (colType != -1) {
					m_columnMetadata.add(
						new ColumnMetaData(col_name, colType));
				} else {
					String message = "Unrecognized jdbc column type: "
						+ col_type
						+ ", "
						+ col_typeName;
					message += "\nIgnoring column: " + col_name;
					message += ", in table: " + tableName + ", owner: " + ownerName;
					MXJLog.getLog().warn(message);
				}
			}
		}
		
		} finally {
			columnRS.close();
		}
		// column count check
		String errorMsg;
		// Zero columns usually means the table or owner name did not match, since getColumns is
		// case and owner sensitive.
		if (cCount == 0) {
			errorMsg = "No table metadata found for table: " + tableName + ", owner: " + ownerName;
			errorMsg += "\nCheck the spelling and case of table and owner name.";
			if(getTableOwner() == null) {
				errorMsg += "\nCheck if explicit owner name needs to be provided in TableDescHelper.";
			}
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg);
		}
			
		// spatial column check
		if (this.getSpatialColumn() != null && spatialMatch == false) {
			errorMsg = "Spatial geometry column: " + this.getSpatialColumn() + ", identified in TableDescHelper or MAPCATALOG ";
			errorMsg += "not found in table: " + tableName + ", owner: " + ownerName;
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg);
		}
		// feature rendition column check
		if (this.getFeatureRenditionColumn() != null && renditionMatch == false) {
			errorMsg = "Feature rendition column: " + this.getFeatureRenditionColumn() + ", identified in TableDescHelper or MAPCATALOG ";
			errorMsg += "not found in table: " + tableName + ", owner: " + ownerName;
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg);
		}
		// label rendition column check
		if (this.getLabelRenditionColumn() != null && labelRenditionMatch == false) {
			errorMsg = "Label rendition column: " + this.getLabelRenditionColumn() + ", identified in TableDescHelper or MAPCATALOG ";
			errorMsg += "not found in table: " + tableName + ", owner: " + ownerName;
			MXJLog.getLog().error(errorMsg);
			throw new Exception(errorMsg);
		}
	}
	
	private void initColumnMetadataForQuery(Connection con) throws Exception {
		Statement stmt=null;
		try {
			stmt = con.createStatement();
			// The query is run in full just to read its metadata; closing the statement also
			// closes qrs.
			ResultSet qrs = stmt.executeQuery(this.getQueryString());
			ResultSetMetaData rsmd = qrs.getMetaData();
			createColumnMetadata(rsmd);
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * Shared by query layers and the ResultSetMetaData constructor. Any unrecognized column type
	 * throws, and every special column that is set must appear in the result.
	 */
	private void createColumnMetadata(ResultSetMetaData rsmd) throws Exception {
		String col_name;
		int col_type;
		String col_typeName;

		int colCount = rsmd.getColumnCount();
		boolean spatialMatch = false;
		boolean renditionMatch = false;
		boolean labelRenditionMatch = false;
		for (int i=1; i<=colCount;i++) {
			col_name = rsmd.getColumnName(i);
			col_type = rsmd.getColumnType(i);
		  col_typeName = rsmd.getColumnTypeName(i);
			
			// the spatial and rendition columns are not added to the column metadata
			if (col_name.equalsIgnoreCase(this.getSpatialColumn())) {
				spatialMatch = true;
			}
			else if (col_name.equalsIgnoreCase(this.getFeatureRenditionColumn())) {
				renditionMatch = true;
			}
			else if (col_name.equalsIgnoreCase(this.getLabelRenditionColumn())) {
				labelRenditionMatch = true;
			}
			else {
				int colType = convertColType(col_type, col_typeName);
				if (colType == -1) {
					String message = "Unrecognized jdbc column type: "
						+ col_type
						+ ", "
						+ col_typeName;
					message += "\ncolumn: " + col_name + ", in query: " + this.getQueryString();
					MXJLog.getLog().error(message);
					throw new Exception(message);
				} else {
					m_columnMetadata.add(
						new ColumnMetaData(col_name, colType));
				}
			}
		}
			
		// spatial column check
		if (this.getSpatialColumn() != null && spatialMatch == false) {
			String message = "Spatial geometry column: " + this.getSpatialColumn();
			message += ", identified in TableDescHelper but not found in query: " + this.getQueryString();
			MXJLog.getLog().error(message);
			throw new Exception(message);
		}
		// feature rendition column check
		if (this.getFeatureRenditionColumn() != null && renditionMatch == false) {
			String message = "Feature rendition column: " + this.getFeatureRenditionColumn();
			message += ", identified in TableDescHelper but not found in query: " + this.getQueryString();
			MXJLog.getLog().error(message);
			throw new Exception(message);
		}
		// label rendition column check
		if (this.getLabelRenditionColumn() != null && labelRenditionMatch == false) {
			String message = "Label rendition column: " + this.getLabelRenditionColumn();
			message += ", identified in TableDescHelper but not found in query: " + this.getQueryString();
			MXJLog.getLog().error(message);
			throw new Exception(message);
		}
	}
	
	//***********************
	// accessors

	public String getTableName() { return m_dbtdHelper.getTableName(); }
	public String getTableOwner() { return m_dbtdHelper.getOwner(); }

	public String getQueryString() {return m_dbtdHelper.getQueryString();}	
	
	public String getSpatialColumn() {
		return m_dbtdHelper.getSpatialColumn() != null ? m_dbtdHelper.getSpatialColumn() : m_discovered.m_spatialColumn;
	}
	public String getXColumn() {
		return m_dbtdHelper.getXColumn() != null ? m_dbtdHelper.getXColumn() : m_discovered.m_xColumn;
	}
	public String getYColumn() {
		return m_dbtdHelper.getYColumn() != null ? m_dbtdHelper.getYColumn() : m_discovered.m_yColumn;
	}
	
	public String getSpatialType() {return m_discovered.m_spatialType;}
	public String getDBVersion() {return m_discovered.m_dbVersion;}

	public Rendition getLayerRendition() {return m_discovered.m_layerRendition;}
	
	// get the layers feature rendition column
	public String getFeatureRenditionColumn() {
		return m_dbtdHelper.getRenditionColumn() != null ? m_dbtdHelper.getRenditionColumn() : m_discovered.m_featureRenditionColumn;
	}
	
	// get the columns feature rendition type.
	public RenditionType getFeatureRenditionColumnType() {
		// RenditionType.determine means take the type from the catalog, which defaults to none.
		return m_dbtdHelper.getRenditionType() != RenditionType.determine 
			? m_dbtdHelper.getRenditionType()
			: m_discovered.m_featureRenditionColumnType;		// determine not found or default (none)
	}

	// get the name of the rendition column associated with labels (user specified)
	public String getLabelRenditionColumn() {return m_dbtdHelper.getLabelRenditionColumn();}

	// get the columns label rendition type.
	public RenditionType getLabelRenditionColumnType() {return m_dbtdHelper.getLabelRenditionColumnType();}
	
	// get a list<String> of the column names for the table's primary key
	public List getPrimaryKeyColumns() {
		// either primary keys have been set (up front) or they have been discovered
		String[] allPrimKeys = m_dbtdHelper.getPrimaryKeyColumns();
		// Arrays.asList returns a fixed-size list backed by the helper's array.
		return (allPrimKeys == null) ? m_discovered.m_keyColumns : Arrays.asList(allPrimKeys);
	}
	
	public String getQuoteChar() {
		// Quotes apply only when the helper enables them, even if the driver reports a quote
		// string.
		return (m_dbtdHelper.isUseQuotes()) ? m_discovered.m_quoteChar :  "";
	}
	
	// get the bounds of the data (eg MapCatalog) or null if cannot be obtained
	public DoubleRect getBounds() {
		return m_discovered.m_bounds;
	}
	
	
	// is this layer sourced by an entire database table
	public boolean isTableLayer() {return getTableName() != null;}

	// is this layer sourced by a query string
	public boolean isQueryLayer() {return getQueryString() != null;}

	// is this layer sourced from a single spatial column
	public boolean isSpatialLayer() {return ! m_dbtdHelper.isXY();}

	// is this layer sourced from x and y columns
	public boolean isXYLayer() {return m_dbtdHelper.isXY();}

	
	//is this column part of the primary key?
	public boolean isPrimaryKeyColumn(String columnName)
	{
		boolean found = false;
		// Stops at the first case-insensitive match.
		for(Iterator iter = getPrimaryKeyColumns().iterator(); iter.hasNext() && !found;)
			found = columnName.equalsIgnoreCase((String)iter.next());
		return(found);
	}
	
	public boolean hasFeatureRenditionColumn()
	{
			return(getFeatureRenditionColumn()!=null);
	}

	public boolean hasLabelRenditionColumn()
	{
			return(getLabelRenditionColumn()!=null);
	}

	//************************
	// TableInfo interface methods

	public ArrayList getColumnNames() throws Exception {
		ArrayList colNames = new ArrayList();
		for (Iterator iter = m_columnMetadata.iterator(); iter.hasNext();) {
			colNames.add(((ColumnMetaData) iter.next()).m_name);
		}
		return colNames;
	}
	
	public String getName() throws Exception {
		return this.getTableName();
	}

	public int getColumnCount() throws Exception {
		return m_columnMetadata.size();
	}

	public String getColumnName(int index) throws Exception {
		return ((ColumnMetaData) m_columnMetadata.get(index)).m_name;
	}
	
	// must be case insensitive to match columns as they appear in query
	public int getColumnIndex(String columnName) throws Exception {
		int index = 0;
		for (Iterator iter = m_columnMetadata.iterator(); iter.hasNext(); ++index) {
			if (columnName.equalsIgnoreCase(((ColumnMetaData) iter.next()).m_name)) {
				return index;
			}
		}
		return -1;
	}

	public int getColumnType(int index) throws Exception {
		return ((ColumnMetaData) m_columnMetadata.get(index)).m_type;
	}

	public int[] getPrimaryKeyInfo() throws Exception {
		List c = getPrimaryKeyColumns();
		int[] keyCols = new int[c.size()];
		for (int i = 0; i < keyCols.length; i++) {
			// A key column missing from the column metadata yields -1 in that slot.
			keyCols[i] = getColumnIndex((String) c.get(i));
		}
		return keyCols;
	}

	public CoordSys getCoordSys() throws Exception {
		return m_dbtdHelper.getCoordSys() != null ? m_dbtdHelper.getCoordSys() : m_discovered.m_coordSys;
	}
	
	public boolean hasRaster() throws Exception{
		return false;
		}
	
	//************************
	// other public methods
	
	// gets a quoted string of tablename and table owner
	public String getQuotedOwnerTableName() {
		StringBuffer qualifiedTable = new StringBuffer();
		
		if (getTableOwner() != null) {
			// Owner and table are quoted separately, for example "OWNER"."TABLE" with a
			// double-quote char, or OWNER.TABLE when quoting is off.
			qualifiedTable.append(getQuoteChar()).append(getTableOwner()).append(getQuoteChar()).append(".");
		}
		if (getTableName() != null) {
			qualifiedTable.append(getQuoteChar()).append(getTableName()).append(getQuoteChar());
		}
		return qualifiedTable.toString();
	}
		
	protected class DiscoveredMetadata implements Serializable {
		public String m_spatialColumn = null;
		public String m_spatialType = null;
		public String m_dbVersion = null;
		public String m_xColumn = null;
		public String m_yColumn = null;
		public Rendition m_layerRendition = null;
		public String m_featureRenditionColumn = null;
		/**
		 * Default none stands for a missing or unreadable RENDITIONTYPE.
		 */
		public RenditionType m_featureRenditionColumnType = RenditionType.none;
		public DoubleRect m_bounds = null;
		public CoordSys m_coordSys = null;
		/**
		 * Starts empty, not null, so getPrimaryKeyColumns always returns a list when the helper
		 * gives no keys.
		 */
		public ArrayList m_keyColumns = new ArrayList();
		public int m_dimension = 2;
		public String m_quoteChar = "";
	}
	
}
