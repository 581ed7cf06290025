package com.zalberio.dp.nitf;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import org.junit.Test;

/**
 * A NITF 2.1 file written by GDAL from an 8x6 RGB image (red = 30 * column, green = 40 * row,
 * blue = 100) over 10E..14E, 47N..50N, read the way the NITF data provider reads it.
 */
public class NitfImageReaderTest {

    @Test
    public void opensReportsSizeCornersAndPixelsOfARegion() throws Exception {
        File f = new File(NitfImageReaderTest.class.getResource("rgb.ntf").toURI());
        NitfImageReader reader = new NitfImageReader(f.getPath());
        try {
            assertEquals(8, reader.getWidth(0));
            assertEquals(6, reader.getHeight(0));

            // geographic corners of the pixel centres, first the north-west one
            NitfImageSubheader header = reader.getImageHeader(0);
            assertEquals("G", header.ICORDS);
            assertEquals("494500N0101500E", header.getIGEOLO(0));
            assertEquals("471500N0134500E", header.getIGEOLO(2));

            BufferedImage tile = reader.readTile(0, 0, 0);
            for (int y = 1; y < 4; y++) {
                for (int x = 2; x < 6; x++) {
                    assertEquals(0xFF000000 | (30 * x) << 16 | (40 * y) << 8 | 100, tile.getRGB(x, y));
                }
            }
        } finally {
            reader.dispose();
        }
    }

    /**
     * rgb.ntf rewritten by GDAL with bands 1, 2, 3, 1 and with bands 2, 1: the first three bands
     * are shown as RGB, and the first of two as gray.
     */
    @Test
    public void opensFourAndTwoBandImages() throws Exception {
        NitfImageReader reader = new NitfImageReader(new File(NitfImageReaderTest.class.getResource("four_bands.ntf").toURI()));
        try {
            assertEquals(0xFF000000 | 150 << 16 | 120 << 8 | 100, reader.readTile(0, 0, 0).getRGB(5, 3));
        } finally {
            reader.dispose();
        }
        reader = new NitfImageReader(new File(NitfImageReaderTest.class.getResource("two_bands.ntf").toURI()));
        try {
            Raster tile = reader.readTile(0, 0, 0).getRaster();
            assertEquals(1, tile.getNumBands());
            assertEquals(120, tile.getSample(5, 3, 0));
        } finally {
            reader.dispose();
        }
    }
}
