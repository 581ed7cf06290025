package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;
import com.zalberio.util.RoundOff;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The breaks of a ranged theme come from the column's statistics and histogram. */
public class BucketerTest
{
	@Test
	public void equalCountBreaksSplitTheValuesInEqualParts() throws Exception
	{
		// 1..100, with 1..40 twice: 140 values, as a database provider computes them
		Histogram h = new Histogram(new Attribute(1), new Attribute(100));
		List values = new ArrayList();
		double sum = 0;
		for (int v = 1; v <= 100; v++)
		{
			// Values 1..40 are added twice and the rest once: 80 + 60 = 140 values.
			for (int k = 0; k < (v <= 40 ? 2 : 1); k++)
			{
				Attribute a = new Attribute(v);
				h.addValue(a);
				values.add(a);
				// The sum ends at 5050 + 820 = 5870, a mean of about 41.93.
				sum += v;
			}
		}
		ComputedColumnStatistics stats = new ComputedColumnStatistics(new Attribute(1), new Attribute(100),
				values.size(), sum / values.size(), 0.0, h, values);

		// Two equal-count buckets are asked for, with breaks rounded to whole numbers.
		Vector breaks = Bucketer.computeDistribution(2, stats, Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT, new RoundOff(new Attribute(1)));

		// 70 values are at or below 35 (1..35 twice)
		assertEquals(2, breaks.size());
		assertEquals(35, ((Attribute)breaks.elementAt(0)).getInt());
		// The last break is the column's maximum.
		assertEquals(100, ((Attribute)breaks.elementAt(1)).getInt());
	}
}
