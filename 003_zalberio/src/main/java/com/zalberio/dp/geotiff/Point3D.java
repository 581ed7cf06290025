package com.zalberio.dp.geotiff;

import java.io.Serializable;

/**
 * A point of three coordinates, used for the raster and model positions of a GeoTIFF tie point.
 */
public class Point3D implements Serializable {
    /**
     * Public fields, read and written directly; the class holds no other state.
     */
    public double m_x;
    public double m_y;
    public double m_z;

    public Point3D(double x, double y, double z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public String toString() {
        return "(" + m_x + ", " + m_y + ", " + m_z + ")";
    }
}
