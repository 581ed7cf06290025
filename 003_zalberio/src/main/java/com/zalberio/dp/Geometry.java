package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * The geometry of a feature: a point, a line, a region or a raster, expressed in a coordinate
 * system.
 */
public interface Geometry
{
	/** Type code of a point geometry. */
	public static final int TYPE_POINT = 1;
	/** Type code of a line geometry. */
	public static final int TYPE_LINE = 2;
	/** Type code of a region geometry. */
	public static final int TYPE_REGION = 3;
	/** Type code of a raster geometry. */
	public static final int TYPE_RASTER = 4;

	/** @return the geometry type (TYPE_POINT etc.) */
	public int getType();

	/** @return the bounding rectangle in the geometry's coordinate system */
	public DoubleRect getBounds() throws Exception;

	/** @return the coordinate system of the geometry */
	public CoordSys getCoordSys();

	/**
	 * Returns the label point; fills and returns pt when it is not null.
	 * @return the label point, or null if there is none
	 */
	public DoublePoint getLabelPoint(DoublePoint pt) throws Exception;

	/** Rewinds any iterated sequence of points. */
	public void rewind() throws Exception;

	/** @return a deep copy of the geometry */
	public Geometry getCopy() throws Exception;
}
