package com.zalberio.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Spatial tests and constructions on geometries, used by the searches of the data providers.
 * The search methods are those of SearchType: 1 mbr (the bounds meet), 3 partial (the
 * geometries meet), 4 entire (the geometry lies wholly inside). The tests run on JTS.
 */
public final class GeoUtilities
{
	/** The earth radius, in meters, of the spherical model the unit conversions use. */
	private static final double EARTH_RADIUS = 6370997.0;

	/**
	 * Any other method, 3 included, is tested by intersection.
	 */
	private static final int SEARCH_MBR = 1;
	private static final int SEARCH_ENTIRE = 4;

	/**
	 * One shared factory; coordinates go to JTS as plain plane values, without the coordinate
	 * system.
	 */
	private static final GeometryFactory JTS = new GeometryFactory();

	private GeoUtilities()
	{
	}

	/**
	 * @return the bounds of the geometry.
	 */
	public static DoubleRect getBounds(Geometry geometry) throws Exception
	{
		return geometry.getBounds();
	}

	/**
	 * Tests a geometry against a search rectangle.
	 */
	public static boolean isGeometryInRect(Geometry geometry, DoubleRect rect, int searchMethod) throws Exception
	{
		// Bounds only: fast, but a feature whose shape misses the rectangle can still match.
		if (searchMethod == SEARCH_MBR)
			return geometry.getBounds().intersects(rect);
		com.vividsolutions.jts.geom.Geometry g = toJts(geometry);
		com.vividsolutions.jts.geom.Geometry r = toJts(rect);
		// covers, unlike contains, also accepts a geometry lying on the search boundary.
		if (searchMethod == SEARCH_ENTIRE)
			return r.covers(g);
		return r.intersects(g);
	}

	/**
	 * Tests a geometry against a search geometry.
	 */
	public static boolean isGeometryInFeature(Geometry geometry, Geometry searchGeometry, int searchMethod) throws Exception
	{
		if (searchMethod == SEARCH_MBR)
			return geometry.getBounds().intersects(searchGeometry.getBounds());
		com.vividsolutions.jts.geom.Geometry g = toJts(geometry);
		com.vividsolutions.jts.geom.Geometry s = toJts(searchGeometry);
		if (searchMethod == SEARCH_ENTIRE)
			return s.covers(g);
		return s.intersects(g);
	}

	/**
	 * Tests whether a geometry is at a point: a region when the point lies in it, a point or
	 * line when it passes through the rectangle around the point.
	 * @param rect the search tolerance around the point
	 */
	public static boolean isGeometryAtPoint(Geometry geometry, DoublePoint point, DoubleRect rect) throws Exception
	{
		// Cheap bounds test first, so JTS geometries are built only for candidates.
		if (!geometry.getBounds().intersects(rect))
			return false;
		// A region needs the exact point inside it; the tolerance rectangle serves only points and
		// lines.
		if (geometry.getType() == Geometry.TYPE_REGION)
			return toJts(geometry).intersects(JTS.createPoint(new Coordinate(point.x, point.y)));
		return toJts(geometry).intersects(toJts(rect));
	}

	/**
	 * @return true if a region of the first list meets a region of the second.
	 */
	public static boolean isRegionCrossRegion(List polygons, List searchPolygons)
	{
		return toJts(polygons).intersects(toJts(searchPolygons));
	}

	/**
	 * @return true if the regions of the first list lie wholly inside those of the second.
	 */
	public static boolean isRegionInRegion(List polygons, List searchPolygons)
	{
		return toJts(searchPolygons).covers(toJts(polygons));
	}

	/**
	 * @return true if the regions meet the rectangle.
	 */
	public static boolean isRegionCrossMBR(List polygons, DoubleRect rect, int type)
	{
		return toJts(rect).intersects(toJts(polygons));
	}

	/**
	 * Groups the rings of a region into Polygons: a ring whose first point lies inside an
	 * earlier outer ring is a hole of that polygon.
	 * @return a List of Polygon
	 */
	public static List convert(Geometry geometry) throws Exception
	{
		List polygons = new ArrayList();
		if (!(geometry instanceof VectorGeometry))
			return polygons;
		VectorGeometry vg = (VectorGeometry)geometry;
		// Outer ring points, kept at the same index as their polygon in polygons.
		List outers = new ArrayList();
		// Rewound before and after reading so the geometry is left at its start for the next
		// reader.
		vg.rewind();
		int count = vg.getPointListCount();
		for (int i = 0; i < count; i++)
		{
			PointList pl = vg.getNextPointList();
			double[] pts = new double[pl.getPointCount() * 2];
			pl.getNextPoints(pts, 0, pl.getPointCount());
			LinearRing ring = new LinearRing(pts, geometry.getCoordSys());
			Polygon owner = null;
			// An empty point list always starts a new polygon.
			if (pts.length >= 2)
			{
				DoublePoint first = new DoublePoint(pts[0], pts[1]);
				// Only the first point is tested, and only against outer rings, the first match
				// winning. A hole must follow its outer ring, and a ring inside a hole also
				// becomes a hole of that polygon.
				for (int p = 0; p < outers.size() && owner == null; p++)
				{
					if (isPointInPolygon(first, (double[])outers.get(p)))
						owner = (Polygon)polygons.get(p);
				}
			}
			if (owner != null)
			{
				owner.add(ring);
			}
			else
			{
				polygons.add(new Polygon(ring));
				outers.add(pts);
			}
		}
		vg.rewind();
		return polygons;
	}

