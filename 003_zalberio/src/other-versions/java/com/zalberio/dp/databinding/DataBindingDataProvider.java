/*
 * Serves one layer by pairing a spatial data provider with a JDBC provider that holds bound
 * attribute data. Most queries narrow the caller's select list to columns of the geo table, run
 * that query on the geo provider, and wrap the result in a JoinFeatureSet together with the join
 * provider. When queryByAttribute filters on a column the geo table lacks, it builds an SQL query
 * on the bound table and gives JoinFeatureSet that query text and both providers. Every method
 * casts its TableDescHelper to DataBindingTableDescHelper, so passing any other helper throws
 * ClassCastException.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;

public class DataBindingDataProvider implements DataProvider, Serializable {

	/**
	 * Answers every spatial, full-table and primary key query, and any attribute query on one of
	 * its own columns.
	 */
	private DataProvider geoProvider = null;
	/**
	 * Supplies the bound, non-spatial columns; it is handed to every JoinFeatureSet and queried
	 * directly only for column statistics and table info.
	 */
	private JDBCDataProvider joinProvider = null;

	/**
	 * Both references are stored without checks; dispose and every query dereference them, so
	 * neither may be null.
	 */
	public DataBindingDataProvider(DataProvider geoProvider, JDBCDataProvider joinProvider) throws Exception {
		this.geoProvider = geoProvider;
		this.joinProvider = joinProvider;
	}

	/*
	* Dispose of underlying resources in use by data provider. 	
	*/
	public void dispose() throws Exception {
		// If the geo provider's dispose throws, the exception propagates and the join provider is
		// not disposed.
		this.geoProvider.dispose();
		this.joinProvider.dispose();
	}

	/*
	* Query all the data from a table issuing a query similar to
	* SQL="select * from TABLENAME" but limited to selectList. 
	*/
	public FeatureSet queryAll(TableDescHelper tdh, String[] selectList,
			CoordSys indexCoordSys, QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;

		// filterColumns returns null only for a null selectList; the fallback then asks the geo
		// provider for just the geo binding columns. JoinFeatureSet still receives the caller's
		// unfiltered selectList.
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, ((DataBindingTableDescHelper)tdh).getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryAll(dbtdh.getGeoTableDescHelper(), geoSelectList, indexCoordSys, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}

	/*
	* Query the geo table in a rectangle and join the result with the bound data.
	*/
	public FeatureSet queryInRect(TableDescHelper tdh, String[] selectList,
			CoordSys crd, DoubleRect rect, QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryInRect(dbtdh.getGeoTableDescHelper(), geoSelectList, crd, rect, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}

	/**
	* Query the geo table within a radius and join the result with the bound data.
	**/
	public FeatureSet queryInRadius(TableDescHelper tdh,
			String[] selectList, CoordSys crd, DoublePoint center,
			double radius, Unit units, QueryParams params)
			throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryInRadius(dbtdh.getGeoTableDescHelper(), geoSelectList, crd, center, radius, units, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}

	/**
	 * query all features that overlap a geometry.
	 * @throws java.lang.Exception
	 */
	public FeatureSet queryInRegion(TableDescHelper tdh, String[] selectList, CoordSys crd, Geometry geom, QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryInRegion(dbtdh.getGeoTableDescHelper(), geoSelectList, crd, geom, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}

	/*
	* Query the geo table at a point and join the result with the bound data.
	*/
	public FeatureSet queryAtPoint(TableDescHelper tdh,
			String[] selectList, CoordSys indexCoordSys,
			DoublePoint requestPoint, CoordSys requestPointCoordSys,
			QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryAtPoint(dbtdh.getGeoTableDescHelper(), geoSelectList, indexCoordSys, requestPoint, requestPointCoordSys, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}

	/*
	* Query all items that match a given primary key.
	*/
	public FeatureSet queryByPrimaryKey(TableDescHelper tdh,
			String[] selectList, CoordSys crd, PrimaryKey[] ids,
			QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		if (geoSelectList == null)
			geoSelectList = ((DataBindingTableDescHelper)tdh).getGeoBindingColumns();
		FeatureSet geoFeatureSet = this.geoProvider.queryByPrimaryKey(dbtdh.getGeoTableDescHelper(), geoSelectList, crd, ids, params);
		return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
	}
	
	/*
	* Columns of the geo table are queried through the geo provider; any other
	* column is queried with SQL on the join table.
	*/
	public FeatureSet queryByAttribute(TableDescHelper tdh, String[] selectList,
			CoordSys crd, Attribute attribute,
			String columnName, QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		// The aggregation is looked up by the attribute's string value; it is used only on the SQL
		// branch below, to add GROUP BY.
		Aggregation agg = dbtdh.getAggregation(attribute.getString());

		// Unlike the other query methods, there is no binding column fallback here, so a null
		// selectList reaches the geo provider as null.
		String[] geoSelectList = filterColumns(selectList, this.geoProvider, dbtdh.getGeoTableDescHelper(), dbtdh.getGeoBindingColumns());
		// The filter column is resolved without a table prefix: only a bare column name of the geo
		// table sends the query to the geo provider.
		if (this.geoProvider.getTableInfo(dbtdh.getGeoTableDescHelper()).getColumnIndex(columnName) >= 0) {
			FeatureSet geoFeatureSet = this.geoProvider.queryByAttribute(dbtdh.getGeoTableDescHelper(), geoSelectList, crd, attribute, columnName, params);
			return new JoinFeatureSet(selectList, geoFeatureSet, dbtdh, this.joinProvider);
		}
		else {
			// Select entries are sorted three ways: bare names not found in the geo table are
			// copied as they stand, names prefixed with the join table name lose the prefix, and
			// names prefixed with the geo table name are dropped. For example, with geo table CITY
			// having NAME, join table ORDERS and binding column CITY_ID, {NAME, SALES,
			// ORDERS.REGION, CITY.POP} gives SELECT SALES, REGION, CITY_ID.
			StringBuffer query = new StringBuffer("SELECT ");
			if (selectList != null) {
				boolean first = true;
				for (int i=0; i<selectList.length; i++) {
					if (selectList[i] != null && this.geoProvider.getTableInfo(dbtdh.getGeoTableDescHelper()).getColumnIndex(selectList[i]) < 0
							&& !selectList[i].startsWith(dbtdh.getGeoTableDescHelper().getTableName() + ".")
							&& !selectList[i].startsWith(dbtdh.getJoinTableDescHelper().getTableName() + ".")) {
						if (first)
							first = false;
						else
							query.append(", ");
						query.append(selectList[i]);
					}
					else if (selectList[i] != null && selectList[i].startsWith(dbtdh.getJoinTableDescHelper().getTableName() + ".")) {
						if (first)
							first = false;
						else
							query.append(", ");
						query.append(selectList[i].substring(dbtdh.getJoinTableDescHelper().getTableName().length()+1));
					}
				}

				// Join binding columns are appended after the chosen columns even if already
				// selected, so a selected binding column appears twice in the SELECT.
				String[] joinBindingColumns = dbtdh.getJoinBindingColumns();
				for (int i=0; i<joinBindingColumns.length; i++) {
					if (first)
						first = false;
					else
						query.append(", ");
					query.append(joinBindingColumns[i]);
				}
			}
			else {

				// With a null selectList only the join binding columns are selected.
				boolean first = true;
				String[] joinBindingColumns = dbtdh.getJoinBindingColumns();
				for (int i=0; i<joinBindingColumns.length; i++) {
					if (first)
						first = false;
					else
						query.append(", ");
					query.append(joinBindingColumns[i]);
				}
			}
			query.append(" FROM ");
			// The FROM table name comes from the data binding helper itself, not from the join
			// table helper.
			query.append(dbtdh.getTableName());
			query.append(" WHERE ");
			query.append(columnName);
			query.append("='");
			// Double single quotes so the value cannot end the SQL literal
			String value = attribute.getString();
			// A null value makes StringBuffer append the text null, giving the literal 'null'. For
			// example, SALES with value O'Neil gives WHERE SALES='O''Neil'.
			query.append(value != null ? value.replace("'", "''") : value);
			query.append("'");
			if (agg != null) {
				// GROUP BY repeats the join binding columns in declaration order, e.g. GROUP BY
				// CITY_ID, REGION for bindings {CITY_ID, REGION}.
				query.append(" GROUP BY ");
				String[] joinBindingColumns = dbtdh.getJoinBindingColumns();
				for (int i=0; i<joinBindingColumns.length; i++) {
					if (i>0)
						query.append(", ");
					query.append(joinBindingColumns[i]);
				}
			}
			// Rows are always sorted by the join binding columns, aggregated or not.
			query.append(" ORDER BY " );
			for (int i=0; i<dbtdh.getJoinBindingColumns().length; i++) {
				if (i>0)
					query.append(", ");
				query.append(dbtdh.getJoinBindingColumns()[i]);
			}
			// This JoinFeatureSet constructor receives the SQL text rather than a geo feature set,
			// along with both providers, the coordinate system and the query parameters.
			return new JoinFeatureSet(selectList, query.toString(), this.joinProvider, this.geoProvider, dbtdh, crd, params);
		}
	}

	/*
	* Compute the statistics of a column of either the geo table or the join
	* table. The column name may be prefixed with the table name.
	*/
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh,
			String columnName, QueryParams params) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		String actualColumnName = columnName;
		DataProvider provider = null;
		TableDescHelper providerTdh = null;

		// Checks run in a fixed order: bare geo column, geo-prefixed name, join-prefixed name,
		// then bare join column. A bare name present in both tables therefore resolves to the geo
		// table.
		if (this.geoProvider.getTableInfo(dbtdh.getGeoTableDescHelper()).getColumnIndex(columnName) >= 0) {
			provider = this.geoProvider;
			providerTdh = dbtdh.getGeoTableDescHelper();
		}
		else if (columnName.startsWith(dbtdh.getGeoTableDescHelper().getTableName()+".")) {
			// The prefix and its dot are stripped, so CITY.POP becomes POP before the geo provider
			// is asked.
			actualColumnName = columnName.substring(dbtdh.getGeoTableDescHelper().getTableName().length()+1);
			provider = this.geoProvider;
			providerTdh = dbtdh.getGeoTableDescHelper();
		}
		else if (columnName.startsWith(dbtdh.getJoinTableDescHelper().getTableName()+".")) {
			actualColumnName = columnName.substring(dbtdh.getJoinTableDescHelper().getTableName().length()+1);
			provider = this.joinProvider;
			providerTdh = dbtdh.getJoinTableDescHelper();
		}
		else if (this.joinProvider.getTableInfo(dbtdh.getJoinTableDescHelper()).getColumnIndex(columnName) >= 0) {
			provider = this.joinProvider;
			providerTdh = dbtdh.getJoinTableDescHelper();
		}
		else {
			throw new Exception(columnName+" is not defined for this layer.");
		}
		return provider.queryForColumnStatistics(providerTdh, actualColumnName, params);
	}

	/*
	* Return the meta data describing the table.
	*/
	public TableInfo getTableInfo(TableDescHelper tdh) throws Exception {
		DataBindingTableDescHelper dbtdh = (DataBindingTableDescHelper)tdh;
		// Bound data columns follow the geo columns; the merged info takes the data binding
		// helper's table name.
		return mergeTableInfo(this.geoProvider.getTableInfo(dbtdh.getGeoTableDescHelper()), this.joinProvider.getTableInfo(dbtdh.getJoinTableDescHelper()), dbtdh.getJoinBindingColumns(), dbtdh.getTableName());
	}

	/**
	 * Keeps the entries of selectList that are columns of the provider's table,
	 * stripping a table name prefix, and adds the missing includeColumns.
	 */
	static String [] filterColumns (String[] selectList, DataProvider provider, TableDescHelper tdh, String[] includeColumns) throws Exception {
		// Callers rely on this null to mean that no select list was given.
		if (selectList == null)
			return null;
		ArrayList list = new ArrayList();
		for (int i=0; i<selectList.length; i++) {
			// The entry is first tried as a bare column name, then with the table prefix stripped.
			// For geo table CITY having NAME and ID, with include {ID}, the list {NAME, CITY.POP,
			// SALES} becomes {NAME, POP, ID}: SALES is dropped and POP is kept without checking
			// that it exists.
			if (provider.getTableInfo(tdh).getColumnIndex(selectList[i]) >= 0) {
				list.add(selectList[i]);
			}
			else if (selectList[i].startsWith(tdh.getTableName()+".")) {
				list.add(selectList[i].substring(tdh.getTableName().length()+1));
			}
		}
		if (includeColumns != null) {
			for (int i=0; i<includeColumns.length; i++) {
				// indexOf uses equals, so an include column already present is not added again,
				// but the match is case-sensitive.
				if (list.indexOf(includeColumns[i]) == -1)
					list.add(includeColumns[i]);
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Appends the columns of the join table, except the binding columns,
	 * to the columns of the geo table.
	 */
	static TableInfo mergeTableInfo (TableInfo geoTableInfo, TableInfo joinTableInfo, String[] bindingColumns, String tableName) throws Exception {
		// The size assumes each binding column appears exactly once among the join table's
		// columns, so the fill index ends at the array's last slot. For example, 5 geo columns and
		// 4 join columns with 1 binding give 8 slots: geo columns fill slots 0 to 4 and the 3
		// other join columns fill 5 to 7.
		String[] mergedColumnNames = new String[geoTableInfo.getColumnCount()+joinTableInfo.getColumnCount()-bindingColumns.length];
		int[] mergedColumnTypes = new int[mergedColumnNames.length];
		for (int i=0; i<geoTableInfo.getColumnCount(); i++) {
			mergedColumnNames[i] = geoTableInfo.getColumnName(i);
			mergedColumnTypes[i] = geoTableInfo.getColumnType(i);
		}
		int index = geoTableInfo.getColumnCount();
		for (int i=0; i<joinTableInfo.getColumnCount(); i++) {
			boolean isBindingColumn = false;
			for (int j=0; j<bindingColumns.length; j++) {
				// Binding columns are matched by exact, case-sensitive name.
				if (bindingColumns[j].equals(joinTableInfo.getColumnName(i))) {
					isBindingColumn = true;
					break;
				}
			}
			if (!isBindingColumn) {
				mergedColumnNames[index] = joinTableInfo.getColumnName(i);
				mergedColumnTypes[index] = joinTableInfo.getColumnType(i);
				index++;
			}
		}
		// Coordinate system, primary key info and raster flag come only from the geo table, so
		// primary key indices still point at geo columns, which keep their positions at the front.
		return new TableInfoImpl(tableName, geoTableInfo.getCoordSys(), mergedColumnNames, mergedColumnTypes, mergedColumnNames.length, geoTableInfo.getPrimaryKeyInfo(), geoTableInfo.hasRaster());
	}
}
