/*
 * Joins geometry features from a TAB feature set with rows read over JDBC from a bind table or
 * query, matching on one or more join columns. Both constructors load every TAB feature into
 * memory, wrap it and sort it by its join values, and open a result set. The first builds SELECT
 * statements whose WHERE clauses list the features' join values in chunks. The second runs a given
 * query first and asks the TAB provider only for features whose join values occur in its rows.
 * getNextFeature then walks the sorted features and the result rows together as a merge join,
 * running the next chunk's query when a result set runs out, and returns BoundFeatures described
 * by the BindTableInfo that buildTableInfo creates.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Implementation of {@link com.zalberio.dp.FeatureSet} interface for data binding.
 *
 */
public class BindFeatureSet implements FeatureSet {

	/**
	 * Largest number of OR'ed join-value groups in one WHERE clause when there are several join
	 * columns; read once from a system property in the static block.
	 */
	private static final int maxWhereItems;
	/**
	 * Largest number of values in one IN list when there is a single join column.
	 */
	private static final int maxInItems;
	private TableInfo tabTableInfo = null;
	private Rendition tabRendition = null;
	/**
	 * Every TAB feature wrapped as a ComparableFeature and sorted ascending by its join values;
	 * set to null by dispose.
	 */
	private ArrayList sortedFeatures = null;
	/**
	 * Column positions of the join columns in the TAB table, in the same order as bindJoinColumns,
	 * so that entry i of each is compared with the other.
	 */
	private int[] tabJoinIndexes = null;
	private ResultSet resultSet = null;
	private String[] bindJoinColumns = null;
	private int[] bindJoinTypes = null;
	private final String sql;
	private Attribute[] bindAttributes;
	private Attribute[] joinValues;
	private Rendition bindRendition = new RenditionImpl();
	private Rendition bindLabelRendition = new RenditionImpl();
	private Connection connection = null;
	private JDBCDataProvider dataProvider = null;
	private BindTableInfo bindTableInfo = null;
	private DataBindingTableDescHelper descHelper = null;
	private StringBuffer selectClause = new StringBuffer();
	private StringBuffer fromClause = new StringBuffer();
	private ArrayList whereClauses = new ArrayList();
	private StringBuffer aggregateClause = new StringBuffer();
	private StringBuffer orderClause = new StringBuffer();
	/**
	 * Position in sortedFeatures of the next feature advanceFeature will take.
	 */
	private int featureIndex = 0;
	/**
	 * Which entry of whereClauses produced the current result set; advanceResultSet moves it
	 * forward.
	 */
	private int whereIndex = 0;
	private ComparableFeature currentFeature = null;
	/**
	 * True until the first getNextFeature call after construction or rewind has positioned both
	 * cursors.
	 */
	private boolean initPending = true;
	/**
	 * Set after a match so that the next call first moves to the next row while keeping the same
	 * feature, which lets one feature pair with several rows that share its key.
	 */
	private boolean advancePending = false;

	static {
		// If System.getProperty throws, for example a SecurityException, the default of 900 is
		// still used.
		String maxWhereItemsString = null;
		try {
			maxWhereItemsString = System.getProperty("com.zalberio.max.where.items", "900");
		} catch (Exception e) {
			maxWhereItemsString = "900";
		} finally {
			maxWhereItems = Integer.parseInt(maxWhereItemsString);
		}
		
		String maxInItemsString = null;
		try {
			maxInItemsString = System.getProperty("com.zalberio.max.in.items", "900");
		} catch (Exception e) {
			maxInItemsString = "900";
		} finally {
			maxInItems = Integer.parseInt(maxInItemsString);
		}		
		
		if (Logger.getLog().isDebugEnabled()) {
			Logger.getLog().debug("Max where conditions used per sql statement: " + maxWhereItems);
			Logger.getLog().debug("Max number of conditions for an in list: " + maxInItems);
		}
	}

