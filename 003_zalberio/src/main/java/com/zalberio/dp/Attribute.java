package com.zalberio.dp;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * One value of a column, which may be null.
 * <P>
 * Type codes: 0 none, 1 boolean, 4 integer (byte, short and int values), 6 floating point
 * (float, double and decimal values), 7 string, 8 date. (Columns have finer types: a byte,
 * short or int column holds attributes of type 4, a float, double or decimal column
 * attributes of type 6.) A null value keeps its type and reads as the type's default: false,
 * 0, the empty string or DATE_NULL_VALUE.
 */
public class Attribute implements Serializable, Comparable
{
	/** The date a null date attribute reads as. */
	public static final Date DATE_NULL_VALUE = new Date(0L);

	/**
	 * Indexed by type code. The empty entries for the unused codes 2, 3 and 5 make getTypeAsString
	 * return "unknown".
	 */
	private static final String[] TYPE_NAMES = {
		"none", "boolean", "", "", "int", "", "double", "string", "date" };

	private int m_type;
	private boolean m_null;
	private boolean m_boolean;
	private long m_long;
	private double m_double;
	private String m_string;
	private Date m_date;

	/** An attribute with no type and no value. */
	public Attribute()
	{
		m_type = 0;
		m_null = true;
	}

	/** A copy of another attribute; null gives a null attribute with no type. */
	public Attribute(Attribute other)
	{
		this();
		set(other);
	}

	public Attribute(boolean value)
	{
		set(value);
	}

	public Attribute(byte value)
	{
		set(value);
	}

	public Attribute(short value)
	{
		set(value);
	}

	public Attribute(int value)
	{
		set(value);
	}

	public Attribute(long value)
	{
		set(value);
	}

	public Attribute(float value)
	{
		set(value);
	}

	public Attribute(double value)
	{
		set(value);
	}

	public Attribute(String value)
	{
		set(value);
	}

	public Attribute(Date value)
	{
		set(value);
	}

	public Attribute(Boolean value)
	{
		set(value);
	}

	public Attribute(Byte value)
	{
		set(value);
	}

	public Attribute(Short value)
	{
		set(value);
	}

	public Attribute(Integer value)
	{
		set(value);
	}

	public Attribute(Float value)
	{
		set(value);
	}

	public Attribute(Double value)
	{
		set(value);
	}

	/**
	 * An attribute of the type of value's class (Boolean; Byte, Short, Integer and Long as
	 * integers; Float, Double, BigDecimal and other Numbers as floating point; String; Date;
	 * Attribute); any other object is kept as its string.
	 * Null gives a null attribute with no type.
	 */
	public Attribute(Object value)
	{
		this();
		setObject(value);
	}

	/** Sets the value and type from value's class, as the Object constructor does. */
	private void setObject(Object value)
	{
		if (value == null)
		{
			m_type = 0;
			m_null = true;
		}
		else if (value instanceof Attribute)
		{
			set((Attribute)value);
		}
		else if (value instanceof Boolean)
		{
			set((Boolean)value);
		}
		else if (value instanceof Byte)
		{
			set((Byte)value);
		}
		else if (value instanceof Short)
		{
			set((Short)value);
		}
		else if (value instanceof Integer)
		{
			set((Integer)value);
		}
		else if (value instanceof Long)
		{
			set(((Long)value).longValue());
		}
		else if (value instanceof Float)
		{
			set((Float)value);
		}
		else if (value instanceof Double)
		{
			set((Double)value);
		}
		else if (value instanceof Number)
		{
			set(((Number)value).doubleValue());
		}
		else if (value instanceof Date)
		{
			set((Date)value);
		}
		else
		{
			set(value.toString());
		}
	}

	private void clear(int type)
	{
		// Resets every field so no value of an earlier type leaks into the getters. Callers that
		// store a null value must set m_null afterwards.
		m_type = type;
		m_null = false;
		m_boolean = false;
		m_long = 0L;
		m_double = 0.0;
		m_string = null;
		m_date = null;
	}

	private void setValue(int type, double value)
	{
		clear(type);
		m_double = value;
		// The cast truncates toward zero, so 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
		m_long = (long)value;
	}

	private void setValue(int type, long value)
	{
		clear(type);
		m_long = value;
		// Both fields are kept so integer getters on floating point attributes, and the reverse,
		// work without conversion.
		m_double = value;
	}

	/** Copies type, value and nullness of other; null gives a null attribute with no type. */
	public void set(Attribute other)
	{
		if (other == null)
		{
			clear(0);
			m_null = true;
			return;
		}
		m_type = other.m_type;
		m_null = other.m_null;
		m_boolean = other.m_boolean;
		m_long = other.m_long;
		m_double = other.m_double;
		m_string = other.m_string;
		// The Date is copied, so later changes to other's Date do not reach this attribute.
		m_date = other.m_date == null ? null : new Date(other.m_date.getTime());
	}

