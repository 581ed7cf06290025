package com.zalberio.util;

/**
 * A sort key of a double value; equal values are told apart by their order number,
 * so that both are kept in a sorted map.
 */
public class PrioritizeDouble implements Comparable
{
	private final int m_order;
	private final double m_value;

	/**
	 * @param order the order number that breaks ties
	 * @param value the value to sort by
	 */
	public PrioritizeDouble(int order, double value)
	{
		m_order = order;
		m_value = value;
	}

	public int compareTo(Object o)
	{
		PrioritizeDouble other = (PrioritizeDouble)o;
		// Double.compare orders -0.0 before 0.0 and NaN after all other values.
		int c = Double.compare(m_value, other.m_value);
		if (c != 0)
			return c;
		// The same value with the same order number compares equal, so a sorted map keeps only one
		// of them.
		return (m_order < other.m_order) ? -1 : ((m_order == other.m_order) ? 0 : 1);
	}

	public boolean equals(Object o)
	{
		return (o instanceof PrioritizeDouble) && compareTo(o) == 0;
	}

	public int hashCode()
	{
		long bits = Double.doubleToLongBits(m_value);
		// The hash is built from the same bits compareTo uses, so keys that compare equal hash
		// alike.
		return (int)(bits ^ (bits >>> 32)) * 31 + m_order;
	}
}
