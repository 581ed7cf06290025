package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;

import java.util.Calendar;

/**
 * Makes attributes from values and from the scalar values histograms and range breaks use
 * (see Attribute.getScalar).
 */
public class AttributeFactory
{
	/**
	 * Makes an attribute of the given type (see Attribute.getType) from a scalar value:
	 * integers take the value cut to a whole number, floating point ones the value, booleans
	 * are true when it is not 0, strings are the character of that code and dates are the
	 * first of January of that year.
	 */
	public static Attribute getAttribute(double value, int type)
	{
		Attribute a = new Attribute();
		// Type 1 takes a boolean, 4 an integer, 7 a one-character string and 8 a date; every other
		// type keeps the double.
		switch (type)
		{
			case 1:
				a.set(value != 0.0);
				break;
			case 4:
				// The cast drops the fraction toward zero: 2.9 gives 2 and -2.9 gives -2.
				a.set((int)value);
				break;
			case 7:
				// The code is cut to a whole number first: 65.7 gives the character of code 65,
				// "A".
				a.set(String.valueOf((char)value));
				break;
			case 8:
				Calendar c = Calendar.getInstance();
				// Without clear the date would keep the current time of day; cleared, it is
				// midnight at the start of that year in the default time zone.
				c.clear();
				c.set((int)value, Calendar.JANUARY, 1);
				a.set(c.getTime());
				break;
			default:
				a.set(value);
		}
		return a;
	}

	/** @return a copy of the attribute */
	public static Attribute getAttribute(Attribute attribute)
	{
		return new Attribute(attribute);
	}

	/**
	 * @return an attribute of the type of the value's class (see the Attribute(Object) constructor)
	 */
	public static Attribute getAttribute(Object value)
	{
		return new Attribute(value);
	}
}
