package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.PointListImpl;

/**
 * A ring made of straight segments between its points.
 */
public class LinearRing implements Ring
{
	private final double[] m_pts;
	private final CoordSys m_coordSys;

	/**
	 * @param pts the points, as x,y pairs
	 */
	public LinearRing(double[] pts, CoordSys coordSys)
	{
		// The caller's array is kept, so later changes to it change the ring.
		m_pts = pts;
		m_coordSys = coordSys;
	}

	/**
	 * Takes the points of the point list, from its first point.
	 */
	public LinearRing(PointListImpl pl, CoordSys coordSys)
	{
		m_pts = new double[pl.getPointCount() * 2];
		// Reading starts at the first point, whatever the list's earlier position.
		pl.rewind();
		pl.getNextPoints(m_pts, 0, pl.getPointCount());
		m_coordSys = coordSys;
	}

	public int getPointCount()
	{
		return m_pts.length / 2;
	}

	public void getPoints(double[] pts)
	{
		// pts must hold at least 2 * getPointCount() doubles.
		System.arraycopy(m_pts, 0, pts, 0, m_pts.length);
	}

	public CoordSys getCoordSys()
	{
		return m_coordSys;
	}
}
