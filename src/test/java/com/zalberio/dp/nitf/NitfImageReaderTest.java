package com.zalberio.dp.nitf;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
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
            // Pixels are 0.5 degree (4 degrees over 8 columns, 3 over 6 rows), so the north-west
            // centre is 49.75N 10.25E, or 49 45' 00" N 010 15' 00" E.
            assertEquals("494500N0101500E", header.getIGEOLO(0));
            // Corner 2 is the south-east centre: 47.25N 13.75E.
            assertEquals("471500N0134500E", header.getIGEOLO(2));

            BufferedImage tile = reader.readTile(0, 0, 0);
            for (int y = 1; y < 4; y++) {
                for (int x = 2; x < 6; x++) {
                    // The colour formula the image was made with, fully opaque.
                    assertEquals(0xFF000000 | (30 * x) << 16 | (40 * y) << 8 | 100, tile.getRGB(x, y));
                }
            }
        } finally {
            reader.dispose();
        }
    }
}
