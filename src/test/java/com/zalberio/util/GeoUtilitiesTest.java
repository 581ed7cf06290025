package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.LinearUnit;

import java.util.List;

import org.junit.Test;

public class GeoUtilitiesTest
{
	private static final CoordSys CS = CoordSys.longLatWGS84;

	/** A 10 x 10 square with a 2 x 2 hole in its middle. */
	private static Geometry squareWithHole()
	{
		// The outer ring comes first and the hole second; each ring repeats its first point to
		// close.
		return new VectorGeometryImpl(Geometry.TYPE_REGION, CS, new PointListImpl[] {
			new PointListImpl(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 }),
			new PointListImpl(new double[] { 4, 4, 6, 4, 6, 6, 4, 6, 4, 4 }) });
	}

	/** The providers' searches by rectangle: mbr, partial and entire. */
	@Test
	public void searchesARegionByRectangle() throws Exception
	{
		Geometry region = squareWithHole();
		// 4.5..5.5 lies wholly inside the hole 4..6, so no edge of either ring crosses it.
		DoubleRect inHole = new DoubleRect(4.5, 4.5, 5.5, 5.5);
		// the bounds meet, but the rectangle lies in the hole
		assertTrue(GeoUtilities.isGeometryInRect(region, inHole, SearchType.mbr.getValue()));
		assertFalse(GeoUtilities.isGeometryInRect(region, inHole, SearchType.partial.getValue()));

		// This crosses the outer edge at 10: partial sees the overlap, and entire fails because
		// part lies outside.
		DoubleRect overEdge = new DoubleRect(8, 8, 12, 12);
		assertTrue(GeoUtilities.isGeometryInRect(region, overEdge, SearchType.partial.getValue()));
		assertFalse(GeoUtilities.isGeometryInRect(region, overEdge, SearchType.entire.getValue()));
		// -1..11 holds the whole 0..10 square, its hole included.
		assertTrue(GeoUtilities.isGeometryInRect(region, new DoubleRect(-1, -1, 11, 11), SearchType.entire.getValue()));
	}

	/** A click hits a region inside its outline but not inside its hole. */
	@Test
	public void pointSearchTreatsHolesAsOutside() throws Exception
	{
		Geometry region = squareWithHole();
		DoublePoint inside = new DoublePoint(2, 2);
		DoublePoint inHole = new DoublePoint(5, 5);
		// The small rectangle of 0.2 around each click is passed along with the point.
		assertTrue(GeoUtilities.isGeometryAtPoint(region, inside, new DoubleRect(1.9, 1.9, 2.1, 2.1)));
		assertFalse(GeoUtilities.isGeometryAtPoint(region, inHole, new DoubleRect(4.9, 4.9, 5.1, 5.1)));

		// The two rings become one polygon with one inner ring, not two polygons.
		List polygons = GeoUtilities.convert(region);
		assertEquals(1, polygons.size());
		assertEquals(1, ((Polygon)polygons.get(0)).getInnerRings().size());
	}

	/** The radius searches build a circle: on long/lat, its radius runs along the sphere. */
	@Test
	public void circleOnLongLatHasTheRadiusInDegrees() throws Exception
	{
		double radiusKm = 111.19492664455873;  // one degree on the sphere of radius 6370997 m
		Geometry circle = GeoUtilities.createCircularPolygon(new DoublePoint(0, 0), CS, radiusKm,
			LinearUnit.kilometer, 24);
		DoubleRect bounds = GeoUtilities.getBounds(circle);
		assertEquals(-1.0, bounds.ymin, 1e-6);
		assertEquals(1.0, bounds.ymax, 1e-6);
		assertEquals(1.0, bounds.xmax, 1e-6);
	}
}
