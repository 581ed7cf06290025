package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamList;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A concrete implementation of <code>ColumnStatistics</code> holding its values.
 */
public class ColumnStatisticsImpl implements ColumnStatistics, Serializable
{
	protected Attribute min;
	protected Attribute max;
	protected int count;
	protected double mean;
	protected double standardDeviation;
	protected Histogram histogram;

	/**
	 * Construct an empty ColumnStatisticsImpl, for subclasses that compute the values.
	 */
	protected ColumnStatisticsImpl()
	{
	}

	/**
	 * Construct a ColumnStatisticsImpl with the given values.
	 */
	public ColumnStatisticsImpl(Attribute min, Attribute max, int count, double mean, double standardDeviation,
			Histogram histogram)
	{
		this.min = min;
		this.max = max;
		this.count = count;
		this.mean = mean;
		this.standardDeviation = standardDeviation;
		this.histogram = histogram;
	}

	/**
	 * Computes the statistics of a column by reading all its values through the provider.
	 * When cacheDir is a writable directory, the statistics are kept in (and read back from)
	 * a cache file there.
	 */
	public ColumnStatisticsImpl(DataProvider provider, String cacheDir, TableDescHelper table, String column,
			QueryParams params) throws Exception
	{
		// The cache is used only for an existing directory that can be written; otherwise every
		// value is read through the provider on each construction.
		if (cacheDir != null && new File(cacheDir).isDirectory() && new File(cacheDir).canWrite())
		{
			set(new CachedColumnStatistics(provider, cacheDir, table, column, params));
		}
		else
		{
			set(new BruteForceColumnStatistics(provider, table, column, params));
		}
	}

	/**
	 * Copies the values of other.
	 */
	protected void set(ColumnStatistics other)
	{
		// The references are shared with other, not copied: min, max and histogram are the same
		// objects.
		min = other.getMin();
		max = other.getMax();
		count = other.getCount();
		mean = other.getMean();
		standardDeviation = other.getStandardDeviation();
		histogram = other.getHistogram();
	}

	/**
	 * Sets the values from the parameter list written by <code>getParamList</code>.
	 */
	protected void init(ParamList p) throws Exception
	{
		// The keys must stay the same as those getParamList writes.
		min = readAttribute(p.getParamList("min"));
		max = readAttribute(p.getParamList("max"));
		count = p.getInt("count");
		mean = p.getDouble("mean");
		standardDeviation = p.getDouble("standarddeviation");
		histogram = new Histogram(p.getParamList("histogram"));
	}

	/**
	 * The statistics as "min", "max", "count", "mean", "standarddeviation" and "histogram".
	 */
	public ParamList getParamList()
	{
		ParamList p = new ParamList();
		p.put("min", writeAttribute(min));
		p.put("max", writeAttribute(max));
		p.put("count", count);
		p.put("mean", mean);
		p.put("standarddeviation", standardDeviation);
		// A null histogram, min or max makes this throw NullPointerException, so only complete
		// statistics can be written.
		p.put("histogram", histogram.getParamList());
		return p;
	}

	/** An attribute as its "type" and its "value" text (dates as their time in milliseconds). */
	private static ParamList writeAttribute(Attribute a)
	{
		ParamList p = new ParamList();
		p.put("type", a.getType());
		// The null flag lets readAttribute rebuild a null value without parsing the value text.
		p.put("null", a.isNull());
		// Dates go out as millisecond text and come back through Long.parseLong; every other type
		// uses its string form.
		p.put("value", a.getType() == 8 ? String.valueOf(a.getDate().getTime()) : a.getString());
		return p;
	}

	private static Attribute readAttribute(ParamList p) throws Exception
	{
		int type = p.getInt("type");
		String value = p.getString("value");
		Attribute a = new Attribute();
		// A list without a null entry is read as a value that is set.
		if (p.getBoolean("null", false))
		{
			// A null keeps its type for strings and dates only; all other types come back through
			// the Double setter.
			switch (type)
			{
				case 7:
					a.set((String)null);
					break;
				case 8:
					a.set((Date)null);
					break;
				default:
					a.set((Double)null);
			}
			return a;
		}
		switch (type)
		{
			case 1:
				// Boolean.valueOf is true only for "true" in any letter case; any other text, "1"
				// too, gives false.
				a.set(Boolean.valueOf(value).booleanValue());
				break;
			case 4:
				// Text that is no whole number throws NumberFormatException.
				a.set(Integer.parseInt(value));
				break;
			case 7:
				a.set(value);
				break;
			case 8:
				a.set(new Date(Long.parseLong(value)));
				break;
			default:
				a.set(Double.parseDouble(value));
		}
		return a;
	}

	public int getCount()
	{
		return count;
	}

	public Attribute getMin()
	{
		return min;
	}

	public Attribute getMax()
	{
		return max;
	}

	public double getMean()
	{
		return mean;
	}

	public double getStandardDeviation()
	{
		return standardDeviation;
	}

	public Histogram getHistogram()
	{
		return histogram;
	}
}
