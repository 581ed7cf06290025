/*
 * Builds a geometry of two point lists and copies it through the interface. It then changes the
 * source's array to show that the copy kept its own points, and checks bounds, list count,
 * iteration to null and rewind.
 */
package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

public class VectorGeometryImplTest
{
	/** Providers copy geometries through the VectorGeometry interface; the copy is a deep one. */
	@Test
	public void copyThroughTheInterfaceKeepsPointsAndBounds() throws Exception
	{
		double[] pts = { 0, 0, 4, 0, 4, 3, 0, 0 };
		VectorGeometryImpl source = new VectorGeometryImpl(3, CoordSys.longLatWGS84,
				new PointListImpl[] { new PointListImpl(pts), new PointListImpl(new double[] { 10, 10, 12, 11 }) });

		// The cast makes the call resolve to the constructor that takes the VectorGeometry
		// interface.
		VectorGeometryImpl copy = new VectorGeometryImpl((com.zalberio.dp.VectorGeometry)source);
		pts[2] = 99; // the source's array changes; the copy does not

		// Bounds span both lists: x from 0 to 12, and y up to 11 from the second list's point (12,
		// 11).
		DoubleRect b = copy.getBounds();
		assertEquals(0.0, b.xmin, 0.0);
		assertEquals(12.0, b.xmax, 0.0);
		assertEquals(11.0, b.ymax, 0.0);
		assertEquals(2, copy.getPointListCount());
		PointList first = copy.getNextPointList();
		double[] read = new double[8];
		// read holds 8 doubles, the x and y of 4 points; read[2] is the second point's x, which
		// was 4 before the source array was set to 99.
		first.getNextPoints(read, 0, 4);
		assertEquals(4.0, read[2], 0.0);
		copy.getNextPointList();
		assertNull(copy.getNextPointList());
		copy.rewind();
		assertEquals(4, copy.getNextPointList().getPointCount());
	}
}
