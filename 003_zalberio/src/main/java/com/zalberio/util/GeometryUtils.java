package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.LinearUnit;

/**
 * Provides util functions dealing with particular Geometry types
 *
 */
public class GeometryUtils {

	private GeometryUtils() {
	}

	/**
	 * Computes the perimeter for a Region geometry object. Any other geometry
	 * type will return zero.
	 *
	 * @param unit
	 *            the unit used to compute the perimeter
	 * @return the perimeter
	 * @throws Exception
	 */
	public static double perimeter(Geometry geometry, LinearUnit unit)
			throws Exception {
		// Only regions have a perimeter. Non-earth coordinate systems are measured as planar
		// lengths, and all others as spherical distances.
		if (geometry.getType() == Geometry.TYPE_REGION) {
			if (geometry.getCoordSys().isNonEarth()) {
				return flatPathLength((VectorGeometry)geometry, unit);
			} else {
				return sphericalPathLength((VectorGeometry)geometry, unit);
			}
		}
		return 0;
	}

	/**
	 * Computes the length of a Polyline geometry object. Any other geometry
	 * type will return zero.
	 *
	 * @param unit
	 *            the unit used to compute the length
	 * @return the length
	 * @throws Exception
	 */
	public static double length(Geometry geometry, LinearUnit unit)
			throws Exception {
		// Only polylines have a length. The flat or spherical choice follows the same rule as
		// perimeter.
		if (geometry.getType() == Geometry.TYPE_LINE) {
			if (geometry.getCoordSys().isNonEarth()) {
				return flatPathLength((VectorGeometry)geometry, unit);
			} else {
				return sphericalPathLength((VectorGeometry)geometry, unit);
			}
		}
		return 0;

	}

	/**
	 * Computes the spherical length of the paths contained in a Polyline or
	 * Region geometry. Region paths are closed back to their first point.
	 *
	 * @param unit
	 * @return the length of the paths
	 * @throws Exception
	 */
	private static double sphericalPathLength(VectorGeometry geometry,
			LinearUnit unit) throws Exception {
		// Point lists are read through the geometry's own cursor, so it must start at the first
		// list.
		geometry.rewind();
		double pathLength = 0;
		double[] points = null;
		PointList pl = null;
		CoordSys coordSys = geometry.getCoordSys();
		for (int i = 0; i < geometry.getPointListCount(); i++) {
			pl = geometry.getNextPointList();
			points = new double[pl.getPointCount() * 2];
			pl.getNextPoints(points, 0, pl.getPointCount());
			// Points are interleaved x,y pairs, and each step joins pair j-2 to pair j. For
			// example, 3 points give 6 doubles and two segments; a single point gives none.
			for (int j = 2; j < points.length; j += 2) {
				pathLength += coordSys.sphericalDistance(points[j - 2],
						points[j - 1], points[j], points[j + 1], unit);
			}
			// Regions also add the closing edge from the last point back to the first.
			if (geometry.getType() == Geometry.TYPE_REGION) {
				pathLength += coordSys.sphericalDistance(
						points[points.length - 2], points[points.length - 1],
						points[0], points[1], unit);
			}
		}
		return pathLength;
	}

	private static double flatPathLength(VectorGeometry geometry, LinearUnit unit)
			throws Exception {
		geometry.rewind();
		double pathLength = 0;
		double[] points = null;
		PointList pl = null;
		DoublePoint p0 = new DoublePoint();
		DoublePoint p1 = new DoublePoint();
		for (int i = 0; i < geometry.getPointListCount(); i++) {
			pl = geometry.getNextPointList();
			points = new double[pl.getPointCount() * 2];
			pl.getNextPoints(points, 0, pl.getPointCount());
			for (int j = 2; j < points.length; j += 2) {
				p0.set(points[j - 2], points[j - 1]);
				p1.set(points[j], points[j + 1]);
				pathLength += flatDistance(p1, p0);
			}
			if (geometry.getType() == Geometry.TYPE_REGION) {
				p0.set(points[points.length - 2], points[points.length - 1]);
				p1.set(points[0], points[1]);
				pathLength += flatDistance(p0, p1);
			}
		}
		// Segment lengths are summed in the coordinate system's unit and converted to the
		// requested unit once, at the end.
		return unit.convert(pathLength, geometry.getCoordSys().getUnit());
	}

	/**
	 * Sphere radius in meters, used to scale steradians to square meters.
	 */
	private static final double EARTH_RADIUS = 6370997.0;

