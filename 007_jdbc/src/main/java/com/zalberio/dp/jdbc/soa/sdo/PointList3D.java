package com.zalberio.dp.jdbc.soa.sdo;

/**
 * A list of points read as x, y, z triplets.
 */
public interface PointList3D
{
  /**
   * @return the number of points in the list
   */
  public int getPointCount() throws Exception;

  /**
   * Copies the next points into an array, three values (x, y, z) per point.
   * @param points the destination
   * @param offset where the first x goes in the destination
   * @param pointCount the number of points to copy
   */
  public void getNextPoints(double[] points, int offset, int pointCount) throws Exception;
}
