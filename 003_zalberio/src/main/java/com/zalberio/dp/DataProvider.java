package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * Reads the features of the tables of one kind of data source.
 */
public interface DataProvider
{
	public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception;

	public void dispose() throws Exception;

	public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			QueryParams params) throws Exception;

	public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			DoubleRect rect, QueryParams params) throws Exception;

	public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			DoublePoint center, double radius, Unit radiusUnit, QueryParams params) throws Exception;

	public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			Geometry region, QueryParams params) throws Exception;

	public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			DoublePoint point, CoordSys pointCoordSys, QueryParams params) throws Exception;

	public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			PrimaryKey[] keys, QueryParams params) throws Exception;

	public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			Attribute attribute, String columnName, QueryParams params) throws Exception;

	/**
	 * Searches the rows whose searchColumns match one of the AttTuple values.
	 *
	 * @param columns the names of the columns to return
	 * @param searchColumns the names of the columns searched
	 * @param operators the AttOperator of each search
	 * @param tuples the AttTuple values searched for
	 */
	public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List columns,
			List searchColumns, List operators, List tuples, QueryParams params) throws Exception;

	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String column,
			QueryParams params) throws Exception;
}