	/**
	 * Create a <code>BindFeatureSet</code>.
	 */
	public BindFeatureSet(String[] dpSelectColumns, FeatureSet tabFeatureSet, DataBindingTableDescHelper dbHelper, JDBCDataProvider dp)
		throws Exception {
		this.descHelper = dbHelper;
		tabTableInfo = tabFeatureSet.getTableInfo();
		tabRendition = tabFeatureSet.getRendition();
		String[] tabJoinColumns = this.descHelper.getTABJoinColumns();
		tabJoinIndexes = new int[tabJoinColumns.length];
		for (int i = 0; i < tabJoinIndexes.length; i++) {
			tabJoinIndexes[i] = tabTableInfo.getColumnIndex(tabJoinColumns[i]);
		}
		Feature feature = null;
		sortedFeatures = new ArrayList();
		// Each feature is wrapped with copy set to true, so it holds a FeatureImpl built from the
		// source feature; the source set is disposed right after.
		while ((feature = tabFeatureSet.getNextFeature()) != null) {
			sortedFeatures.add(new ComparableFeature(feature, tabJoinIndexes, true));
		}
		tabFeatureSet.dispose();
		// The merge in getNextFeature depends on this order, and the duplicate check in
		// buildWhereClauses compares only neighbours, so it finds every duplicate only in a sorted
		// list.
		Collections.sort(sortedFeatures);
		dataProvider = dp;
		connection = dataProvider.openConnection();
		bindJoinColumns = this.descHelper.getBindJoinColumns();
		// This local shadows the bindTableInfo field: it describes the bind table alone and
		// supplies the join column types and the input to buildTableInfo, which sets the field.
		TableInfo bindTableInfo = dataProvider.getTableInfo(dbHelper.getBindTableDescHelper());
		bindJoinTypes = new int[bindJoinColumns.length];
		for (int i = 0; i < bindJoinColumns.length; i++) {
			bindJoinTypes[i] = bindTableInfo.getColumnType(bindTableInfo.getColumnIndex(bindJoinColumns[i]));
		}
		
		if (dbHelper.getBindTableDescHelper().isTable()) {
			DataBindingDataProvider.appendSelectClause(selectClause, dpSelectColumns, this.descHelper);
			DataBindingDataProvider.appendFromClause(fromClause, this.descHelper);
			// A GROUP BY is added only when the first selected column is aggregated.
			if (dpSelectColumns.length > 0 && this.descHelper.isColumnAggregated(dpSelectColumns[0])) {
				DataBindingDataProvider.appendGroupByClause(aggregateClause, this.descHelper);
			}
			DataBindingDataProvider.appendOrderByClause(orderClause, this.descHelper);
			if (sortedFeatures.size() == 0) {
				// No TAB features to join: use a condition that matches no rows
				StringBuffer whereClause = new StringBuffer(" WHERE abs(1)=2");  
				whereClauses.add(whereClause);
			} else {
				buildWhereClauses(dbHelper.getBindTableDescHelper().isUseQuotes());
			}
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append(selectClause);
			sqlBuf.append(fromClause);
			// Only the first chunk goes into this statement; advanceResultSet runs the others one
			// by one as each result set is used up. The sql field keeps this first statement,
			// which rewind runs again.
			sqlBuf.append((StringBuffer) whereClauses.get(0));
			sqlBuf.append(aggregateClause);
			sqlBuf.append(orderClause);
			sql = sqlBuf.toString();	
		} else {
			// A query from the descriptor is run as is, with no WHERE chunks, so advanceResultSet
			// ends the join once this single result set is used up.
			sql = dbHelper.getBindTableDescHelper().getQuery();
		}
		if (Logger.getLog().isDebugEnabled()) {
			Logger.getLog().debug("Databinding SQL (0): " + sql);
		}
		try {
			resultSet = connection.createStatement().executeQuery(sql);
			buildTableInfo(bindTableInfo, dpSelectColumns);
		} catch (SQLException sqle) {
			// On failure the connection goes back to the provider before the exception is
			// rethrown.
			dispose();
			throw sqle;
		}
		// Buffers reused for every row: each bindColumns call overwrites them, with one slot per
		// bind column and one per join column.
		bindAttributes = new Attribute[this.bindTableInfo.getBindColumnNames().length];
		joinValues = new Attribute[bindJoinColumns.length];
	}

