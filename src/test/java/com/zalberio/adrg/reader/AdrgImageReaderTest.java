package com.zalberio.adrg.reader;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import org.junit.Test;

/**
 * An ADRG file (ISO 8211 .GEN with its .IMG, written by GDAL from an 8x6 RGB image with
 * red = 30 * column, green = 40 * row, blue = 100, over 10E..14E, 47N..50N) read the way the
 * ADRG data provider reads it.
 */
public class AdrgImageReaderTest {

    private static String gen() throws Exception {
        return new File(AdrgImageReaderTest.class.getResource("ABCDEF01.GEN").toURI()).getPath();
    }

    @Test
    public void opensReportsSizeCornersAndPixelsOfARegion() throws Exception {
        AdrgImageReader reader = new AdrgImageReader(gen());
        try {
            // GDAL pads the image to whole 128 x 128 tiles
            assertEquals(new Dimension(128, 128), reader.getDimension());
            assertEquals(new Dimension(1, 1), reader.getTilesDimension());
            assertEquals(10.0, reader.getNWLon(), 1e-9);
            assertEquals(50.0, reader.getNWLat(), 1e-9);
            assertEquals(14.0, reader.getSELon(), 1e-9);
            assertEquals(47.0, reader.getSELat(), 1e-9);

            Raster tile = reader.readTileRaster(0, 0, 0);
            for (int y = 2; y < 5; y++) {
                for (int x = 3; x < 7; x++) {
                    assertEquals(30 * x, tile.getSample(x, y, 0));
                    assertEquals(40 * y, tile.getSample(x, y, 1));
                    assertEquals(100, tile.getSample(x, y, 2));
                }
            }
            // outside the source image the padding is black
            assertEquals(0, tile.getSample(9, 2, 2));
        } finally {
            reader.dispose();
        }
    }

    @Test
    public void readReturnsTheWholeImageOfAMultiTileFile() throws Exception {
        // written by GDAL from a 260x130 RGB image with red = column, green = row, blue = 100,
        // padded to 3 x 2 tiles
        AdrgImageReader reader = new AdrgImageReader(new File(AdrgImageReaderTest.class.getResource("ABCDEG01.GEN").toURI()).getPath());
        try {
            BufferedImage image = reader.read(0);
            assertEquals(384, image.getWidth());
            assertEquals(256, image.getHeight());
            assertEquals(0xFF000000 | 200 << 16 | 120 << 8 | 100, image.getRGB(200, 120));
            assertEquals(0xFF000000 | 5 << 16 | 7 << 8 | 100, image.getRGB(5, 7));
        } finally {
            reader.dispose();
        }
    }
}
