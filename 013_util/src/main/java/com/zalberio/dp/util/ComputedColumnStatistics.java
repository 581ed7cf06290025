package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.List;

/**
 * Column statistics computed by a data source, with the values they were computed from.
 */
public class ComputedColumnStatistics extends ColumnStatisticsImpl
{
	private final List m_values;

	/**
	 * @param values the Attribute values of the column
	 */
	public ComputedColumnStatistics(Attribute min, Attribute max, int count, double mean, double standardDeviation,
			Histogram histogram, List values)
	{
		super(min, max, count, mean, standardDeviation, histogram);
		// The list is kept as given, not copied, so later changes by the caller show through
		// getValues.
		m_values = values;
	}

	/** @return the Attribute values of the column */
	public List getValues()
	{
		return m_values;
	}
}