	/**
	 * Constructs a <code>BindFeatureSet</code>.
	 */
	public BindFeatureSet(String[] dpSelectColumns, String[] columnNames, String sql, JDBCDataProvider bindDP, DataProvider tabDP, DataBindingTableDescHelper desc, CoordSys coordSys, QueryParams queryParams)
		throws Exception {
		this.descHelper = desc;
		dataProvider = bindDP;
		connection = dataProvider.openConnection();
		this.sql = sql;
		String[] tabJoinColumns = desc.getTABJoinColumns();
		if (Logger.getLog().isDebugEnabled()) {
			Logger.getLog().debug("Databinding SQL: " + sql);
		}
		try {
			// A scrollable result set is requested so the rows can be read twice: once here to
			// collect the join values, and again by the merge.
			resultSet = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(this.sql);
		} catch (SQLException sqle) {
			dispose();
			throw sqle;
		}	
		// Read join column values
		TableInfo bindTableInfo = dataProvider.getTableInfo(desc.getBindTableDescHelper());
		bindJoinColumns = this.descHelper.getBindJoinColumns();
		bindJoinTypes = new int[bindJoinColumns.length];
		for (int i = 0; i < bindJoinColumns.length; i++) {
			bindJoinTypes[i] = bindTableInfo.getColumnType(bindTableInfo.getColumnIndex(bindJoinColumns[i]));
		}
		
		TABTableDescHelper tabDesc = desc.getTABTableDescHelper();
		TableInfo tabDescTableInfo = tabDP.getTableInfo(tabDesc);
		String[] tabJoinCols = desc.getTABJoinColumns();
		int[] tabTypes = new int[tabJoinCols.length];
		for (int i = 0; i < tabJoinCols.length; i++) {
			tabTypes[i] = tabDescTableInfo.getColumnType(tabDescTableInfo.getColumnIndex(tabJoinCols[i]));
		}
		
		ArrayList values = new ArrayList();
		while (resultSet.next()) {
			AttTuple tuple = new AttTuple();
			for (int i = 0; i < bindJoinColumns.length; i++) {
				Attribute att = readAttribute(resultSet, bindJoinColumns[i], bindJoinTypes[i]);
				// An integer join value becomes a double when the matching TAB column is float,
				// double or decimal (codes 5, 6 and 9 in mapSqlType), so the attribute query
				// compares values of the same type.
				if ((tabTypes[i] == 6 || tabTypes[i] == 5 || tabTypes[i] == 9) && att.getType() == 4) {
					att.set(((double) att.getInt()));
				} 
				tuple.add(att);
			}
			values.add(tuple);
		}
		try {
			// If the driver returned a forward-only set, the query is run again instead of
			// scrolling back.
			if (resultSet.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE) {
				resultSet.beforeFirst();
			} else {
				resultSet = connection.createStatement().executeQuery(sql);
			}	
		} catch (SQLException sqle) {
			dispose();
			throw sqle;
		}

		FeatureSet tabFeatureSet = null;
		// Every join column is matched by equality against each collected tuple.
		AttOperator[] ops = new AttOperator[tabJoinColumns.length]; 
		Arrays.fill(ops, AttOperator.eq);
		
		// Only TAB features whose join values occur in the query's rows are fetched.
		tabFeatureSet = tabDP.queryByAttributes(tabDesc, coordSys, Arrays.asList(dpSelectColumns), Arrays.asList(tabJoinColumns), Arrays.asList(ops), 
			values, queryParams);
		
		tabTableInfo = tabFeatureSet.getTableInfo();
		tabRendition = tabFeatureSet.getRendition();
		tabJoinIndexes = new int[tabJoinColumns.length];
		for (int i = 0; i < tabJoinIndexes.length; i++) {
			tabJoinIndexes[i] = tabTableInfo.getColumnIndex(tabJoinColumns[i]);
		}
		Feature feature = null;
		sortedFeatures = new ArrayList();
		while ((feature = tabFeatureSet.getNextFeature()) != null) {
			sortedFeatures.add(new ComparableFeature(feature, tabJoinIndexes, true));
		}
		tabFeatureSet.dispose();
		Collections.sort(sortedFeatures);
		// Here columnNames limits which bind columns enter the combined table description.
		buildTableInfo(bindTableInfo, columnNames);
		bindAttributes = new Attribute[this.bindTableInfo.getBindColumnNames().length];
		joinValues = new Attribute[bindJoinColumns.length];
	}

