package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.util.AttributeFactory;
import com.zalberio.util.RoundOff;

import java.util.Vector;

/**
 * Contains methods to calculate bucket distributions.
 *
 * <br>This is a Data Provider Bucketer implementation.
 *
 */
public final class Bucketer
{
	/**
	 * Compute all equal ranges, regardless of number of values in each range.
	 */
	public static final int DISTRIBUTION_TYPE_EQUAL_RANGES = 0;
	/**
	 * Ensure each range contains equal number of values.
	 */
	public static final int DISTRIBUTION_TYPE_EQUAL_COUNT = 1;
	/**
	 * Computs ranges based on logic behind a Gaussian distribution.
	 * This is only valid for numeric column data.
	 */
	public static final int DISTRIBUTION_TYPE_STANDARD_DEVIATION = 2;

	private static final String ILLEGAL_ARG_NUM_RANGES = "The number of ranges (numRanges) must be at least 2.";
	private static final String ILLEGAL_ARG_COL_STATS = "The ColumnStatistics object (colStats) is not set.";
	private static final String INVALID_DISTRIBUTION_TYPE_FOR_COLUMN =
		"The given distribution type is only valid for numeric column data.";
	private static final String INVALID_NUMBER_OF_RANGES_1 =
		"The granularity of the histogram for this column will not support more than ";
	private static final String INVALID_NUMBER_OF_RANGES_2 = " range(s).";

	/**
	 * Constructor.
	 */
	protected Bucketer()
	{
	}

	/**
	 * Compute the distribution range values.
	 *
	 * <br>Return value is a Vector of Attributes, representing the upper-most
	 * values in each range of data.
	 *
	 * <br>Assumption: range specifies a value <= rangeValue.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @param distributionType DISTRIBUTION_TYPE_ARGS value to specifiy form of distribution.
	 * @param rnd Accuracy of ranges.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 * @throws IllegalArgumentException <i>rangeLimit</i> specified to be less than 2.
	 * @throws IllegalArgumentException <i>colStats</i> not set.
	 * @throws IllegalArgumentException <i>distributionType</i> specified to be greater than 1,
	 * and the data is non-numeric.
	 */
	public static Vector computeDistribution(int numRanges, ColumnStatistics colStats, int distributionType, RoundOff rnd)
		throws Exception
	{
		if (numRanges < 2)
		{
			//The number of ranges (numRanges) must be at least 2.
			throw new IllegalArgumentException(ILLEGAL_ARG_NUM_RANGES);
		}
		if (colStats == null)
		{
			//ColumnStatistics object (colStats) is not set.
			throw new IllegalArgumentException(ILLEGAL_ARG_COL_STATS);
		}
		//distribution type greater than 1 only valid for numeric data
		if (distributionType > 1 && !colStats.getMin().isNumeric())
		{
			throw new IllegalArgumentException(INVALID_DISTRIBUTION_TYPE_FOR_COLUMN);
		}

		// With no rounding given, the precision comes from the span of the data: max minus min.
		if (rnd == null)
		{
			//Defaulting roundoff based on difference between min and max.
			rnd = RoundOff.compute(colStats.getMax().getScalar() - colStats.getMin().getScalar());
		}

		switch (distributionType)
		{
			case DISTRIBUTION_TYPE_EQUAL_RANGES :
				return computeEqualRangesDistribution(numRanges, colStats, rnd);

			case DISTRIBUTION_TYPE_EQUAL_COUNT :
				return computeEqualCountDistribution(numRanges, colStats, rnd);

			case DISTRIBUTION_TYPE_STANDARD_DEVIATION :
				return computeStandardDeviationDistribution(numRanges, colStats, rnd);

			// Any unknown distribution type falls back to equal count.
			default :
				return computeEqualCountDistribution(numRanges, colStats, rnd);
		}
	}

	/**
	 * Compute the distribution range values.
	 *
	 * <br>Return value is a Vector of Attributes, representing the upper-most
	 * values in each range of data.
	 *
	 * <br>Assumption: range specifies a value <= rangeValue.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @param distributionType DISTRIBUTION_TYPE_ARGS value to specifiy form of distribution.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 * @throws IllegalArgumentException <i>rangeLimit</i> specified to be less than 2.
	 * @throws IllegalArgumentException <i>colStats</i> not set.
	 * @throws IllegalArgumentException <i>distributionType</i> specified to be greater than 1,
	 * and the data is non-numeric.
	 */
	public static Vector computeDistribution(int numRanges, ColumnStatistics colStats, int distributionType) throws Exception
	{
		return computeDistribution(numRanges, colStats, distributionType, null);
	}

	/**
	 * Compute the distribution range values equally within count.
	 *
	 * <br>Return value is a Vector of Attributes, representing the upper-most
	 * values in each range of data.
	 *
	 * <br>Assumption: range specifies a value <= rangeValue.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 * @throws IllegalArgumentException <i>rangeLimit</i> specified to be less than 2.
	 * @throws IllegalArgumentException <i>colStats</i> not set.
	 * @throws IllegalArgumentException <i>distributionType</i> specified to be greater than 1,
	 * and the data is non-numeric.
	 */
	public static Vector computeDistribution(int numRanges, ColumnStatistics colStats) throws Exception
	{
		return computeDistribution(numRanges, colStats, DISTRIBUTION_TYPE_EQUAL_COUNT);
	}

