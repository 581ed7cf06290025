package com.zalberio.dp;

import com.zalberio.util.DoublePoint;

/**
 * A geometry holding a single point.
 */
public interface PointGeometry extends Geometry
{
	/**
	 * Returns the point; fills and returns pt when it is not null.
	 */
	public DoublePoint getPoint(DoublePoint pt) throws Exception;
}