	/**
	 * Implements the <code>FeatureSet</code> interface.
	 *
	 * @see FeatureSet#dispose
	 */
	public void dispose() throws Exception {
		// With sortedFeatures null, a getNextFeature call that has not yet started returns null.
		sortedFeatures = null;
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		if (connection != null) {
			dataProvider.closeConnection(connection);
			connection = null;
		}
	}

	/**
	 * Returns the next bound feature.
	 *
	 * @return the next feature in the FeatureSet, or null if there are no more.
	 */
	public Feature getNextFeature() throws Exception {
		if (initPending) {
			if (sortedFeatures == null)
				return null;
			advanceFeature();
			advanceResultSet();
			initPending = false;
		}

		// After a match the feature stays current and only the row moves, so a following row with
		// the same key joins the same feature again.
		if (advancePending) {
			advancePending = false;
			advanceResultSet();
		}
		
		BoundFeature retGeoFeature = null;
		// Each pass compares the current feature's join values with the current row's and moves
		// the smaller side, as in a merge of two sorted lists. Example with feature keys 1,2,4 and
		// row keys 2,3,4: 1<2 returns feature 1 unbound or drops it; 2=2 returns a bound feature;
		// row 3 is past the marked feature 2, so the feature moves to 4; 4>3 moves the row; 4=4
		// returns the second bound feature.
		loop: while(currentFeature != null) {
			// A null result set means every row has been read; the remaining unmarked features are
			// then returned unbound, one per call, if the descriptor asks for it, otherwise
			// iteration ends.
			if (resultSet == null) {
				if (descHelper.getReturnNonBoundTABRecord()) {
					if (currentFeature.isMarked()) {
						advanceFeature();
						continue loop;
					}
					retGeoFeature = new BoundFeature(currentFeature, null, bindTableInfo, null, null);
					advanceFeature();
				} else {
					currentFeature = null;
					retGeoFeature = null;
				}
				break loop;
			}
			// Reads the current row into bindAttributes and joinValues and sets both renditions.
			bindColumns(bindAttributes, joinValues, bindRendition, bindLabelRendition);
			int cmp = 0;
			for (int i = 0; i < tabJoinIndexes.length && cmp == 0; i++) {
				Attribute tabAttribute = currentFeature.getAttribute(tabJoinIndexes[i]);
				Attribute bindAttribute = joinValues[i];
				cmp = tabAttribute.compareTo(bindAttribute);
			}
			// A marked feature has already matched a row, so it is not returned again unbound.
			if (cmp < 0 && currentFeature.isMarked()) {
				advanceFeature();
				continue loop;
			} else if (cmp < 0 && !currentFeature.isMarked()) {
				if (!descHelper.getReturnNonBoundTABRecord()) {
					advanceFeature();
					continue loop;
				}
				retGeoFeature = new BoundFeature(currentFeature, null, bindTableInfo, null, null);
				advanceFeature();
				break loop;
			} else if (cmp == 0) {
				// A feature returned for a further row hands out the same geometry object, so the
				// geometry is rewound to be read from its start.
				if (currentFeature.isMarked() && currentFeature.getGeometry() != null) {
					currentFeature.getGeometry().rewind();
				}
				retGeoFeature = new BoundFeature(currentFeature, bindAttributes, bindTableInfo, bindRendition, bindLabelRendition);
				currentFeature.setMarked(true);
				advancePending = true;
				break loop;
			} else if (cmp > 0) {
				advanceResultSet();
				continue loop;
			}
		}
		return retGeoFeature;
	}

