package com.zalberio.dp;

/**
 * Statistics of the values of one column of a table.
 */
public interface ColumnStatistics
{
	/** @return the number of values */
	public int getCount();

	public Attribute getMin();

	public Attribute getMax();

	/** @return the mean of numeric values */
	public double getMean();

	/** @return the sample standard deviation of numeric values */
	public double getStandardDeviation();

	public Histogram getHistogram();
}
