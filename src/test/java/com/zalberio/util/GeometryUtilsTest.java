package com.zalberio.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.LinearUnit;

import org.junit.Test;

public class GeometryUtilsTest
{
	/**
	 * One ring as a region; the array holds x, y pairs.
	 */
	private static VectorGeometryImpl region(CoordSys coordSys, double[] ring)
	{
		return new VectorGeometryImpl(Geometry.TYPE_REGION, coordSys, new PointListImpl[] { new PointListImpl(ring) });
	}

	/** An area is converted by the square of the unit factor: a square kilometre is 10^6 square metres. */
	@Test
	public void flatAreaConvertsBySquareUnits() throws Exception
	{
		CoordSys meters = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\" Bounds (0, 0) (10000, 10000)");
		// Four corners with no repeated first point, and sides of 2000 m.
		VectorGeometryImpl square = region(meters, new double[] { 0, 0, 2000, 0, 2000, 2000, 0, 2000 });
		// 2 km * 2 km = 4; the square metres are divided by 1000^2, not by 1000.
		assertEquals(4.0, GeometryUtils.area(square, LinearUnit.kilometer), 1e-9);
		// 4 * 2 km = 8 only if the edge from the last corner back to the first is counted; without
		// it the sum would be 6.
		assertEquals(8.0, GeometryUtils.perimeter(square, LinearUnit.kilometer), 1e-9);
	}

	/**
	 * A region's ring is closed implicitly (the perimeter counts the edge from the last point back
	 * to the first), so its spherical area is the same whether or not the first point is repeated.
	 */
	@Test
	public void sphericalAreaClosesTheRing() throws Exception
	{
		double r = 6370997.0;
		// A cell 1 degree wide from latitude 0 to 1: R^2 * dLon * (sin 1 deg - sin 0), about
		// 1.2364e10 square metres.
		double expected = r * r * Math.toRadians(1) * Math.sin(Math.toRadians(1));
		CoordSys longLat = CoordSys.longLatDatumless;
		double closed = GeometryUtils.area(region(longLat, new double[] { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0 }), LinearUnit.meter);
		double open = GeometryUtils.area(region(longLat, new double[] { 0, 0, 1, 0, 1, 1, 0, 1 }), LinearUnit.meter);
		// The tolerance is relative, 1e-4 of the expected area.
		assertEquals(expected, closed, expected * 1e-4);
		assertEquals(expected, open, expected * 1e-4);
	}

	/** A flat region with a hole: the hole's area is taken from the outer ring's. */
	@Test
	public void flatAreaSubtractsHoles() throws Exception
	{
		CoordSys meters = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\" Bounds (0, 0) (10000, 10000)");
		VectorGeometryImpl withHole = new VectorGeometryImpl(Geometry.TYPE_REGION, meters, new PointListImpl[] {
			new PointListImpl(new double[] { 0, 0, 10, 0, 10, 10, 0, 10 }),
			new PointListImpl(new double[] { 2, 2, 4, 2, 4, 4, 2, 4 }) });
		// 10 * 10 - 2 * 2 = 96.
		assertEquals(96.0, GeometryUtils.area(withHole, LinearUnit.meter), 1e-9);
	}
}
