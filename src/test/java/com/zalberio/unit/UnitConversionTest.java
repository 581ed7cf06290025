package com.zalberio.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UnitConversionTest
{
	/** A map file stores its units as a code; the code gives the unit and the unit gives the code back. */
	@Test
	public void unitCodesOfMapFilesGiveTheirUnits() throws Exception
	{
		// Code 3 must return the shared foot instance, not an equal copy, since assertSame
		// compares identity.
		assertSame(LinearUnit.foot, UnitFactory.createLinearUnit(3));
		assertSame(LinearUnit.chain, UnitFactory.createLinearUnit(31));
		// The round trip: code 31 gives chain, and chain gives 31 back.
		assertEquals(31, UnitUtil.getLinearUnitIndex(UnitFactory.createLinearUnit(31)));
		// a code with no linear unit (13 is degree) gives meter
		assertSame(LinearUnit.meter, UnitFactory.createLinearUnit(13));

		// A foot is exactly 0.3048 m, so a tolerance of 1e-12 allows only rounding.
		assertEquals(0.3048, UnitUtil.convert(1.0, LinearUnit.foot, LinearUnit.meter), 1e-12);
		assertEquals(1.609344, UnitUtil.convert(1.0, LinearUnit.mile, LinearUnit.kilometer), 1e-12);
	}

	/** New map files take the linear units per degree, on the spherical earth of radius 6370997 m. */
	@Test
	public void degreesConvertToLinearUnitsOnTheSphere() throws Exception
	{
		// 6370997 * pi / 180 is about 111194.93 m per degree.
		double metersPerDegree = 6370997.0 * Math.PI / 180.0;
		assertEquals(metersPerDegree, UnitUtil.convert(1.0, AngularUnit.degree, LinearUnit.meter), 1e-6);
		assertEquals(metersPerDegree / 1000.0, UnitUtil.convert(1.0, AngularUnit.degree, LinearUnit.kilometer), 1e-9);
	}
}
