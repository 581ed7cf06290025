package com.zalberio.util;

/**
 * A closed ring of points, the outline of a polygon or of one of its holes.
 */
public interface Ring
{
	/**
	 * This is the number of x,y pairs; getPoints fills twice as many doubles.
	 */
	public int getPointCount();

	/**
	 * Copies the points, as x,y pairs, into the array.
	 */
	public void getPoints(double[] pts);
}