	/**
	 * Computes the area of a Region geometry object. Any other geometry type
	 * will return zero.
	 *
	 * @param unit
	 *            the unit used to compute the area
	 * @return the area
	 * @throws Exception
	 */
	public static double area(Geometry geometry, LinearUnit unit)
			throws Exception {
		if (geometry.getType() == Geometry.TYPE_REGION) {
			if (geometry.getCoordSys().isNonEarth()) {
				geometry.rewind();
				double flatArea = 0.0;
				double[] parentPoints = null;
				DoublePoint p0 = new DoublePoint();
				for (int i = 0; i < ((VectorGeometry)geometry).getPointListCount(); i++) {
					PointList pl = ((VectorGeometry)geometry).getNextPointList();
					double points[] = new double[pl.getPointCount() * 2];
					pl.getNextPoints(points, 0, pl.getPointCount());
					// The magnitude is taken so ring orientation does not matter; the sign comes
					// only from the hole test.
					double polyArea = Math.abs(GeoUtilities.getFlatPolyArea(points));
					boolean holeFlag = false;
					// Only the first point is tested. A ring starting inside the last non-hole
					// ring is subtracted as a hole; any other ring becomes the new parent. The
					// first ring is always added.
					if (parentPoints != null) {
						p0.set(points[0], points[1]);
						holeFlag = GeoUtilities.isPointInPolygon(p0, parentPoints);
					}
					if (!holeFlag) {
						parentPoints = points;
					}
					flatArea += holeFlag ? -polyArea : polyArea;
				}
				// The area scales by the square of one coordinate unit. For example, meters to
				// kilometers gives side 0.001, so 1,000,000 square meters become 1.
				double side = unit.convert(1.0, geometry.getCoordSys().getUnit());
				return Math.abs(flatArea) * side * side;
			} else {
				return sphericalArea((VectorGeometry)geometry, unit);
			}
		}
		return 0;
	}

	/**
	 * Computes the spherical area of a region by summing the triangles
	 * formed by each edge and the center of its point list; point lists
	 * lying inside the previous outer ring are subtracted as holes.
	 *
	 * @param geometry
	 * @param unit
	 * @return the area in square units
	 */
	private static double sphericalArea(VectorGeometry geometry, LinearUnit unit)
			throws Exception {
		geometry.rewind();
		double[] points = null;
		PointList pl = null;
		CoordSys coordSys = geometry.getCoordSys();
		// No transform is needed when the data is already datumless long/lat. Otherwise, points
		// and the apex are converted to degrees and then to radians.
		CoordTransform toLngLat = CoordSys.longLatDatumless.equals(coordSys) ? null
				: new CoordTransform(coordSys, CoordSys.longLatDatumless);
		// With a single point list, the apex of every triangle is the center of the whole
		// geometry's bounds.
		DoublePoint dp = geometry.getBounds().center();
		if (toLngLat != null) {
			toLngLat.forward(dp);
		}
		dp.set(Math.toRadians(dp.x), Math.toRadians(dp.y));

		double d0 = 0;
		double[] parentPoints = null;
		DoublePoint p0 = new DoublePoint();
		DoublePoint p1 = new DoublePoint();
		double area = 0.0;
		double polyArea = 0.0;
		PointList parent = null;
		int loopParentIndex = 0;
		double da = 0.0;
		double dx0 = 0.0;
		double dy0 = 0.0;
		double dx1 = 0.0;
		double dy1 = 0.0;

		for (int j = 0; j < geometry.getPointListCount(); j++) {
			pl = geometry.getNextPointList();
			points = new double[pl.getPointCount() * 2];
			pl.getNextPoints(points, 0, pl.getPointCount());

			// With several point lists, each ring gets its own apex, taken from the center of its
			// untransformed points' bounds and then transformed.
			if (geometry.getPointListCount() > 1) {
				PointListImpl[] plia = new PointListImpl[1];
				plia[0] = new PointListImpl(points);
				VectorGeometryImpl lgdgi = new VectorGeometryImpl(
						Geometry.TYPE_REGION, CoordSys.longLatDatumless, plia);
				dp.set(lgdgi.getBounds().center());
				if (toLngLat != null) {
					toLngLat.forward(dp);
				}
				dp.set(Math.toRadians(dp.x), Math.toRadians(dp.y));
			}

			// The transform runs after the apex is found and overwrites the array in place.
			if (toLngLat != null) {
				toLngLat.forward(points, pl.getPointCount());
			}
			polyArea = 0.0;
			// the last step returns to the first point, closing the ring
			for (int i = 0; i <= points.length; i += 2) {
				// The modulo wraps i == points.length back to the first point.
				p0.set(Math.toRadians(points[i % points.length]), Math.toRadians(points[(i + 1) % points.length]));
				dx0 = p0.x - dp.x;
				dy0 = p0.y - dp.y;
				d0 = greatCircleDistance(p0, dp);
				if (i > 0) {
					double d1 = greatCircleDistance(p0, p1);
					// This is L'Huilier's formula: sides d0, d1 and da give the spherical excess,
					// which is the triangle's area in steradians on a unit sphere.
					double length = d0 + d1 + da;
					double semiLength = length / 2.0;
					double quadrantArea = Math.tan(semiLength / 2.0)
							* Math.tan((semiLength - d0) / 2.0)
							* Math.tan((semiLength - d1) / 2.0)
							* Math.tan((semiLength - da) / 2.0);
					// The inner Math.abs keeps a slightly negative product from a degenerate
					// triangle from producing NaN.
					quadrantArea = Math.abs(4.0 * Math.atan(Math
							.sqrt(Math.abs(quadrantArea))));
					// The cross product of the apex-relative vectors gives the turning direction,
					// so triangles lying outside the ring cancel out.
					double trianglePolarity = (dx0 * dy1) - (dy0 * dx1);
					if (trianglePolarity > 0) {
						polyArea += quadrantArea;
					} else {
						polyArea -= quadrantArea;
					}
				}
				// The current vertex and its apex distance become the previous ones for the next
				// edge.
				da = d0;
				p1.set(p0.x, p0.y);
				dx1 = dx0;
				dy1 = dy0;
			}
			boolean holeFlag = false;
			// Holes are tested in long/lat degrees, because the points were transformed above.
			if (parentPoints != null) {
				p0.set(points[0], points[1]);
				holeFlag = GeoUtilities.isPointInPolygon(p0, parentPoints);
				if (!holeFlag) {
					parentPoints = points;
				}
			} else {
				parentPoints = points;
			}

			if (holeFlag) {
				area -= Math.abs(polyArea);
			} else {
				area += Math.abs(polyArea);
			}
		}

		// This equals EARTH_RADIUS squared, about 4.059e13 square meters per steradian.
		double sqMetersPerSteradian = ((4 * Math.PI * EARTH_RADIUS * EARTH_RADIUS) / (4 * Math.PI));

		// Dividing by meters-per-unit squared gives the requested square unit; for kilometers, the
		// divisor is 1e6.
		return Math.abs(area) * sqMetersPerSteradian
				* (1 / (unit.getMetersPerUnit() * unit.getMetersPerUnit()));
	}

