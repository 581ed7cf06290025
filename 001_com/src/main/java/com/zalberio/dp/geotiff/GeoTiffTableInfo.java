/*
 * Carries a GeoTIFF raster's table description by passing its constructor arguments straight to
 * RasterTableInfo.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

public class GeoTiffTableInfo extends RasterTableInfo {

    public GeoTiffTableInfo(String name,
            String fileName,
            String originalName,
            boolean writeable,
            DoubleRect bounds,
            CoordSys coordSys,
            RasterRendition rendition,
            double[] mapPoints,
            double[] rasterPoints,
            int nPoints,
            java.awt.Dimension dimension)
            throws Exception {
        // The arguments are reordered: originalName goes first as the table's name, while name and
        // fileName go last.
        super(originalName, bounds, coordSys, writeable, dimension, rendition, mapPoints, rasterPoints,
                nPoints, name, fileName);
    }
}
