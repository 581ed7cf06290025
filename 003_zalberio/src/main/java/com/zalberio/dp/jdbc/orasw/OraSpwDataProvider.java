package com.zalberio.dp.jdbc.orasw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.RegionFilterFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Data provider for Oracle tables with SpatialWare geometry columns: searches use SpatialWare's
 * st_ predicates against an hg_box, and geometries are read and bound as HG blobs.
 */
public class OraSpwDataProvider extends DBLayerDataProvider
{
	private static final GeometryReader geometryReader = new GeometryReader()
	{
		public Geometry readGeometry(ResultSet rs, int index, DBLayerTableInfo tableInfo, CoordTransform coordTrans)
			throws Exception
		{
			byte[] bytes = rs.getBytes(index);
			// A SQL NULL in the column gives a null geometry without calling the converter.
			return bytes == null ? null : HGBlobConverter.createGeometry(bytes, tableInfo.getCoordSys(), coordTrans);
		}
	};

	public OraSpwDataProvider(String url, Properties props, String driverClass) throws Exception
	{
		super(url, props, driverClass);
	}

	/**
	 * Query layers run their stored query and ignore the rectangle. Otherwise the rectangle is
	 * moved into the table's coordinate system and bound to the hg_box of the predicate: entire
	 * searches use st_contained_by, partial and mbr searches st_overlaps.
	 */
	public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys coordSys, DoubleRect rect,
			QueryParams params) throws Exception
	{
		Connection conn = openConnection();
		try
		{
			DBLayerTableInfo info = resolveTableInfo((DBTableDescHelper) tdh, conn);
			// A query layer runs its stored query, and the rectangle is not used.
			if (info.isQueryLayer())
				return executeQuery(info.getQueryString(), info, coordSys, conn, params);

			DoubleRect tableRect = rect;
			// The rectangle is transformed only when the two systems differ. The transform runs on
			// a new DoubleRect built from rect.
			if (!info.getCoordSys().equals(coordSys))
			{
				tableRect = new DoubleRect(rect);
				new CoordTransform(coordSys, info.getCoordSys()).forward(tableRect);
			}
			SearchType searchType = params.getSearchType();
			String predicate;
			// SEARCH_AT_POINT and any other type reach the exception. Types are compared with ==,
			// which relies on SearchType's shared constants.
			if (searchType == SearchType.entire)
				predicate = "st_contained_by(";
			else if (searchType == SearchType.partial || searchType == SearchType.mbr)
				predicate = "st_overlaps(";
			else
				throw new Exception("Unrecognized SearchType, value: " + searchType.getValue());
			// The spatial column is quoted with the table's quote character; the four ? of hg_box
			// are bound in runQuery.
			String quote = info.getQuoteChar();
			String query = SelectClauseBuilder.getSelectClause(columns, info, params)
				+ " FROM " + info.getQuotedOwnerTableName()
				+ " WHERE " + predicate + quote + info.getSpatialColumn() + quote + ", hg_box(?, ?, ?, ?)) = 1";
			// The order xmin, ymin, xmax, ymax matches the hg_box arguments, bound from parameter
			// 1.
			return runQuery(query, new double[] {tableRect.xmin, tableRect.ymin, tableRect.xmax, tableRect.ymax},
				info, coordSys, conn, params);
		}
		catch (Exception e)
		{
			// The connection is closed only on failure. On success it goes with the returned
			// feature set.
			closeConnection(conn);
			throw e;
		}
	}

	/**
	 * Query layers run their stored query and ignore the region. Otherwise the region's bounds
	 * are queried and, unless the search type is mbr, the rows are filtered by the region itself.
	 */
	public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys coordSys, Geometry region,
			QueryParams params) throws Exception
	{
		if (((DBTableDescHelper) tdh).isQueryLayer())
			return queryInRect(tdh, columns, coordSys, region.getBounds(), params);
		if (region.getType() != Geometry.TYPE_REGION)
			throw new IllegalArgumentException("The Geometry provided to queryInRegion() is not a region");
		// A copy, so the caller's params are not changed.
		QueryParams rectParams = new QueryParams(params);
		if (params.getSearchType() != SearchType.mbr)
			rectParams.setGeometry(true);
		FeatureSet fs = queryInRect(tdh, columns, coordSys, region.getBounds(), rectParams);
		// An mbr search keeps every row from the bounds query; other searches drop the rows the
		// region filter rejects.
		return params.getSearchType() == SearchType.mbr ? fs : new RegionFilterFeatureSet(fs, params, region);
	}

	protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper tdh, Connection conn) throws SQLException, Exception
	{
		return new DBLayerTableInfo(tdh, conn);
	}

	protected FeatureSet executeQuery(String query, DBLayerTableInfo info, CoordSys coordSys, Connection conn,
			QueryParams params) throws SQLException, Exception
	{
		// A stored query has no parameters, so nothing is bound.
		return runQuery(query, new double[0], info, coordSys, conn, params);
	}

	/**
	 * Runs the query with the values bound in order; the statement is closed if the query fails.
	 */
	private FeatureSet runQuery(String query, double[] values, DBLayerTableInfo info, CoordSys coordSys,
			Connection conn, QueryParams params) throws Exception
	{
		if (Logger.getLog().isDebugEnabled())
			Logger.getLog().debug("Executing query: " + query);
		PreparedStatement statement = conn.prepareStatement(query);
		try
		{
			for (int i = 0; i < values.length; i++)
				statement.setDouble(i + 1, values[i]);
			return new JdbcFeatureSet(conn, statement.executeQuery(), info, coordSys, geometryReader, params);
		}
		catch (Exception e)
		{
			// Closed only on failure. On success the statement stays open under the result set the
			// feature set reads.
			statement.close();
			throw e;
		}
	}

	/**
	 * Binds the geometry as an HG blob.
	 */
	protected void setGeometryParameter(PreparedStatement statement, int index, Geometry geom)
		throws SQLException, Exception
	{
		statement.setBytes(index, HGBlobConverter.createHGBlob(geom));
	}
}
