package com.zalberio.dp.geotiff;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Describes a GeoTIFF table: the URL of the .tif file serves as both table name and raster URL,
 * since the file carries its own registration and coordinate system.
 */
public class GeoTIFFTableDescHelper extends RasterTableDescHelper {

    public GeoTIFFTableDescHelper(String rasterUrl) {
        // Tables from two different files never share a name, since the name is the URL.
        super(rasterUrl, rasterUrl, null, null);
    }
}
