package com.zalberio.dp;

/**
 * A geometry made of point lists (lines and regions).
 */
public interface VectorGeometry extends Geometry
{
	/** @return the number of point lists */
	public int getPointListCount() throws Exception;

	/**
	 * Returns the next point list of the sequence, or null at its end; rewind restarts it.
	 */
	public PointList getNextPointList() throws Exception;
}
