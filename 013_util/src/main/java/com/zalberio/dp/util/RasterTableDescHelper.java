package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.RasterRendition;

import java.io.Serializable;

/**
 * Describes a raster table: its raster's URL, coordinate system, rendition and, when known, the
 * registration points that tie map coordinates to the raster's pixels.
 */
public class RasterTableDescHelper implements TableDescHelper, Serializable
{
	private String m_tableName;
	private String m_rasterUrl;
	private CoordSys m_coordSys;
	private RasterRendition m_rasterRendition;
	private double[] m_mapPoints;
	private double[] m_rasterPoints;
	private int m_numberOfPoints;

	/**
	 * A raster table without registration points.
	 *
	 * @param tableName the table (TAB file) name, or null when the raster stands alone
	 * @param rasterUrl the URL of the raster
	 * @param coordSys the coordinate system of the raster, or null for the provider's own
	 * @param rasterRendition how the raster is drawn, or null
	 */
	public RasterTableDescHelper(String tableName, String rasterUrl, CoordSys coordSys, RasterRendition rasterRendition)
	{
		// Points stay null and the count stays 0, which getNumberOfRegistrationPoints reports as
		// no registration points.
		m_tableName = tableName;
		m_rasterUrl = rasterUrl;
		m_coordSys = coordSys;
		m_rasterRendition = rasterRendition;
	}

	/**
	 * A raster table with registration points.
	 *
	 * @param mapPoints the map coordinates of the points, as x,y pairs
	 * @param rasterPoints the pixel coordinates of the same points, as x,y pairs
	 * @param numberOfPoints the number of points
	 * @param copyPoints true to keep copies of the arrays, false to keep the arrays given
	 */
	public RasterTableDescHelper(String tableName, String rasterUrl, CoordSys coordSys, RasterRendition rasterRendition,
			double[] mapPoints, double[] rasterPoints, int numberOfPoints, boolean copyPoints)
	{
		initialize(tableName, rasterUrl, coordSys, rasterRendition, mapPoints, rasterPoints, numberOfPoints, copyPoints);
	}

	/**
	 * Sets all the values, as the registration point constructor does.
	 */
	protected void initialize(String tableName, String rasterUrl, CoordSys coordSys, RasterRendition rasterRendition,
			double[] mapPoints, double[] rasterPoints, int numberOfPoints, boolean copyPoints)
	{
		m_tableName = tableName;
		m_rasterUrl = rasterUrl;
		m_coordSys = coordSys;
		m_rasterRendition = rasterRendition;
		// The count is stored as given and not checked against the arrays. With x,y pairs, 3
		// points take 6 doubles in each array.
		m_numberOfPoints = numberOfPoints;
		// With copies, later changes to the caller's arrays do not reach this object. Without
		// copies, both sides share the same arrays.
		if (copyPoints)
		{
			// A null array stays null whether or not copies are asked for.
			m_mapPoints = (mapPoints == null) ? null : mapPoints.clone();
			m_rasterPoints = (rasterPoints == null) ? null : rasterPoints.clone();
		}
		else
		{
			m_mapPoints = mapPoints;
			m_rasterPoints = rasterPoints;
		}
	}

	/** @return the table (TAB file) name, or null when the raster stands alone */
	public String getTableName()
	{
		return m_tableName;
	}

	public String getRasterUrl()
	{
		return m_rasterUrl;
	}

	public CoordSys getCoordSys()
	{
		return m_coordSys;
	}

	public RasterRendition getRasterRendition()
	{
		return m_rasterRendition;
	}

	public void setRasterRendition(RasterRendition rasterRendition)
	{
		m_rasterRendition = rasterRendition;
	}

	/** @return the map coordinates of the registration points, or null */
	public double[] getMapRegistrationPoints()
	{
		// This returns the held array itself, so changes to it change this description.
		return m_mapPoints;
	}

	/** @return the pixel coordinates of the registration points, or null */
	public double[] getRasterRegistrationPoints()
	{
		return m_rasterPoints;
	}

	/** @return the number of registration points; 0 when there are none */
	public int getNumberOfRegistrationPoints()
	{
		return m_numberOfPoints;
	}

	/** A raster has no spatial column. */
	public String getSpatialColumn()
	{
		return null;
	}

	/** A raster has no rendition column. */
	public String getRenditionColumn()
	{
		return null;
	}

	public RenditionType getRenditionType()
	{
		// A raster has no rendition column, so the type is none. Its drawing comes from
		// getRasterRendition.
		return RenditionType.none;
	}

	/** A raster has no label rendition column. */
	public String getLabelRenditionColumn()
	{
		return null;
	}

	public RenditionType getLabelRenditionColumnType()
	{
		return RenditionType.none;
	}

	/** A raster has no primary key. */
	public String[] getPrimaryKeyColumns()
	{
		return null;
	}
}
