package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * Creates the search rectangle of a search at a point.
 */
public class SearchBoxUtil
{
	/**
	 * Creates a square of pixels screen units on each side of a point, as a rectangle in the
	 * point's coordinate system.
	 *
	 * @param point the point, in coordSys
	 * @param coordSys the coordinate system of the point and of the result
	 * @param screenCoordSys the coordinate system whose units are the tolerance's (the screen);
	 *        when null, or the same as coordSys, the tolerance is in coordSys units
	 * @param pixels the tolerance on each side of the point
	 * @return the rectangle, in coordSys
	 */
	public static DoubleRect CreateBoxForPoint(DoublePoint point, CoordSys coordSys, CoordSys screenCoordSys,
			int pixels)
	{
		if (screenCoordSys == null || coordSys == null || screenCoordSys.equals(coordSys))
		{
			// The tolerance applies directly in coordSys units. Point (100, 50) with 3 pixels
			// gives (97, 47)..(103, 53).
			return new DoubleRect(point.x - pixels, point.y - pixels, point.x + pixels, point.y + pixels);
		}
		CoordTransform toScreen = new CoordTransform(coordSys, screenCoordSys);
		DoublePoint screenPoint = new DoublePoint();
		toScreen.forward(point, screenPoint);
		DoubleRect screenBox = new DoubleRect(screenPoint.x - pixels, screenPoint.y - pixels,
				screenPoint.x + pixels, screenPoint.y + pixels);
		DoubleRect box = new DoubleRect();
		toScreen.inverse(screenBox, box);
		// The inverse may swap the corners, for instance when the screen's y axis runs the other
		// way. sort puts each minimum before its maximum.
		box.sort();
		return box;
	}
}
