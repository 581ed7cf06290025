package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;

/**
 * An implementation of ColumnStatistics that is not dependent on a third party software.
 * This column statistics implementation brute forces their computation.
 *
 */
public class BruteForceColumnStatistics extends ColumnStatisticsImpl
{
	/**
	 * Construct a ColumnStatistics object caclulating various statistics
	 * based on a column of data retrieved from the <code>DataProvider</code>.
	 *
	 * @param provider  The <code>DataProvider</code> to query.
	 * @param desc      The table description object specifying the desired table.
	 * @param column    The name of the desired column in the specified table.
	 */
	public BruteForceColumnStatistics(DataProvider provider, TableDescHelper desc, String column, QueryParams queryParams) throws Exception
	{
		this(provider.queryAll(desc, new String[] { column }, provider.getTableInfo(desc).getCoordSys(), queryParams),
				column, true);
	}

	/**
	 * Construct a ColumnStatistics object from a column of a feature set; the caller disposes
	 * of the set.
	 *
	 * @param fs        The feature set to read.
	 * @param column    The name of the desired column in the feature set.
	 */
	public BruteForceColumnStatistics(FeatureSet fs, String column) throws Exception
	{
		this(fs, column, false);
	}

	private BruteForceColumnStatistics(FeatureSet fs, String column, boolean dispose) throws Exception
	{
		// A null result is treated as an empty table; the check runs before the column index is
		// looked up.
		if (fs == null)
		{
			throw new Exception("Can't get column statistics on an empty table.");
		}
		int idx = fs.getTableInfo().getColumnIndex(column);
		// Wrapped when needed because the histogram pass below rewinds and reads every feature a
		// second time.
		if (!fs.isRewindable())
		{
			fs = new RewindableFeatureSet(fs);
		}
		Feature f = fs.getNextFeature();
		if (f == null)
		{
			throw new Exception("Can't get column statistics on an empty table.");
		}
		Attribute attr = f.getAttribute(idx);
		// Min and max start as copies of the first value so set() below updates them without
		// changing the feature's own attribute.
		min = new Attribute(attr);
		max = new Attribute(attr);
		double sum = 0.0;
		double sum2 = 0.0;
		while (f != null)
		{
			attr = f.getAttribute(idx);

			if (attr.compare(min) < 0)
			{
				min.set(attr);
			}
			if (attr.compare(max) > 0)
			{
				max.set(attr);
			}

			f = fs.getNextFeature();
			// The next feature is fetched before the numeric sums, so attr still holds the value
			// just compared.
			++count;

			if (attr.isNumeric())
			{
				double dbl = attr.getDouble();
				sum += dbl;
				sum2 += dbl * dbl;
			}
		}

		// Only the last value read is tested, so a column whose final value is numeric is treated
		// as numeric throughout.
		if (attr.isNumeric())
		{
			mean = sum / count;
			// Sample standard deviation from running sums, dividing by count - 1. Values 2, 4, 6
			// give sum 12, sum2 56, (56 - 48) / 2 = 4, so the result is 2.
			standardDeviation = Math.sqrt((sum2 - sum * sum / count) / (count - 1));
		}

		// The histogram needs the final min and max, so it is filled only in a second pass.
		histogram = new Histogram(min, max);

		fs.rewind();
		f = fs.getNextFeature();

		while (f != null)
		{
			histogram.addValue(f.getAttribute(idx));
			f = fs.getNextFeature();
		}
		if (dispose)
		{
			fs.dispose();
		}

	}
}
