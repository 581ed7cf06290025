/*
 * Lets a raster handler serve the raster tables described by RasterTableDescHelper. Each query,
 * table-info and statistics call first rebuilds the caller's descriptor with handlerTable, then
 * forwards to the wrapped handler with every other argument unchanged and returns the handler's
 * result as is. The only state is that handler, which dispose also releases.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.AffineTransform;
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
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.util.List;

/**
 * Serves a raster table (a <code>RasterTableDescHelper</code>) through a raster handler of
 * <code>RasterHandlerFactory</code>. A handler takes its raster as a table named by the raster's
 * URL, in a coordinate system whose coordinates are the raster's pixels; every call hands it the
 * raster table described so, the pixels placed by the table's registration points.
 */
class RasterHandlerDataProvider implements DataProvider
{
	private final DataProvider handler;

	RasterHandlerDataProvider(DataProvider handler)
	{
		this.handler = handler;
	}

	/**
	 * Builds a new descriptor for every call. Any descriptor that is not a RasterTableDescHelper
	 * fails the cast with a ClassCastException.
	 */
	private static TableDescHelper handlerTable(TableDescHelper tableDesc)
	{
		RasterTableDescHelper raster = (RasterTableDescHelper)tableDesc;
		CoordSys coordSys = raster.getCoordSys();
		// Made from the map and the pixel registration points, passed in that order, together with
		// their count. The point arrays are read as they stand, not copied.
		AffineTransform mapToPixel = new AffineTransform(raster.getMapRegistrationPoints(),
				raster.getRasterRegistrationPoints(), raster.getNumberOfRegistrationPoints());
		ParamList params = new ParamList();
		// "tablename" carries the raster's URL rather than the table name, so the handler opens
		// the raster file itself.
		params.put("tablename", raster.getRasterUrl());
		// The coordinate system handed on is the table's own system with its affine transform
		// combined with mapToPixel. Its parameter list is what goes to the handler.
		params.put("coordsys",
				new CoordSys(coordSys, new AffineTransform(coordSys.getAffineTransform(), mapToPixel)).getParamList());
		return new TableDescHelperImpl(params)
		{
		};
	}

	public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception
	{
		// The returned info comes from the handler as it sees the table, named by the raster URL,
		// and is not rebuilt from the caller's descriptor.
		return handler.getTableInfo(handlerTable(tableDesc));
	}

	public void dispose() throws Exception
	{
		// The handler is owned here: after dispose, no call on this provider should be made.
		handler.dispose();
	}

	public FeatureSet queryAll(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, QueryParams params)
			throws Exception
	{
		// The columns, coordSys and params go through unchanged; only the table descriptor is
		// replaced.
		return handler.queryAll(handlerTable(tableDesc), columns, coordSys, params);
	}

	public FeatureSet queryInRect(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoubleRect rect,
			QueryParams params) throws Exception
	{
		return handler.queryInRect(handlerTable(tableDesc), columns, coordSys, rect, params);
	}

	public FeatureSet queryInRadius(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoublePoint center,
			double radius, Unit radiusUnit, QueryParams params) throws Exception
	{
		return handler.queryInRadius(handlerTable(tableDesc), columns, coordSys, center, radius, radiusUnit, params);
	}

	public FeatureSet queryInRegion(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, Geometry region,
			QueryParams params) throws Exception
	{
		return handler.queryInRegion(handlerTable(tableDesc), columns, coordSys, region, params);
	}

	public FeatureSet queryAtPoint(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoublePoint point,
			CoordSys pointCoordSys, QueryParams params) throws Exception
	{
		return handler.queryAtPoint(handlerTable(tableDesc), columns, coordSys, point, pointCoordSys, params);
	}

	public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc, String[] columns, CoordSys coordSys,
			PrimaryKey[] keys, QueryParams params) throws Exception
	{
		return handler.queryByPrimaryKey(handlerTable(tableDesc), columns, coordSys, keys, params);
	}

	public FeatureSet queryByAttribute(TableDescHelper tableDesc, String[] columns, CoordSys coordSys,
			Attribute attribute, String columnName, QueryParams params) throws Exception
	{
		return handler.queryByAttribute(handlerTable(tableDesc), columns, coordSys, attribute, columnName, params);
	}

	public FeatureSet queryByAttributes(TableDescHelper tableDesc, CoordSys coordSys, List columns,
			List searchColumns, List operators, List tuples, QueryParams params) throws Exception
	{
		return handler.queryByAttributes(handlerTable(tableDesc), coordSys, columns, searchColumns, operators, tuples,
				params);
	}

	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc, String column, QueryParams params)
			throws Exception
	{
		return handler.queryForColumnStatistics(handlerTable(tableDesc), column, params);
	}
}