	/**
	 * Builds WHERE clauses that select bind rows whose join columns equal some TAB feature's join
	 * values, split so that no clause lists more than the configured maximum. Each feature is
	 * compared only with the previous one to skip repeated keys. Example with one join column,
	 * maxInItems 2 and keys 1,1,2,3: " WHERE col IN (1,2)" and " WHERE col IN (3)".
	 */
	private void buildWhereClauses(boolean useQuotes) throws Exception {
		String quotes = useQuotes ? "\"" : "";
		
		// A single join column uses IN lists of at most maxInItems values each;
		// the limit can be changed with the 'com.zalberio.max.in.items' system property.
		if (tabJoinIndexes.length == 1) {
			StringBuffer whereBuf = new StringBuffer(" WHERE ");
			whereBuf.append(quotes + bindJoinColumns[0] + quotes);
			whereBuf.append(" IN (");
			int countAnds = 0;
			Attribute lastValue = null;
			boolean isFirst = true;
			for (int i = 0; i < sortedFeatures.size(); i++) {
				Feature feat = (Feature) sortedFeatures.get(i);
				Attribute value = feat.getAttribute(tabJoinIndexes[0]);
				// If dupe attribute skip
				if (i > 0 && lastValue.equals(value)) {
					continue;
				}
				lastValue = value;
				if (isFirst) {
					isFirst = false;
				} else {
					whereBuf.append(",");
				}
				String val = value.getString();
				// Type 7 (CHAR or VARCHAR in mapSqlType) values become SQL string literals with
				// each single quote doubled; other values are written as their text.
				if (value.getType() == 7) {
					whereBuf.append("'");
					whereBuf.append(val.replaceAll("'", "''"));
					whereBuf.append("'");
				} else {
					whereBuf.append(val);
				}
				countAnds++;
				// A chunk that closes exactly at the limit resets the count to zero, so the check
				// after the loop adds no empty list.
				if (countAnds % maxInItems == 0) {
					whereBuf.append(")");
					whereClauses.add(whereBuf);
					whereBuf = new StringBuffer(" WHERE ");
					whereBuf.append(quotes + bindJoinColumns[0] + quotes);
					whereBuf.append(" IN (");
					countAnds = 0;
					isFirst = true;
				}
			}
			if (countAnds > 0) {
				whereBuf.append(")");
				whereClauses.add(whereBuf);
			}
		} else {
			// With several join columns each distinct key becomes a group such as (A=1 AND B='x'),
			// and the groups are joined by OR.
			StringBuffer whereBuf = new StringBuffer(" WHERE ");
			int countAnds = 0;
			boolean isFirst = true;
			Attribute[] lastValues = new Attribute[bindJoinColumns.length];
			Attribute[] values = new Attribute[bindJoinColumns.length];
			for (int i = 0; i < sortedFeatures.size(); i++) {
				Feature feat = (Feature) sortedFeatures.get(i);
				for (int j = 0; j < bindJoinColumns.length; j++) {
					values[j] = feat.getAttribute(tabJoinIndexes[j]);
				}
				// If dupe attribute skip
				if (i > 0 && Arrays.equals(lastValues, values)) {
					continue;
				}
				// The references are copied one by one because values is refilled for every
				// feature; keeping the array itself would always compare equal.
				for (int j = 0; j < values.length; j++) {
					lastValues[j] = values[j];
				}
				if (isFirst) {
					isFirst = false;
				} else {
					whereBuf.append(" OR ");
				}
				whereBuf.append("(");
				boolean isFirstAtt = true;
				for (int j = 0; j < values.length; j++) {
					Attribute value = values[j];
					String val = value.toString();
					if (isFirstAtt) {
						isFirstAtt = false;
					} else {
						whereBuf.append(" AND ");
					}
					whereBuf.append(quotes + bindJoinColumns[j] + quotes);
					whereBuf.append("=");
					if (value.getType() == 7) {
						whereBuf.append("'");
						whereBuf.append(val.replaceAll("'", "''"));
						whereBuf.append("'");
					} else {
						whereBuf.append(val);
					}
				}
				whereBuf.append(")");
				countAnds++;
				// A full chunk needs no closing parenthesis here, unlike the IN form.
				if (countAnds % maxWhereItems == 0) {
					whereClauses.add(whereBuf);
					whereBuf = new StringBuffer(" WHERE ");
					countAnds = 0;
					isFirst = true;
				}
			}
			if (countAnds > 0) {
				whereClauses.add(whereBuf);
			}
		}
		if (Logger.getLog().isDebugEnabled()) {
			Logger.getLog().debug("Number of SQL where statements: " + whereClauses.size());
		}		
	}

