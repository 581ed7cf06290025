package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.dp.VectorGeometry;

/**
 * A vector geometry whose point lists also have z values; read as a VectorGeometry it gives the
 * x and y values only.
 */
public interface VectorGeometry3D extends VectorGeometry
{
  /**
   * @return the next point list with its z values, or null after the last one
   */
  public PointList3D getNextPointList3D();
}
