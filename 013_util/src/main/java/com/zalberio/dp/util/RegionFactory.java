package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.GeoUtilities;

/**
 * Creates search regions.
 */
public class RegionFactory
{
	/** The number of sides of the polygon that stands for a circle. */
	private static final int CIRCLE_SIDES = 100;

	/**
	 * Creates a region approximating a circle: a closed ring of CIRCLE_SIDES sides around center
	 * (on a longitude/latitude system the circle is laid out on the sphere).
	 *
	 * @param coordSys the coordinate system of center and of the region
	 * @param center the centre of the circle
	 * @param radius the radius
	 * @param unit the linear unit of the radius
	 * @return a region (type 3) labelled at its centre
	 */
	public static VectorGeometryImpl CreateCircularRegion(CoordSys coordSys, DoublePoint center, double radius,
			Unit unit)
	{
		// The unit is cast to LinearUnit, so any other Unit fails with ClassCastException. The
		// result is cast to VectorGeometryImpl.
		VectorGeometryImpl region = (VectorGeometryImpl)GeoUtilities.createCircularPolygon(center, coordSys, radius,
				(LinearUnit)unit, CIRCLE_SIDES);
		// The label gets its own point object rather than the caller's center.
		region.setLabelPoint(new DoublePoint(center));
		return region;
	}
}