	public void set(boolean value)
	{
		// true also stores 1 in m_long and m_double, so getDouble reads 1.0 and getInt reads 1.
		setValue(1, value ? 1L : 0L);
		m_boolean = value;
	}

	public void set(byte value)
	{
		setValue(4, (long)value);
	}

	public void set(short value)
	{
		setValue(4, (long)value);
	}

	public void set(int value)
	{
		setValue(4, (long)value);
	}

	/** A long is held as an integer attribute when it fits, else as a floating point one. */
	public void set(long value)
	{
		// Values outside int range become floating point. For example, 3000000000L is stored as
		// type 6 with value 3.0E9. Type 4 therefore always fits in an int, as get relies on.
		if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
		{
			setValue(4, value);
		}
		else
		{
			setValue(6, (double)value);
		}
	}

	public void set(float value)
	{
		setValue(6, (double)value);
	}

	public void set(double value)
	{
		setValue(6, value);
	}

	/** Null gives a null string attribute. */
	public void set(String value)
	{
		clear(7);
		m_string = value;
		// Must follow clear, which marks the value non-null.
		m_null = (value == null);
	}

	/** Null gives a null date attribute. */
	public void set(Date value)
	{
		clear(8);
		m_date = value == null ? null : new Date(value.getTime());
		m_null = (value == null);
	}

	/** Null gives a null boolean attribute. */
	public void set(Boolean value)
	{
		set(value != null && value.booleanValue());
		// Must follow the primitive set, which leaves the value non-null.
		m_null = (value == null);
	}

	/** Null gives a null byte attribute. */
	public void set(Byte value)
	{
		set(value == null ? (byte)0 : value.byteValue());
		m_null = (value == null);
	}

	/** Null gives a null short attribute. */
	public void set(Short value)
	{
		set(value == null ? (short)0 : value.shortValue());
		m_null = (value == null);
	}

	/** Null gives a null int attribute. */
	public void set(Integer value)
	{
		set(value == null ? 0 : value.intValue());
		m_null = (value == null);
	}

	/** Null gives a null float attribute. */
	public void set(Float value)
	{
		set(value == null ? 0.0f : value.floatValue());
		m_null = (value == null);
	}

	/** Null gives a null double attribute. */
	public void set(Double value)
	{
		set(value == null ? 0.0 : value.doubleValue());
		m_null = (value == null);
	}

	/** @return the type code (1 boolean, 4 integer, 6 floating point, 7 string, 8 date, 0 none) */
	public int getType()
	{
		return m_type;
	}

	/** @return the name of the type, e.g. "int" */
	public String getTypeAsString()
	{
		// The range check must come before indexing; an out-of-range code reads "unknown".
		return (m_type >= 0 && m_type < TYPE_NAMES.length && TYPE_NAMES[m_type].length() > 0)
				? TYPE_NAMES[m_type] : "unknown";
	}

	public boolean isNull()
	{
		return m_null;
	}

	/** @return true for integer and floating point attributes */
	public boolean isNumeric()
	{
		return m_type == 4 || m_type == 6;
	}

	public boolean getBoolean()
	{
		switch (m_type)
		{
			case 1:
				return m_boolean;
			case 7:
				// Trimmed "T", "Y" or "true" in any case reads true. Any other text, including a
				// number, reads false.
				return m_string != null && ("T".equalsIgnoreCase(m_string.trim()) || "Y".equalsIgnoreCase(m_string.trim())
						|| "true".equalsIgnoreCase(m_string.trim()));
			case 8:
				return false;
			default:
				// Type 0 and nulls hold 0.0 here, so they read false.
				return m_double != 0.0;
		}
	}

	public byte getByte()
	{
		return (byte)getLong();
	}

	public short getShort()
	{
		return (short)getLong();
	}

	public int getInt()
	{
		return (int)getLong();
	}

	private long getLong()
	{
		switch (m_type)
		{
			case 6:
				return (long)m_double;
			case 7:
				// Blank text reads 0. Non-numeric text throws NumberFormatException.
				return (long)parse();
			case 8:
				// A date reads as milliseconds since the epoch.
				return m_date == null ? 0L : m_date.getTime();
			default:
				return m_long;
		}
	}

	public float getFloat()
	{
		return (float)getDouble();
	}

	public double getDouble()
	{
		switch (m_type)
		{
			case 7:
				return parse();
			case 8:
				return m_date == null ? 0.0 : (double)m_date.getTime();
			default:
				return m_double;
		}
	}

	private double parse()
	{
		if (m_string == null || m_string.trim().length() == 0)
		{
			return 0.0;
		}
		return Double.parseDouble(m_string.trim());
	}