	/**
	 * Even-odd test of a point against a ring.
	 * @param points the ring, as x,y pairs
	 */
	public static boolean isPointInPolygon(DoublePoint pt, double[] points)
	{
		boolean inside = false;
		int n = points.length / 2;
		// j starts at n - 1 so the edge from the last point back to the first is tested; the ring
		// need not be closed.
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			double xi = points[2 * i], yi = points[2 * i + 1];
			double xj = points[2 * j], yj = points[2 * j + 1];
			// The half-open test counts a vertex on the ray once and skips horizontal edges, so yj
			// - yi is never 0 in the division.
			if (((yi > pt.y) != (yj > pt.y))
				&& (pt.x < (xj - xi) * (pt.y - yi) / (yj - yi) + xi))
			{
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * @param points a ring, as x,y pairs
	 * @return the plane area of the ring, in square coordinate units
	 */
	public static double getFlatPolyArea(double[] points)
	{
		int n = points.length / 2;
		// Shoelace sum; a closing duplicate point adds 0. Unit square (0,0),(1,0),(1,1),(0,1): sum
		// 2, area 1, in either direction.
		double sum = 0;
		for (int i = 0, j = n - 1; i < n; j = i++)
			sum += points[2 * j] * points[2 * i + 1] - points[2 * i] * points[2 * j + 1];
		return Math.abs(sum / 2.0);
	}

	/**
	 * A region approximating the circle of the given radius around a center. On a
	 * long/lat system the circle is laid out on the sphere.
	 * @param center the center, in the coordinates of coordSys
	 * @param radius the radius, in units <i>unit</i>
	 * @param numPoints the number of vertices
	 */
	public static Geometry createCircularPolygon(DoublePoint center, CoordSys coordSys, double radius,
		LinearUnit unit, int numPoints)
	{
		// numPoints vertices plus a copy of the first that closes the ring.
		double[] pts = new double[(numPoints + 1) * 2];
		if (coordSys.isLongLat())
		{
			AngularUnit au = coordSys.getAngularUnit();
			double lon1 = AngularUnit.radian.convert(center.x, au);
			double lat1 = AngularUnit.radian.convert(center.y, au);
			// Angular distance on the sphere: 10 km gives 10000 / 6370997 ≈ 0.00157 rad, about
			// 0.09°.
			double d = LinearUnit.meter.convert(radius, unit) / EARTH_RADIUS;
			for (int i = 0; i < numPoints; i++)
			{
				// Bearing 0 is north, turning east; the plane branch starts east and turns
				// counterclockwise, so the two give opposite vertex order.
				double bearing = 2 * Math.PI * i / numPoints;
				double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
					+ Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
				double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
					Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
				pts[2 * i] = au.convert(lon2, AngularUnit.radian);
				pts[2 * i + 1] = au.convert(lat2, AngularUnit.radian);
			}
		}
		else
		{
			LinearUnit csUnit = coordSys.getLinearUnit();
			// Without a linear unit the radius is taken as coordinate units.
			double r = (csUnit == null) ? radius : csUnit.convert(radius, unit);
			for (int i = 0; i < numPoints; i++)
			{
				double angle = 2 * Math.PI * i / numPoints;
				pts[2 * i] = center.x + r * Math.cos(angle);
				pts[2 * i + 1] = center.y + r * Math.sin(angle);
			}
		}
		pts[2 * numPoints] = pts[0];
		pts[2 * numPoints + 1] = pts[1];
		return new VectorGeometryImpl(Geometry.TYPE_REGION, coordSys,
			new PointListImpl[] { new PointListImpl(pts) });
	}

	/**
	 * The ring of the circle through three points.
	 * @param numPoints the number of vertices, the last one closing the ring
	 * @return the ring, as x,y pairs
	 */
	public static double[] createCircularPolygon(double x1, double y1, double x2, double y2,
		double x3, double y3, CoordSys coordSys, int numPoints)
	{
		// Zero for collinear points, which makes the center infinite or NaN.
		double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
		double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
		// Circumcenter: (0,0), (2,0), (0,2) give d = 8, center (1,1), radius √2.
		double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
		double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
		double r = Math.sqrt((x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy));
		// Here numPoints includes the closing vertex, unlike the other overload. The ring starts
		// east of the center, so the three points are generally not vertices.
		double[] pts = new double[numPoints * 2];
		for (int i = 0; i < numPoints - 1; i++)
		{
			double angle = 2 * Math.PI * i / (numPoints - 1);
			pts[2 * i] = cx + r * Math.cos(angle);
			pts[2 * i + 1] = cy + r * Math.sin(angle);
		}
		pts[2 * (numPoints - 1)] = pts[0];
		pts[2 * (numPoints - 1) + 1] = pts[1];
		return pts;
	}

	private static com.vividsolutions.jts.geom.Geometry toJts(DoubleRect r)
	{
		// A zero-size rectangle, such as a clicked point, becomes a JTS point.
		if (r.xmin == r.xmax && r.ymin == r.ymax)
			return JTS.createPoint(new Coordinate(r.xmin, r.ymin));
		// Envelope takes x1, x2, y1, y2, not xmin, ymin, xmax, ymax.
		return JTS.toGeometry(new com.vividsolutions.jts.geom.Envelope(r.xmin, r.xmax, r.ymin, r.ymax));
	}

	private static com.vividsolutions.jts.geom.Geometry toJts(Geometry geometry) throws Exception
	{
		switch (geometry.getType())
		{
			case Geometry.TYPE_POINT:
				if (geometry instanceof PointGeometry)
				{
					DoublePoint p = ((PointGeometry)geometry).getPoint(new DoublePoint());
					return JTS.createPoint(new Coordinate(p.x, p.y));
				}
				// a multipoint holds one point per point list: read as the parts of a line below
			case Geometry.TYPE_LINE:
				if (geometry instanceof VectorGeometry)
				{
					VectorGeometry vg = (VectorGeometry)geometry;
					List parts = new ArrayList();
					vg.rewind();
					int count = vg.getPointListCount();
					for (int i = 0; i < count; i++)
					{
						PointList pl = vg.getNextPointList();
						double[] pts = new double[pl.getPointCount() * 2];
						pl.getNextPoints(pts, 0, pl.getPointCount());
						Coordinate[] c = coordinates(pts, false);
						// A one-point part becomes a Point, since a JTS LineString needs zero or
						// at least two points.
						parts.add(c.length == 1 ? (com.vividsolutions.jts.geom.Geometry)JTS.createPoint(c[0])
							: JTS.createLineString(c));
					}
					vg.rewind();
					// One part gives that geometry itself; several give a multi geometry or
					// collection.
					return JTS.buildGeometry(parts);
				}
				return toJts(geometry.getBounds());
			case Geometry.TYPE_REGION:
				return toJts(convert(geometry));
			default:
				return toJts(geometry.getBounds());
		}
	}

	private static com.vividsolutions.jts.geom.Geometry toJts(List polygons)
	{
		com.vividsolutions.jts.geom.Polygon[] polys = new com.vividsolutions.jts.geom.Polygon[polygons.size()];
		for (int i = 0; i < polys.length; i++)
		{
			Polygon p = (Polygon)polygons.get(i);
			List inner = p.getInnerRings();
			com.vividsolutions.jts.geom.LinearRing[] holes = new com.vividsolutions.jts.geom.LinearRing[inner.size()];
			for (int h = 0; h < holes.length; h++)
				holes[h] = toJtsRing((Ring)inner.get(h));
			polys[i] = JTS.createPolygon(toJtsRing(p.getOuterRing()), holes);
		}
		return JTS.createMultiPolygon(polys);
	}

	private static com.vividsolutions.jts.geom.LinearRing toJtsRing(Ring ring)
	{
		double[] pts = new double[ring.getPointCount() * 2];
		ring.getPoints(pts);
		return JTS.createLinearRing(coordinates(pts, true));
	}

	/**
	 * @param close true to end the coordinates with the first one when the points do not
	 * (a ring needs at least four coordinates)
	 */
	private static Coordinate[] coordinates(double[] pts, boolean close)
	{
		int n = pts.length / 2;
		if (n == 0)
			return new Coordinate[0];
		// Exact comparison: a ring ending near but not on its first point gets a closing point.
		boolean closed = pts[0] == pts[2 * n - 2] && pts[1] == pts[2 * n - 1];
		// A JTS LinearRing needs at least four coordinates, so short rings are padded with the
		// first point: 2 open points give p0, p1, p0, p0; a single point gives four copies.
		int extra = (close && !closed) ? 1 : 0;
		if (close)
			extra += Math.max(0, 4 - (n + extra));
		Coordinate[] c = new Coordinate[n + extra];
		for (int i = 0; i < n; i++)
			c[i] = new Coordinate(pts[2 * i], pts[2 * i + 1]);
		for (int i = n; i < c.length; i++)
			c[i] = new Coordinate(pts[0], pts[1]);
		return c;
	}
}
