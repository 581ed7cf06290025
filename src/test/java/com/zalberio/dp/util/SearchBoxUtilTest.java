package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

public class SearchBoxUtilTest
{
	/** A point search's tolerance is pixels of the screen, given back in map units. */
	@Test
	public void boxForPointIsPixelsOfTheScreenAroundThePoint() throws Exception
	{
		CoordSys map = CoordSys.longLatWGS84;
		// 100 degrees shown on 1000 pixels: one pixel is 0.1 degree
		CoordSys screen = new CoordSys(map, new DoubleRect(0, 0, 100, 100), new DoubleRect(0, 0, 1000, 1000));

		// The tolerance is 6 pixels, and 6 times 0.1 degree gives 0.6 degree on each side of (50,
		// 20).
		DoubleRect box = SearchBoxUtil.CreateBoxForPoint(new DoublePoint(50, 20), map, screen, 6);

		assertEquals(49.4, box.xmin, 1e-9);
		assertEquals(50.6, box.xmax, 1e-9);
		assertEquals(19.4, box.ymin, 1e-9);
		assertEquals(20.6, box.ymax, 1e-9);
	}
}
