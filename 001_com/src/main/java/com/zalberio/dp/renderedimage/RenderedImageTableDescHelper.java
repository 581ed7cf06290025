package com.zalberio.dp.renderedimage;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.awt.image.RenderedImage;

/**
 * This class is a TableDescHelper for the RenderedImageDataProvider class.
 *
 * @see RenderedImageDataProvider
 */
public class RenderedImageTableDescHelper extends RasterTableDescHelper {
    private RenderedImage image;

    /**
    * Creates a helper for the given image and its registration points.
    *
    * @param tableName The table name
    * @param cs The coordinate system
    * @param image The RenderedImage for this helper
    * @param mapPoints The map points for this image
    * @param rasterPoints The raster points for this image
    */
    public RenderedImageTableDescHelper(String tableName,
            CoordSys cs,
            RenderedImage image,
            DoublePoint[] mapPoints,
            DoublePoint[] rasterPoints) throws Exception {
        super(tableName, null, null, null);

        // A null mapPoints or rasterPoints array throws NullPointerException here. The lengths
        // must match before the minimum of three pairs is checked.
        int pointCount = mapPoints.length;
        if (pointCount != rasterPoints.length) {
            throw new IllegalArgumentException("Length of mapPoints must equal the length of imagePoints.");
        }
        if (pointCount < 3) {
            throw new IllegalArgumentException("Length of mapPoints must be at least 3.");
        }
        if (rasterPoints.length < 3) {
            throw new IllegalArgumentException("Length of imagePoints must be at least 3.");
        }

        // Points are packed as interleaved x,y pairs: tPointsX holds the map points and tPointsY
        // the raster points. With 3 points each array has 6 entries, and point 1 sits at indices 2
        // and 3.
        double[] tPointsX = new double[(pointCount * 2)];
        double[] tPointsY = new double[(pointCount * 2)];

        for (int i = 0; i < pointCount; i++) {
            tPointsX[(i * 2)] = mapPoints[i].x;
            tPointsX[((i * 2) + 1)] = mapPoints[i].y;
            tPointsY[(i * 2)] = rasterPoints[i].x;
            tPointsY[((i * 2) + 1)] = rasterPoints[i].y;
        }

        // The table name is passed for both name arguments. pointCount is the number of pairs, not
        // the array length.
        initialize(tableName, tableName, cs, null, tPointsX, tPointsY, pointCount, false);

        // The image is not checked for null. getImage returns whatever was passed in.
        this.image = image;
    }

    /**
    * Get the RenderedImage that created the RenderedImageTableDescHelper. 
    *
    * @return The RenderedImage that created the RenderedImageTableDescHelper.
    */
    public RenderedImage getImage() {
        return image;
    }
}
