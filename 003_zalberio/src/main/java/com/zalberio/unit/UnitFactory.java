package com.zalberio.unit;

/**
 * Gives the unit for a unit code as stored in table and map files
 * (the LinearUnit INDEX_ values: 0 mile, 1 kilometer, ... 7 meter, ... 30 link, 31 chain, 32 rod).
 */
public final class UnitFactory
{
	/**
	 * Only static use.
	 */
	private UnitFactory()
	{
	}

	/**
	 * @param index the unit code; a code with no linear unit gives meter.
	 * @return the predefined LinearUnit for the code.
	 */
	public static LinearUnit createLinearUnit(int index)
	{
		// Any code without a case, negative ones included, falls to the default, so a bad code
		// gives meter rather than an error.
		switch (index)
		{
			case LinearUnit.INDEX_MILE: return LinearUnit.mile;
			case LinearUnit.INDEX_KILOMETER: return LinearUnit.kilometer;
			case LinearUnit.INDEX_INCH: return LinearUnit.inch;
			case LinearUnit.INDEX_FOOT: return LinearUnit.foot;
			case LinearUnit.INDEX_YARD: return LinearUnit.yard;
			case LinearUnit.INDEX_MILLIMETER: return LinearUnit.millimeter;
			case LinearUnit.INDEX_CENTIMETER: return LinearUnit.centimeter;
			case LinearUnit.INDEX_METER: return LinearUnit.meter;
			case LinearUnit.INDEX_SURVEY_FOOT: return LinearUnit.surveyFoot;
			case LinearUnit.INDEX_NAUTICAL_MILE: return LinearUnit.nauticalMile;
			case LinearUnit.INDEX_TWIP: return LinearUnit.twip;
			case LinearUnit.INDEX_POINT: return LinearUnit.point;
			case LinearUnit.INDEX_PICA: return LinearUnit.pica;
			case LinearUnit.INDEX_LINK: return LinearUnit.link;
			case LinearUnit.INDEX_CHAIN: return LinearUnit.chain;
			case LinearUnit.INDEX_ROD: return LinearUnit.rod;
			default: return LinearUnit.meter;
		}
	}
}