	/** @return the value as text; the empty string for a null value */
	public String getString()
	{
		if (m_null)
		{
			return "";
		}
		switch (m_type)
		{
			case 1:
				return String.valueOf(m_boolean);
			case 4:
				return String.valueOf(m_long);
			case 6:
				return String.valueOf(m_double);
			case 7:
				return m_string;
			case 8:
				// A non-null date attribute always holds a Date, because set(Date) marks a null
				// Date as null.
				return m_date.toString();
			default:
				return "";
		}
	}

	/** @return the date; DATE_NULL_VALUE for a null or non-date value */
	public Date getDate()
	{
		if (m_type != 8 || m_date == null)
		{
			return DATE_NULL_VALUE;
		}
		return new Date(m_date.getTime());
	}

	/**
	 * @return the value as an object (Boolean, Integer, Double, String, Date), or null for a null
	 * value
	 */
	public Object get()
	{
		if (m_null)
		{
			return null;
		}
		switch (m_type)
		{
			case 1:
				return Boolean.valueOf(m_boolean);
			case 4:
				return new Integer((int)m_long);
			case 6:
				return new Double(m_double);
			case 7:
				return m_string;
			case 8:
				return new Date(m_date.getTime());
			default:
				return null;
		}
	}

	/**
	 * The value as a number on one scale, as histograms and range breaks use it: numbers as they
	 * are, booleans as 0 or 1, strings as their first character, dates as their year.
	 */
	public double getScalar()
	{
		switch (m_type)
		{
			case 1:
				return m_boolean ? 1.0 : 0.0;
			case 7:
				// The first character's code, so "Apple" gives 65.0.
				return (m_string == null || m_string.length() == 0) ? 0.0 : (double)m_string.charAt(0);
			case 8:
				if (m_date == null)
				{
					return 0.0;
				}
				// The year is taken in the default time zone.
				Calendar c = Calendar.getInstance();
				c.setTime(m_date);
				return c.get(Calendar.YEAR);
			default:
				return m_double;
		}
	}

	/**
	 * Compares with another attribute: null values first, then numbers and booleans by value,
	 * dates by time and strings by text.
	 * @return negative, zero or positive as this is less than, equal to or greater than other
	 */
	public int compare(Attribute other)
	{
		if (m_null || other.m_null)
		{
			// Nulls sort first. A null against a non-null gives 0 - 1 = -1, and two nulls give 0
			// whatever their types.
			return (m_null ? 0 : 1) - (other.m_null ? 0 : 1);
		}
		if (m_type == 7 || other.m_type == 7)
		{
			if (m_type == 7 && other.m_type == 7)
			{
				// Case-sensitive, by UTF-16 code units.
				return m_string.compareTo(other.m_string);
			}
			// Text meeting a number is compared numerically when the text parses, so "10" is
			// greater than 9. Otherwise "abc" is compared as text with "9".
			if (isNumeric() || other.isNumeric())
			{
				try
				{
					return Double.compare(getDouble(), other.getDouble());
				}
				catch (NumberFormatException e)
				{
					// not both numbers: compared as text below
				}
			}
			return getString().compareTo(other.getString());
		}
		if (m_type == 8 && other.m_type == 8)
		{
			return m_date.compareTo(other.m_date);
		}
		// Booleans, numbers and dates meet here; dates count as milliseconds.
		return Double.compare(getDouble(), other.getDouble());
	}

	public int compareTo(Object o)
	{
		return compare((Attribute)o);
	}

	/** Equal when both are null, or when neither is and compare gives 0. */
	public boolean equals(Object o)
	{
		if (!(o instanceof Attribute))
		{
			return false;
		}
		Attribute other = (Attribute)o;
		// Two nulls are equal even when their types differ, matching compare.
		if (m_null || other.m_null)
		{
			return m_null && other.m_null;
		}
		return compare(other) == 0;
	}

	public int hashCode()
	{
		if (m_null)
		{
			// All nulls hash alike, as equals treats them as equal.
			return 0;
		}
		switch (m_type)
		{
			case 7:
				try
				{
					// Numeric text hashes like its number, so "10" and integer 10, which compare
					// equal, share a hash.
					long numBits = Double.doubleToLongBits(parse());
					return (int)(numBits ^ (numBits >>> 32));
				}
				catch (NumberFormatException e)
				{
					// not a number: hashed as text
					return m_string.hashCode();
				}
			case 8:
				return m_date.hashCode();
			default:
				// Hashed via getDouble, so integer 1, double 1.0 and true hash alike, consistent
				// with compare.
				long bits = Double.doubleToLongBits(getDouble());
				return (int)(bits ^ (bits >>> 32));
		}
	}

	/** @return getString() */
	public String toString()
	{
		return getString();
	}
}
