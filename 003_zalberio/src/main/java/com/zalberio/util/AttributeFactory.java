package com.zalberio.util;

import com.zalberio.dp.Attribute;

import java.util.Calendar;

/**
 * Makes Attributes of a given type from a scalar value, the reverse of Attribute.getScalar():
 * booleans from 0 or 1, strings from a character code, dates from a year.
 */
public final class AttributeFactory
{
	private AttributeFactory()
	{
	}

	/**
	 * @param value the scalar value
	 * @param type the attribute type (see Attribute.getType)
	 * @return an Attribute of that type holding the value
	 */
	public static Attribute getAttribute(double value, int type)
	{
		switch (type)
		{
			case 1:
				// Any nonzero value, NaN too, gives true.
				return new Attribute(value != 0.0);
			case 2:
				// Narrowing casts drop the fraction and wrap: 300 gives the byte 44.
				return new Attribute((byte)value);
			case 3:
				return new Attribute((short)value);
			case 4:
				return new Attribute((int)value);
			case 5:
				return new Attribute((float)value);
			case 7:
				// One character from its code: 65 gives "A".
				return new Attribute(String.valueOf((char)value));
			case 8:
				Calendar c = Calendar.getInstance();
				// Cleared first so the date is January 1 of the year at midnight, in the default
				// time zone.
				c.clear();
				c.set(Calendar.YEAR, (int)value);
				return new Attribute(c.getTime());
			case 9:
				return new Attribute(new java.math.BigDecimal(value));
			default:
				// Type 6 and unknown types give a double attribute.
				return new Attribute(value);
		}
	}

	/**
	 * @return a copy of the attribute.
	 */
	public static Attribute getAttribute(Attribute attribute)
	{
		return new Attribute(attribute);
	}
}
