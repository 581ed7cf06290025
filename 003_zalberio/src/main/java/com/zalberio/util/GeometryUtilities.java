package com.zalberio.util;

/**
 * Bounds of ellipses and arcs, and the label point (centroid) of regions, for the table
 * geometries.
 */
public final class GeometryUtilities
{
	private GeometryUtilities()
	{
	}

	/**
	 * @return the bounds of the ellipse with the given center and radii.
	 */
	public static DoubleRect getBounds(DoublePoint center, double radiusX, double radiusY)
	{
		return new DoubleRect(center.x - radiusX, center.y - radiusY, center.x + radiusX, center.y + radiusY);
	}

	/**
	 * @return the bounds of the elliptical arc from beginAngle to endAngle (degrees,
	 * counterclockwise from the x axis).
	 */
	public static DoubleRect getBounds(DoublePoint center, double beginAngle, double endAngle,
		double radiusX, double radiusY)
	{
		// Both angles are brought into [0, 360) first, so -90 and 270 name the same point.
		double begin = normalize(beginAngle);
		double sweep = normalize(endAngle) - begin;
		// Equal begin and end angles give a sweep of 360, the whole ellipse, never an empty arc.
		// For example, begin 350 and end 10 give a sweep of 20.
		if (sweep <= 0)
			sweep += 360.0;
		// The two end points alone miss any extreme the arc passes through; the loop adds the
		// points at 0, 90, 180 and 270 degrees.
		DoubleRect r = new DoubleRect();
		double a = Math.toRadians(begin);
		r.set(center.x + radiusX * Math.cos(a), center.y + radiusY * Math.sin(a),
			center.x + radiusX * Math.cos(a), center.y + radiusY * Math.sin(a));
		a = Math.toRadians(begin + sweep);
		r.merge(center.x + radiusX * Math.cos(a), center.y + radiusY * Math.sin(a));
		// the axis points the arc passes
		for (int q = 0; q < 4; q++)
		{
			double axis = q * 90.0;
			double d = axis - begin;
			// d is how far past begin, counterclockwise, the axis lies; with begin 350, the 0 axis
			// gives d = 10, inside a sweep of 20.
			if (d < 0)
				d += 360.0;
			if (d <= sweep)
			{
				double t = Math.toRadians(axis);
				// Math.round makes cos and sin at the axes exactly -1, 0 or 1, so a residue like
				// 6e-17 does not widen the bounds.
				r.merge(center.x + radiusX * Math.round(Math.cos(t)), center.y + radiusY * Math.round(Math.sin(t)));
			}
		}
		return r;
	}

	private static double normalize(double angle)
	{
		double a = angle % 360.0;
		return (a < 0) ? a + 360.0 : a;
	}

	/**
	 * A point inside a region, for its label: the area centroid of the outer ring less its
	 * holes when it lies inside the region, else the middle of the widest inside span of the
	 * horizontal line through the middle of the bounds.
	 * @param bounds the bounds of the outer ring
	 * @param rings the outer ring first, then its holes, each as x,y pairs
	 */
	public static DoublePoint calculateCentroid(DoubleRect bounds, double[][] rings)
	{
		double area = 0, cx = 0, cy = 0;
		for (int r = 0; r < rings.length; r++)
		{
			double[] p = rings[r];
			int n = p.length / 2;
			double a = 0, x = 0, y = 0;
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				// Shoelace sums: a is twice the signed ring area, and x and y are six times the
				// area times the centroid.
				double cross = p[2 * j] * p[2 * i + 1] - p[2 * i] * p[2 * j + 1];
				a += cross;
				x += (p[2 * j] + p[2 * i]) * cross;
				y += (p[2 * j + 1] + p[2 * i + 1]) * cross;
			}
			// the outer ring adds, the holes take away, whatever way they wind
			double sign = ((r == 0) == (a >= 0)) ? 1 : -1;
			area += sign * a;
			cx += sign * x;
			cy += sign * y;
		}
		// Zero area, as with all points on one line, has no centroid, so the scan line takes over.
		// So does a centroid outside the region, as in a C shape or inside a hole.
		if (area != 0)
		{
			// Dividing by 3 times the doubled area gives the centroid; a unit square sums a = 2
			// and cx = 3, so x = 3 / 6 = 0.5.
			DoublePoint c = new DoublePoint(cx / (3 * area), cy / (3 * area));
			if (isInside(c, rings))
				return c;
		}
		return scanLinePoint(bounds, rings);
	}

	private static boolean isInside(DoublePoint pt, double[][] rings)
	{
		if (!GeoUtilities.isPointInPolygon(pt, rings[0]))
			return false;
		for (int r = 1; r < rings.length; r++)
		{
			if (GeoUtilities.isPointInPolygon(pt, rings[r]))
				return false;
		}
		return true;
	}

	private static DoublePoint scanLinePoint(DoubleRect bounds, double[][] rings)
	{
		double y = (bounds.ymin + bounds.ymax) / 2.0;
		java.util.List xs = new java.util.ArrayList();
		for (int r = 0; r < rings.length; r++)
		{
			double[] p = rings[r];
			int n = p.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				double yi = p[2 * i + 1], yj = p[2 * j + 1];
				// The half-open test counts a vertex on the line once, skips horizontal edges, and
				// keeps yj - yi from being zero.
				if ((yi > y) != (yj > y))
					xs.add(new Double(p[2 * i] + (y - yi) * (p[2 * j] - p[2 * i]) / (yj - yi)));
			}
		}
		java.util.Collections.sort(xs);
		double best = -1;
		DoublePoint result = new DoublePoint((bounds.xmin + bounds.xmax) / 2.0, y);
		// Sorted crossings pair up into inside spans, and hole crossings split them. With no
		// crossings the middle of the bounds is returned; an odd last crossing is ignored.
		for (int i = 0; i + 1 < xs.size(); i += 2)
		{
			double x1 = ((Double)xs.get(i)).doubleValue();
			double x2 = ((Double)xs.get(i + 1)).doubleValue();
			if (x2 - x1 > best)
			{
				best = x2 - x1;
				result.set((x1 + x2) / 2.0, y);
			}
		}
		return result;
	}
}
