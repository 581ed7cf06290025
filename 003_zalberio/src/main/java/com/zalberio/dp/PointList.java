package com.zalberio.dp;


/**
 * A sequence of points, read in x,y pairs.
 */
public interface PointList
{
	/** @return the number of points in the list */
	public int getPointCount() throws Exception;

	/**
	 * Reads the next numPts points into pts (x,y pairs) starting at index ofs.
	 */
	public void getNextPoints(double[] pts, int ofs, int numPts) throws Exception;

	/** Restarts the sequence at the first point. */
	public void rewind() throws Exception;
}
