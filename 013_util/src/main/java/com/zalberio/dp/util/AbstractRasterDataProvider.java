package com.zalberio.dp.util;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Base class of the raster data providers. A raster table is described by a
 * <code>RasterTableDescHelper</code>; its registration points tie map coordinates (in the
 * raster's coordinate system) to pixels.
 * <P>
 * The spatial queries return one feature holding the part of the raster that covers the
 * searched area: the searched rectangle is taken into the raster's pixels, cut to the raster,
 * and the subclass's <code>getRaster</code> draws those pixels (the source bounds) into the
 * rectangle they cover in the query's coordinate system (the destination bounds). A point query
 * returns the value of the cell at the point for rasters that have cell values (getValue).
 * Attribute and key queries return no feature.
 */
public abstract class AbstractRasterDataProvider implements DataProvider
{
	/**
	 * @param tableDesc the raster table
	 * @param sourceBounds the pixels to draw
	 * @param destBounds where to draw them, in the query's coordinate system
	 * @param rasterRendition how to draw them, or null
	 */
	protected abstract MIRaster getRaster(TableDescHelper tableDesc, DoubleRect sourceBounds, DoubleRect destBounds,
			RasterRendition rasterRendition) throws Exception;

	/** @return the size of the raster in pixels */
	protected abstract Dimension getRasterDimension(TableDescHelper tableDesc) throws Exception;

	/** @return the table info of the raster table */
	protected abstract TableInfo getTableInfo(TableDescHelper tableDesc, boolean editable) throws Exception;

	/**
	 * Checks that the raster can be read.
	 * @return true if this provider reads it
	 */
	public abstract boolean loadImage(String name, URL url) throws IOException;

	/**
	 * @return the name of a raster table: the base name (without directory or extension) of its
	 * table name, or of its raster URL when it has no table name
	 */
	public static String createTableName(RasterTableDescHelper tableDesc)
	{
		// The table name is used before the raster URL. "C:\maps\world.tif" gives "world", "a/b"
		// gives "b", and a leading-dot name such as ".tif" stays whole because dot must be greater
		// than 0.
		String name = (tableDesc.getTableName() != null) ? tableDesc.getTableName() : tableDesc.getRasterUrl();
		if (name == null)
		{
			return null;
		}
		// Both '/' and '\' count as separators. With neither, slash is -1 and the whole name is
		// kept.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception
	{
		return getTableInfo(tableDesc, false);
	}

	/** Nothing is held between queries. */
	public void dispose() throws Exception
	{
	}

	/** @return the coordinate system of the table description */
	protected CoordSys getCoordSys(TableDescHelper tableDesc) throws Exception
	{
		return tableDesc.getCoordSys();
	}

	/** @return the coordinate system of the registration points' map coordinates */
	protected CoordSys getRasterCoordSys(TableDescHelper tableDesc) throws Exception
	{
		return getCoordSys(tableDesc);
	}

	public double[] getMapRegistrationPoints(RasterTableDescHelper tableDesc) throws Exception
	{
		return tableDesc.getMapRegistrationPoints();
	}

	public double[] getRasterRegistrationPoints(RasterTableDescHelper tableDesc) throws Exception
	{
		return tableDesc.getRasterRegistrationPoints();
	}

	public int getNumberOfRegistrationPoints(RasterTableDescHelper tableDesc)
	{
		return tableDesc.getNumberOfRegistrationPoints();
	}

	/**
	 * @return the bounds of the raster in its coordinate system: its four corners taken
	 * through the registration points
	 */
	protected DoubleRect getBounds(TableDescHelper tableDesc) throws Exception
	{
		Dimension d = getRasterDimension(tableDesc);
		// All four pixel corners are mapped, because under rotation or a flipped axis any corner
		// can be the extreme one.
		double[] corners = { 0, 0, d.width, 0, 0, d.height, d.width, d.height };
		pixelToMap((RasterTableDescHelper)tableDesc).forward(corners, 0, corners, 0, 4);
		return new DoubleRect(corners, 4);
	}

	/**
	 * @return the value of the cell at a point of the raster's coordinate system, or null when
	 * the raster has no cell values
	 */
	protected Attribute getValue(TableDescHelper tableDesc, DoublePoint point) throws Exception
	{
		return null;
	}

	private AffineTransform pixelToMap(RasterTableDescHelper tableDesc) throws Exception
	{
		// Maps pixel positions to map coordinates in the raster's system. Its inverse turns map
		// coordinates into pixels.
		return new AffineTransform(getRasterRegistrationPoints(tableDesc), getMapRegistrationPoints(tableDesc),
				getNumberOfRegistrationPoints(tableDesc));
	}

	public FeatureSet queryAll(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, QueryParams params)
			throws Exception
	{
		DoubleRect bounds = getBounds(tableDesc);
		CoordSys rasterCoordSys = getRasterCoordSys(tableDesc);
		// The bounds are taken into the query's system here, and queryInRect takes them back into
		// the raster's system.
		if (needsTransform(rasterCoordSys, coordSys))
		{
			new CoordTransform(rasterCoordSys, coordSys).forward(bounds);
		}
		return queryInRect(tableDesc, columns, coordSys, bounds, params);
	}

	public FeatureSet queryInRect(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoubleRect rect,
			QueryParams params) throws Exception
	{
		TableInfo tableInfo = getTableInfo(tableDesc);
		// A null params still returns the raster. Only an explicit getRaster() of false gives an
		// empty result.
		if (params != null && !params.getRaster())
		{
			return new RasterFeatureSet(tableInfo, null, null);
		}
		RasterTableDescHelper rasterDesc = (RasterTableDescHelper)tableDesc;
		CoordSys rasterCoordSys = getRasterCoordSys(tableDesc);
		boolean transform = needsTransform(coordSys, rasterCoordSys);

		// the searched rectangle, in pixels
		double[] corners = corners(rect);
		if (transform)
		{
			// The four corners go into the raster's system before the inverse affine, which
			// expects map coordinates of that system.
			new CoordTransform(coordSys, rasterCoordSys).forward(corners, 4);
		}
		AffineTransform pixelToMap = pixelToMap(rasterDesc);
		pixelToMap.inverse(corners, 0, corners, 0, 4);
		DoubleRect pixels = new DoubleRect(corners, 4);

		// widened to whole pixels and cut to the raster
		Dimension d = getRasterDimension(tableDesc);
		// The box is widened outward to whole pixels and clamped to 0..width and 0..height. For
		// example, x 10.3 to 20.6 on a raster 15 pixels wide gives 10 to 15.
		double xmin = Math.max(Math.floor(pixels.xmin), 0);
		double ymin = Math.max(Math.floor(pixels.ymin), 0);
		double xmax = Math.min(Math.ceil(pixels.xmax), d.width);
		double ymax = Math.min(Math.ceil(pixels.ymax), d.height);
		// A rectangle that misses the raster, or covers no whole pixel, returns no feature and
		// getRaster is never called.
		if (xmin >= xmax || ymin >= ymax)
		{
			return new RasterFeatureSet(tableInfo, null, null);
		}
		DoubleRect source = new DoubleRect(xmin, ymin, xmax, ymax);

		// where those pixels fall in the query's coordinate system
		corners = corners(source);
		// The destination comes from the widened source, so it can be a little larger than rect.
		pixelToMap.forward(corners, 0, corners, 0, 4);
		if (transform)
		{
			new CoordTransform(rasterCoordSys, coordSys).forward(corners, 4);
		}
		DoubleRect dest = new DoubleRect(corners, 4);

		MIRaster raster = getRaster(tableDesc, source, dest, rasterDesc.getRasterRendition());
		return new RasterFeatureSet(tableInfo, null, new FeatureImpl(null, null, null, null, null, raster));
	}

	public FeatureSet queryInRadius(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoublePoint center,
			double radius, Unit radiusUnit, QueryParams params) throws Exception
	{
		Geometry circle = RegionFactory.CreateCircularRegion(coordSys, center, radius, radiusUnit);
		// The radius query draws the circle's bounding box, corners beyond the radius included.
		return queryInRect(tableDesc, columns, coordSys, circle.getBounds(), params);
	}

	/** The raster is drawn over the bounds of the region. */
	public FeatureSet queryInRegion(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, Geometry region,
			QueryParams params) throws Exception
	{
		// The bounds are copied because forward changes its argument in place, and the region's
		// own bounds must not change.
		DoubleRect bounds = new DoubleRect(region.getBounds());
		if (needsTransform(region.getCoordSys(), coordSys))
		{
			new CoordTransform(region.getCoordSys(), coordSys).forward(bounds);
		}
		return queryInRect(tableDesc, columns, coordSys, bounds, params);
	}

	/**
	 * @return the cell at the point (one feature with the cell's value and, when the query asks
	 * for it, a point geometry in coordSys), or no feature when the raster has no value there
	 */
	public FeatureSet queryAtPoint(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, DoublePoint point,
			CoordSys pointCoordSys, QueryParams params) throws Exception
	{
		TableInfo tableInfo = getTableInfo(tableDesc);
		CoordSys rasterCoordSys = getRasterCoordSys(tableDesc);
		// Copied so the caller's point is not transformed. The returned geometry keeps the
		// original point.
		DoublePoint rasterPoint = new DoublePoint(point);
		if (needsTransform(coordSys, rasterCoordSys))
		{
			new CoordTransform(coordSys, rasterCoordSys).forward(rasterPoint);
		}
		Attribute value = getValue(tableDesc, rasterPoint);
		if (value == null)
		{
			return new RasterFeatureSet(tableInfo, null, null);
		}
		// A null params counts as asking for the geometry.
		Geometry geometry = (params == null || params.getGeometry()) ? new PointGeometryImpl(point, coordSys) : null;
		return new RasterFeatureSet(tableInfo, null,
				new FeatureImpl(null, geometry, new Attribute[] { value }, null, null, null));
	}

	/** A raster has no primary keys: no feature. */
	public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc, String[] columns, CoordSys coordSys,
			PrimaryKey[] keys, QueryParams params) throws Exception
	{
		return new RasterFeatureSet(getTableInfo(tableDesc), null, null);
	}

	/** A raster has no attributes: no feature. */
	public FeatureSet queryByAttribute(TableDescHelper tableDesc, String[] columns, CoordSys coordSys,
			Attribute attribute, String columnName, QueryParams params) throws Exception
	{
		return new RasterFeatureSet(getTableInfo(tableDesc), null, null);
	}

	/** A raster has no attributes: no feature. */
	public FeatureSet queryByAttributes(TableDescHelper tableDesc, CoordSys coordSys, List columns,
			List searchColumns, List operators, List tuples, QueryParams params) throws Exception
	{
		return new RasterFeatureSet(getTableInfo(tableDesc), null, null);
	}

	/** @return null: a raster has no columns to compute statistics of */
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc, String column, QueryParams params)
			throws Exception
	{
		return null;
	}

	private static boolean needsTransform(CoordSys from, CoordSys to)
	{
		// A null system on either side means no transform. The systems are compared with equals.
		return from != null && to != null && !from.equals(to);
	}

	private static double[] corners(DoubleRect r)
	{
		// Corner order is (xmin,ymin), (xmax,ymin), (xmin,ymax), (xmax,ymax), the same order
		// getBounds uses for pixels.
		return new double[] { r.xmin, r.ymin, r.xmax, r.ymin, r.xmin, r.ymax, r.xmax, r.ymax };
	}
}