	/**
	 * Computes the flat distance between two points.
	 *
	 * @param p0
	 * @param p1
	 * @return the distance
	 */
	private static double flatDistance(DoublePoint p0, DoublePoint p1) {
		double dx = p0.x - p1.x;
		double dy = p0.y - p1.y;
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Computes the great distance between two points, or the radians of the great arc between the two points.
	 *
	 * @param p0
	 * @param p1
	 * @return the great distance
	 */
	private static double greatCircleDistance(DoublePoint p0, DoublePoint p1) {
		// Haversine formula with x as longitude and y as latitude, in radians. The result is the
		// central angle in radians.
		double s1 = Math.sin((p1.x - p0.x) / 2);
		double s0 = Math.sin((p1.y - p0.y) / 2);
		double angle = Math.cos(p0.y) * Math.cos(p1.y);
		// The clamps keep the asin argument within 0..1 against rounding.
		return 2 * Math.asin(Math.min(Math
				.sqrt(Math.max(s0 * s0 + angle * s1 * s1, 0)), 1));
	}

	/**
	 * Computes the bounds of a Polyline or Region geometry from all of its points.
	 *
	 * @param geometry
	 * @return the bounds, or an empty rectangle for a geometry without points
	 * @throws Exception
	 */
	public static DoubleRect bruteForceCalculateBounds(VectorGeometry geometry)
			throws Exception {
		// Bounds stay null until the first point, which seeds the rectangle. Empty point lists add
		// nothing.
		DoubleRect bounds = null;
		geometry.rewind();
		int count = geometry.getPointListCount();
		for (int i = 0; i < count; i++) {
			PointList pl = geometry.getNextPointList();
			int n = pl.getPointCount();
			double points[] = new double[n * 2];
			pl.getNextPoints(points, 0, n);
			for (int p = 0; p < n; p++) {
				if (bounds == null) {
					bounds = new DoubleRect(points[0], points[1], points[0], points[1]);
				} else {
					bounds.merge(points[2 * p], points[2 * p + 1]);
				}
			}
		}
		// Rewound again so callers iterate from the first point list.
		geometry.rewind();
		return (bounds == null) ? new DoubleRect() : bounds;
	}
}