	private ResultSet advanceResultSet() throws Exception {
		if (resultSet == null) {
			return null;
		}
		// Moves to the next row; when the current result set is used up, it closes that set and
		// runs the next WHERE chunk, recursing so that a chunk with no rows falls through to the
		// one after.
		if (resultSet.next()) {
			return resultSet;
		} else if (whereIndex + 1 < whereClauses.size()) {
			whereIndex++;				
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append(selectClause);
			sqlBuf.append(fromClause);
			sqlBuf.append(whereClauses.get(whereIndex));
			sqlBuf.append(aggregateClause);
			sqlBuf.append(orderClause);
			String sql = sqlBuf.toString();
			if (Logger.getLog().isDebugEnabled()) {
				Logger.getLog().debug("Databinding SQL (" + whereIndex + "): " + sql);
			}
			try {
				resultSet.close();
				resultSet = connection.createStatement().executeQuery(sql);
				return advanceResultSet();
			} catch (SQLException sqle) {
				dispose();
				throw sqle;
			}
		} else {
			// A null result set is how getNextFeature learns that all rows are consumed.
			resultSet.close();
			resultSet = null;
			return resultSet;
		}
	}

	private void bindColumns(Attribute[] bindColumnAtts, Attribute[] bindJoinColumnAtts, Rendition bindRendition, Rendition bindLabelRendition) throws Exception {
		ResultSetMetaData rsMeta = resultSet.getMetaData();
		int numColumns = rsMeta.getColumnCount();
		// The bind columns form the tail of the combined table, so this equals the index of the
		// first bind column and turns a combined index into a bindAttributes slot; with 5 TAB and
		// 3 bind columns, a column at index 6 goes to slot 1.
		int offset = ((TableInfoImpl) bindTableInfo).getColumnCount() - bindTableInfo.getBindColumnNames().length;
		for (int index = 1; index <= numColumns; index++) {
			String columnName = rsMeta.getColumnName(index).trim();
			int columnType = mapSqlType(rsMeta.getColumnType(index), rsMeta.getColumnTypeName(index));
			Attribute att = readAttribute(resultSet, columnName, columnType);
			boolean foundJoin = false;
			int joinIndex = -1;
			// Names are matched case-insensitively; the loop stops on the first match, so
			// joinIndex names that join column.
			for (int jIndex = 0; jIndex < bindJoinColumns.length && !foundJoin; jIndex++) {
				foundJoin = columnName.equalsIgnoreCase(bindJoinColumns[jIndex]);
				joinIndex = jIndex;
			}
			if (foundJoin) {
				bindJoinColumnAtts[joinIndex] = att;
			} else {
				// Columns that belong to the TAB part are not stored, and names missing from the
				// combined table (index -1) are ignored.
				if (!bindTableInfo.isTABAttribute(columnName)) {
					int attIndex = ((TableInfoImpl)bindTableInfo).getColumnIndex(columnName);
					if (attIndex != -1) {
						bindColumnAtts[attIndex - offset] = att;
					}
				}
				if (descHelper.getRenditionColumn() != null && columnName.equalsIgnoreCase(descHelper.getRenditionColumn())) {
					bindRendition.set(RenditionFactory.createRenditionFromString(resultSet.getString(index), descHelper.getRenditionType()));
				} else if (descHelper.getRenditionColumn() == null) {
					// The rendition is reset only when no rendition column is configured, so the
					// value read from the rendition column is kept for the row.
					bindRendition.set(null);
				}
				if (descHelper.getLabelRenditionColumn() != null && columnName.equalsIgnoreCase(descHelper.getLabelRenditionColumn())) {
					bindLabelRendition.set(RenditionFactory.createRenditionFromString(resultSet.getString(index), descHelper.getLabelRenditionColumnType()));
				} else if (descHelper.getLabelRenditionColumn() == null) {
					bindLabelRendition.set(null);
				}
			}
		}
	}

