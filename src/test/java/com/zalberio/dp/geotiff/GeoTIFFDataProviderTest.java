/*
 * Loads the bundled rgb.tif through a GeoTIFFDataProvider by its file URL. The table info must
 * report WGS84 long/lat and the image's extent. A 3x2 pixel region of the loaded image is then
 * compared sample by sample with the colour pattern. One URL string serves both the table helper
 * and loadImage.
 */
package com.zalberio.dp.geotiff;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.net.URL;

import org.junit.Test;

/**
 * The GeoTIFF of GeoTiffReaderTest through the GeoTIFF data provider, as the Add Layer wizard's
 * GeoTIFF page and the "geotiff" layer handler describe it.
 */
public class GeoTIFFDataProviderTest {

    @Test
    public void tableInfoHasTheFilesCoordinateSystemAndBoundsAndTheImageItsPixels() throws Exception {
        String url = new File(GeoTIFFDataProviderTest.class.getResource("rgb.tif").toURI()).toURI().toURL().toString();
        GeoTIFFDataProvider provider = new GeoTIFFDataProvider();
        GeoTIFFTableDescHelper table = new GeoTIFFTableDescHelper(url);

        TableInfo info = provider.getTableInfo(table);
        assertEquals(CoordSys.longLatWGS84, info.getCoordSys());
        DoubleRect bounds = info.getBounds();
        // 8 pixels of 0.5 degree from 10E end at 14E; 6 rows from 50N end at 47N.
        assertEquals(10.0, bounds.xmin, 1e-9);
        assertEquals(47.0, bounds.ymin, 1e-9);
        assertEquals(14.0, bounds.xmax, 1e-9);
        assertEquals(50.0, bounds.ymax, 1e-9);

        RenderedImage image = provider.loadImage(new URL(url));
        // The region covers columns 2..4 and rows 1..2, and getSample takes image coordinates, so
        // the loops start at 2 and 1.
        Raster region = image.getData(new Rectangle(2, 1, 3, 2));
        for (int y = 1; y < 3; y++) {
            for (int x = 2; x < 5; x++) {
                // Bands are red 30x, green 40y, blue 100; e.g. pixel (4, 2) holds 120, 80, 100.
                assertEquals(30 * x, region.getSample(x, y, 0));
                assertEquals(40 * y, region.getSample(x, y, 1));
                assertEquals(100, region.getSample(x, y, 2));
            }
        }
    }
}