	/**
	 * Compute all equal ranges, regardless of number of values in each range.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @param rnd Accuracy of ranges.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 */
	private static Vector computeEqualRangesDistribution(int numRanges, ColumnStatistics colStats, RoundOff rnd) throws Exception
	{
		Attribute minRnd = rnd.roundDown(colStats.getMin());
		Attribute maxRnd = rnd.roundUp(colStats.getMax());

		//default bucket step
		double step = (maxRnd.getScalar() - minRnd.getScalar()) / numRanges;
		Vector ret = new Vector();

		//first
		double curRange = minRnd.getScalar() + step;
		ret.addElement(rnd.roundUp(AttributeFactory.getAttribute(curRange, minRnd.getType())));
		int minType = minRnd.getType();

		//mid 1 -> n-1
		for (int i = 1; i < numRanges; i++)
		{
			// The last limit is always the rounded max itself, so accumulated step error cannot
			// leave it short of the top value.
			if (i == numRanges - 1)
			{
				//last
				ret.addElement(maxRnd);
			}
			else
			{
				//mid
				curRange += step;
				ret.addElement(rnd.roundUp(AttributeFactory.getAttribute(curRange, minType)));
			}

		}
		return ret;
	}
	/**
	 * Ensure each range contains equal number of values.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 * @throws IllegalArgumentException <i>numRanges</i> greater than the number of histogram bars.
	 */
	private static Vector computeEqualCountDistribution(int numRanges, ColumnStatistics colStats, RoundOff rnd) throws Exception
	{
		Histogram hgram = colStats.getHistogram();
		int max = hgram.getNumBars();

		// maximum number of ranges
		if (numRanges > max)
		{
			throw new IllegalArgumentException(INVALID_NUMBER_OF_RANGES_1 + max + INVALID_NUMBER_OF_RANGES_2);
		}

		Attribute minRnd = rnd.roundDown(colStats.getMin());
		Attribute maxRnd = rnd.roundUp(colStats.getMax());

		//default bucket step
		int count = colStats.getCount();
		// The first remainder ranges take one extra value. A count of 10 over 3 ranges gives
		// targets 4, 7, 10.
		int remainder = count % numRanges;
		int layerSize = count / numRanges;
		int layerMax = 0;

		Vector ret = new Vector();
		// number of values overall (range up until)
		int runningCount = 0;
		// current index in histogram
		int currentBar = 0;
		// maximum index in histogram
		int maxBar = max;

		// cutoff
		double cutoff = 0;
		int minType = minRnd.getType();

		//mid 1 -> n-1
		for (int i = 0; i < numRanges; i++)
		{
			//populate the correct number of features in this Layer
			if (i < remainder)
				layerMax += layerSize + 1;
			else
				layerMax += layerSize;

			if (i == numRanges - 1)
			{
				//last
				ret.addElement(maxRnd);
			}
			else
			{
				// Bars are taken whole until the running count reaches this range's target, so a
				// range may hold more than its share. Once the bars run out, the last cutoff is
				// repeated.
				while (runningCount < layerMax && currentBar < maxBar)
				{
					runningCount += hgram.getCount(currentBar);
					cutoff = hgram.getCutOff(currentBar);
					currentBar++;
				}
				ret.addElement(rnd.roundUp(AttributeFactory.getAttribute(cutoff, minType)));
			}

		}
		return ret;
	}

	/**
	 * Based on a normal bell curve distribution.
	 *
	 * @param numRanges Number of ranges to compute.
	 * @param colStats ColumnStatistics for respective column.
	 * @return Vector the size of parameter <i>numRanges</i>, containing Attributes of
	 * rangelimits.
	 */
	private static Vector computeStandardDeviationDistribution(int numRanges, ColumnStatistics colStats, RoundOff rnd)
		throws Exception
	{
		Attribute maxRnd = rnd.roundUp(colStats.getMax());
		Attribute minRnd = rnd.roundDown(colStats.getMin());
		double mean = colStats.getMean();
		double sd = colStats.getStandardDeviation();

		// Limits sit at whole standard deviations centred on the mean. With 5 ranges sdAmount is
		// 2, giving mean-2sd, mean-sd, mean, mean+sd, then max.
		int sdAmount = ((numRanges - 1) / 2);
		Vector ret = new Vector();

		Attribute rangeVal;
		int sdToFactor;

		for (int i = 0; i < numRanges; i++)
		{
			//last
			if (i == numRanges - 1)
			{
				ret.addElement(maxRnd);
			}

			else
			{
				sdToFactor = sdAmount - i;
				rangeVal = rnd.roundUp(new Attribute(mean - (sdToFactor) * sd));

				// Limits are clamped to the rounded min and max so none falls outside the data.
				if (rangeVal.compare(maxRnd) > 0)
					rangeVal = maxRnd;
				else if (rangeVal.compare(minRnd) < 0)
					rangeVal = minRnd;

				ret.addElement(rangeVal);
			}

		}

		return ret;
	}
}
