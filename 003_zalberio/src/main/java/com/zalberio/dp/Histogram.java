package com.zalberio.dp;

import com.zalberio.util.ParamList;

import java.io.Serializable;

/**
 * Counts the values of a column in bars of equal width between its minimum and maximum,
 * on the scale of Attribute.getScalar.
 */
public class Histogram implements Serializable
{
	/** The number of bars of a histogram. */
	private static final int NUM_BARS = 100;

	/**
	 * The lower bound of the first bar and the width shared by all bars; the upper bound is not
	 * stored but is recomputed as min + width * number of bars.
	 */
	private final double m_min;
	private final double m_barWidth;
	private final int[] m_counts;

	/**
	 * An empty histogram of the values from min to max.
	 */
	public Histogram(Attribute min, Attribute max)
	{
		// Values are placed by their getScalar value, so min and max set the range on that same
		// scale.
		this(min.getScalar(), max.getScalar(), new int[NUM_BARS]);
	}

	private Histogram(double min, double max, int[] counts)
	{
		m_min = min;
		m_counts = counts;
		// When max is not above min, the width is 0 or negative and addValue puts every value into
		// bar 0.
		m_barWidth = (max - min) / counts.length;
	}

	/**
	 * A histogram as written by getParamList.
	 */
	public Histogram(ParamList pl) throws Exception
	{
		// The bar count comes from the number of counts written, so a histogram read back keeps
		// its bar count even if it differs from NUM_BARS.
		this(pl.getDouble("min"), pl.getDouble("max"), parseCounts(pl.getString("counts")));
	}

	private static int[] parseCounts(String s)
	{
		// An empty or non-numeric part makes Integer.parseInt throw NumberFormatException, so an
		// empty counts string fails.
		String[] parts = s.split(",");
		int[] counts = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			counts[i] = Integer.parseInt(parts[i].trim());
		}
		return counts;
	}

	/**
	 * The histogram as "min", "max" and "counts" (the bar counts separated by commas).
	 */
	public ParamList getParamList()
	{
		ParamList pl = new ParamList();
		pl.put("min", m_min);
		// Recomputed from the width, so it can differ from the original max by rounding. With min
		// 0 and width 0.5 over 100 bars, it is 0 + 0.5 * 100 = 50.
		pl.put("max", m_min + m_barWidth * m_counts.length);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_counts.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(m_counts[i]);
		}
		pl.put("counts", sb.toString());
		return pl;
	}

	/**
	 * Counts a value in its bar; a bar holds the values above its lower bound up to and with its
	 * upper bound (the first also its lower bound), so a bar's upper bound counted again lands in
	 * that bar. Null values are not counted; values outside min..max go to the first or last bar.
	 */
	public void addValue(Attribute value)
	{
		if (value == null || value.isNull())
		{
			return;
		}
		int bar;
		if (m_barWidth <= 0.0)
		{
			bar = 0;
		}
		else
		{
			// the tolerance keeps an upper bound computed by getCutOff in its own bar
			bar = (int)Math.ceil((value.getScalar() - m_min) / m_barWidth - 1e-9) - 1;
		}
		// Clamping puts values below min into bar 0 and values above max into the last bar, so
		// they are still counted.
		if (bar < 0)
		{
			bar = 0;
		}
		if (bar >= m_counts.length)
		{
			bar = m_counts.length - 1;
		}
		m_counts[bar]++;
	}

	public int getNumBars()
	{
		return m_counts.length;
	}

	/** @return the number of values in the bar */
	public int getCount(int bar)
	{
		// A bar outside 0..getNumBars() - 1 throws ArrayIndexOutOfBoundsException.
		return m_counts[bar];
	}

	/** @return the upper bound of the bar */
	public double getCutOff(int bar)
	{
		// With min 0, width 1 and bar 99, this gives 100, the histogram's max.
		return m_min + m_barWidth * (bar + 1);
	}

	public double getBarWidth()
	{
		return m_barWidth;
	}
}
