package com.zalberio.unit;

/**
 * Unit conversions and unit codes for table and map files.
 */
public final class UnitUtil
{
	private UnitUtil()
	{
	}

	/**
	 * Converts a value from one unit to another; between angular and linear units
	 * the conversion assumes a spherical earth (see LinearUnit.convert).
	 * @param value the value, in units <i>from</i>
	 * @return the value in units <i>to</i>
	 */
	public static double convert(double value, Unit from, Unit to)
	{
		// The target unit does the conversion, reading the value as given in from.
		return to.convert(value, from);
	}

	/**
	 * @return the unit code of a linear unit, as stored in table and map files.
	 */
	public static int getLinearUnitIndex(LinearUnit unit)
	{
		// A null unit throws NullPointerException.
		return unit.getIndex();
	}

	/**
	 * @return the unit code of an angular unit, as stored in table and map files.
	 */
	public static int getAngularUnitIndex(AngularUnit unit)
	{
		return unit.getIndex();
	}
}