	private Attribute readAttribute(ResultSet resultSet, String columnName, int columnType) throws Exception {
		// Dispatches on the type codes produced by mapSqlType; JDBC getters return 0 or false for
		// SQL NULL, so wasNull is checked to store a real null.
		Attribute att = new Attribute(0);
		switch (columnType) {
			case 2 :
			case 4 :
				att.set(resultSet.getInt(columnName));
				if (resultSet.wasNull()) {
					att.set((Integer) null);
				}
				break;
			case 5 :
			case 6 :
			case 9 :
				att.set(resultSet.getDouble(columnName));
				if (resultSet.wasNull()) {
					att.set((Double) null);
				}
				break;
			case 7 :
				String val = resultSet.getString(columnName);
				att.set(val != null ? val.trim() : val);
				break;
			case 8 :
				// getDate already returns null for SQL NULL, so no wasNull check is needed.
				att.set(resultSet.getDate(columnName));
				break;
			case 1 :
				att.set(resultSet.getBoolean(columnName));
				if (resultSet.wasNull()) {
					att.set((Boolean) null);
				}
				break;
			case 3 :
				att.set(resultSet.getShort(columnName));
				if (resultSet.wasNull()) {
					att.set((Integer) null);
				}
				break;
			// Types that mapSqlType maps to -1 end here.
			default :
				throw new Exception("Feature column: " + columnName + ", has unknown data type: " + columnType);
		}
		return att;
	}

	/**
	 * Maps a JDBC type to the attribute type code used by readAttribute: 7 text, 1 boolean, 3
	 * short, 4 integer, 9 decimal or numeric, 5 float, 6 double, 8 date, time or timestamp; any
	 * other type gives -1.
	 */
	protected int mapSqlType(int type, String typeName) {
		int attType = -1;
		switch (type) {
			case Types.CHAR :
			case Types.VARCHAR :
				attType = 7;
				break;
			case Types.SMALLINT :
				// A SMALLINT column whose type name is exactly "boolean" is read as a boolean.
				if (typeName.equals("boolean")) {
					attType = 1;
					break;
				}
				attType = 3;
				break;
			case Types.INTEGER :
				attType = 4;
				break;
			case Types.DECIMAL :
			case Types.NUMERIC :
				attType = 9;
				break;
			case Types.FLOAT :
				attType = 5;
				break;
			case Types.DOUBLE :
				attType = 6;
				break;
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				attType = 8;
				break;
			case Types.BIT :
				attType = 1;
				break;
			default :
				// empty
		}
		return attType;
	}

	private void advanceFeature() throws Exception {
		// Yields null once all sorted features have been used, which ends the merge loop.
		currentFeature = featureIndex < sortedFeatures.size() ? (ComparableFeature) sortedFeatures.get(featureIndex++) : null;
	}

	/**
	 * Returns the rendition.
	 *
	 * @return the rendition of the TAB feature set.
	 */
	public Rendition getRendition() throws Exception {
		return tabRendition;
	}

	/**
	 * Returns a TableInfo object describing the format and content description
	 * metadata of the attributes in the feature set.
	 *
	 * @return the table info for Features in the FeatureSet.
	 */
	public TableInfo getTableInfo() throws Exception {
		return bindTableInfo;
	}

