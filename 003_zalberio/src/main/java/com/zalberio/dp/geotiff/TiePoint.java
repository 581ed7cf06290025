package com.zalberio.dp.geotiff;

import java.io.Serializable;

/**
 * <P>The Tiepoint class is used to relate coordinates of the raster (image)
 * with coordinates in the Model Space, typically latitude/longitude.</P>
 */
public class TiePoint implements Serializable {
	/**
	 * Both are null until assigned.
	 */
	public Point3D m_raster;
	public Point3D m_model;
}
