package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

public class RegionFactoryTest
{
	/** The circle searches of the data providers: a closed ring, labelled at its centre. */
	@Test
	public void circularRegionSpansTheRadiusAroundItsCentre() throws Exception
	{
		// 1 degree of latitude on the sphere the circle is laid out on is about 111.2 km
		double oneDegree = Math.PI * 6370997.0 / 180.0 / 1000.0;
		// The radius is one degree of latitude in kilometres. At the equator the ring therefore
		// reaches one degree from the centre in each of the four directions.
		VectorGeometryImpl region = RegionFactory.CreateCircularRegion(CoordSys.longLatWGS84,
				new DoublePoint(10, 0), oneDegree, LinearUnit.kilometer);

		assertEquals(3, region.getType());
		DoubleRect b = region.getBounds();
		assertEquals(9.0, b.xmin, 1e-3);
		assertEquals(11.0, b.xmax, 1e-3);
		assertEquals(-1.0, b.ymin, 1e-3);
		assertEquals(1.0, b.ymax, 1e-3);
		DoublePoint label = region.getLabelPoint(null);
		// The label point's x is exactly the centre's longitude.
		assertEquals(10.0, label.x, 0.0);

		PointList ring = region.getNextPointList();
		int n = ring.getPointCount();
		double[] pts = new double[2 * n];
		ring.getNextPoints(pts, 0, n);
		// The ring has more than 20 points, and its first point is repeated as its last, which
		// closes it.
		assertTrue(n > 20);
		assertEquals(pts[0], pts[2 * n - 2], 0.0);
		assertEquals(pts[1], pts[2 * n - 1], 0.0);
	}
}
