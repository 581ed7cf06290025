package com.zalberio.dp.geotiff;

/**
 * A point of three coordinates, used for the raster and model positions of a GeoTIFF tie point;
 * the name the registration of GeoTiffReader uses for a {@link Point3D}.
 */
public class CoordinatePoint extends Point3D {

    /**
     * Adds no state or behaviour to Point3D.
     */
    public CoordinatePoint(double x, double y, double z) {
        super(x, y, z);
    }
}
