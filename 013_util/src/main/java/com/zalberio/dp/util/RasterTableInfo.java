package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * Describes a raster table: a table with a raster and no columns, its bounds, its size in
 * pixels and the registration points that tie map coordinates to its pixels.
 */
public class RasterTableInfo implements TableInfo, Serializable
{
	private final String m_name;
	private final DoubleRect m_bounds;
	private final CoordSys m_coordSys;
	private final boolean m_editable;
	private final Dimension m_dimension;
	private final RasterRendition m_rasterRendition;
	private final double[] m_mapPoints;
	private final double[] m_rasterPoints;
	private final int m_numberOfPoints;
	private final String m_tableName;
	private final String m_rasterUrl;

	/**
	 * @param name the name of the table
	 * @param bounds the bounds of the raster, in coordSys
	 * @param coordSys the coordinate system of the raster
	 * @param editable whether the table may be changed
	 * @param dimension the size of the raster in pixels
	 * @param rasterRendition how the raster is drawn, or null
	 * @param mapPoints the map coordinates of the registration points, as x,y pairs
	 * @param rasterPoints the pixel coordinates of the same points, as x,y pairs
	 * @param numberOfPoints the number of registration points
	 * @param tableName the table (TAB file) name, or null
	 * @param rasterUrl the URL of the raster
	 */
	public RasterTableInfo(String name, DoubleRect bounds, CoordSys coordSys, boolean editable, Dimension dimension,
			RasterRendition rasterRendition, double[] mapPoints, double[] rasterPoints, int numberOfPoints,
			String tableName, String rasterUrl)
	{
		// Every value is kept as given, not copied, including the point arrays and the dimension.
		// A caller that changes them later changes this info.
		m_name = name;
		m_bounds = bounds;
		m_coordSys = coordSys;
		m_editable = editable;
		m_dimension = dimension;
		m_rasterRendition = rasterRendition;
		m_mapPoints = mapPoints;
		m_rasterPoints = rasterPoints;
		// The count is not checked against the arrays. As x,y pairs, 4 points take 8 doubles in
		// each.
		m_numberOfPoints = numberOfPoints;
		m_tableName = tableName;
		m_rasterUrl = rasterUrl;
	}

	public String getName() throws Exception
	{
		return m_name;
	}

	public CoordSys getCoordSys() throws Exception
	{
		return m_coordSys;
	}

	/** A raster table has no columns. */
	public int getColumnCount() throws Exception
	{
		// The count is 0, so getColumnName and getColumnType throw for every index, 0 included.
		return 0;
	}

	public String getColumnName(int index) throws Exception
	{
		throw new Exception("A raster table has no column " + index);
	}

	/** @return -1: a raster table has no columns */
	public int getColumnIndex(String name) throws Exception
	{
		return -1;
	}

	public int getColumnType(int index) throws Exception
	{
		throw new Exception("A raster table has no column " + index);
	}

	/** @return null: a raster table has no primary key */
	public int[] getPrimaryKeyInfo() throws Exception
	{
		return null;
	}

	public boolean hasRaster() throws Exception
	{
		// This is always true, unlike TableInfoImpl, which keeps it as a flag.
		return true;
	}

	public DoubleRect getBounds() throws Exception
	{
		return m_bounds;
	}

	/** @return "tablename" (the name) and "rasterurl" when there is one */
	public ParamList getTableDesc() throws Exception
	{
		// Each call builds a new list, so changes to it do not reach this info. The list is empty
		// when both values are null.
		ParamList desc = new ParamList();
		if (m_name != null)
		{
			// "tablename" holds m_name, the table's name, not m_tableName, the TAB file name.
			desc.put("tablename", m_name);
		}
		if (m_rasterUrl != null)
		{
			desc.put("rasterurl", m_rasterUrl);
		}
		return desc;
	}

	public boolean isEditable()
	{
		return m_editable;
	}

	/** @return the size of the raster in pixels */
	public Dimension getRasterDimension()
	{
		return m_dimension;
	}

	public RasterRendition getRasterRendition()
	{
		return m_rasterRendition;
	}

	public double[] getMapRegistrationPoints()
	{
		return m_mapPoints;
	}

	public double[] getRasterRegistrationPoints()
	{
		return m_rasterPoints;
	}

	public int getNumberOfRegistrationPoints()
	{
		return m_numberOfPoints;
	}

	/** @return the table (TAB file) name, or null */
	public String getTableName()
	{
		return m_tableName;
	}

	public String getRasterUrl()
	{
		return m_rasterUrl;
	}
}