	/**
	 * Builds the combined description: all TAB columns first, then the bind columns that are not
	 * join columns, that are named in aliases when aliases is given, and that do not repeat a TAB
	 * column name. The arrays are sized for the largest case and trimmed to the count filled.
	 * Example: TAB [ID, NAME], bind [ID, POP, NAME, AREA], join ID and no aliases give [ID, NAME,
	 * POP, AREA], trimmed from 5 slots, with first bind index 2.
	 */
	private void buildTableInfo(TableInfo bindingTableInfo, String[] aliases) throws Exception {
		String[] colNames = new String[tabTableInfo.getColumnCount() + bindingTableInfo.getColumnCount() -bindJoinColumns.length];
		int[] colTypes = new int[colNames.length];
		int counter = 0;
		for (int i = 0; i < tabTableInfo.getColumnCount(); i++) {
			colNames[i] = tabTableInfo.getColumnName(i);
			colTypes[i] = tabTableInfo.getColumnType(i);			
			counter++;
		}
		int index = tabTableInfo.getColumnCount();
		int firstIndex = -1;
		
		for (int i = 0; i < bindingTableInfo.getColumnCount(); i++) {
			String colName = bindingTableInfo.getColumnName(i);
			boolean isKey = false;
			for (int j = 0; j < bindJoinColumns.length && !isKey; j++) {
				isKey = bindJoinColumns[j].equalsIgnoreCase(colName);
			}
			if (isKey) {
				continue;
			}
			if (aliases != null) {
				boolean found = false;
				for (int j = 0; j < aliases.length && !found; j++) {
					found = aliases[j].equalsIgnoreCase(colName);
				}
				if (!found) {
					continue;
				}
			}
			// Check existing columns
			if (tabTableInfo.getColumnIndex(colName) != -1) {
				continue;
			}
			// firstIndex stays -1 when no bind column is kept, which BindTableInfo treats as
			// having no bind columns.
			if (firstIndex == -1) {
				firstIndex = index;
			}
			colNames[index] = colName;
			colTypes[index++] = bindingTableInfo.getColumnType(i);
			counter++;
		}
		if (counter < colNames.length) {
			String[] tmpNames = new String[counter];
			int[] tmpTypes = new int[tmpNames.length];
			for (int i = 0; i < counter; i++) {
				tmpNames[i] = colNames[i];
				tmpTypes[i] = colTypes[i];
			}
			colNames = tmpNames;
			colTypes = tmpTypes;
		}
		
		bindTableInfo = new BindTableInfo("", tabTableInfo.getCoordSys(), colNames, colTypes, firstIndex, tabTableInfo.getPrimaryKeyInfo(), tabTableInfo.hasRaster(), tabTableInfo.getBounds());
	}

	/**
	 * Implements the <code>FeatureSet</code> interface.
	 *
	 * @see FeatureSet#isRewindable
	 */
	public boolean isRewindable() {
		return true;
	}

	/**
	 * Implements the <code>FeatureSet</code> interface.
	 *
	 * @see FeatureSet#rewind
	 */
	public void rewind() throws Exception {
		// Resets both cursors so that the next getNextFeature call starts the merge again from the
		// first feature and the first chunk.
		featureIndex = 0;
		whereIndex = 0;
		currentFeature = null;
		initPending = true;
		advancePending = false;
		if (Logger.getLog().isDebugEnabled()) {
			Logger.getLog().debug("Databinding SQL - rewind: " + sql);
		}
		try {
			if (resultSet != null) {
				Statement stmt = resultSet.getStatement();
				resultSet.close();
				if (stmt != null) {
					stmt.close();
				}
			}
			// Runs the stored first statement again after its previous statement and result set
			// have been closed.
			resultSet = connection.createStatement().executeQuery(sql);
		} catch (SQLException sqle) {
			dispose();
			throw sqle;
		}
	}

}
