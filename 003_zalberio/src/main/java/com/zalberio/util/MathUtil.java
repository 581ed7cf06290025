package com.zalberio.util;

/**
 * Numeric helpers used by the projections, the unit classes and the table readers.
 */
public final class MathUtil
{
	private MathUtil()
	{
	}

	/**
	 * Limits a value to the range [min, max].
	 */
	public static double clip(double value, double min, double max)
	{
		// A NaN value fails both tests and comes back as NaN.
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	public static double degreesToRadians(double degrees)
	{
		return degrees * Math.PI / 180.0;
	}

	/**
	 * Rounds a value to the nearest multiple of <i>step</i>;
	 * for example round(3.14159, 0.01) is 3.14.
	 */
	public static double round(double value, double step)
	{
		// Halves round up: round(2.5, 1) is 3 and round(-2.5, 1) is -2. A step of 0 gives NaN.
		return Math.floor(value / step + 0.5) * step;
	}

	/**
	 * The straight-line distance between two points.
	 */
	public static double cartesianDistance(DoublePoint p1, DoublePoint p2)
	{
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
