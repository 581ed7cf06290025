package com.zalberio.dp.tiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.PixelGrabber;
import java.io.File;

import org.junit.Test;

/**
 * An 8x6 palette TIFF written by GDAL whose pixel at column c, row r holds index c + 10 * r, and
 * whose palette entry i is (i, 255 - i, 7), read the way the TIFF data provider reads it.
 */
public class TiffFileReaderTest {

    /**
     * Builds the opaque ARGB value of palette entry index: red is index, green is 255 - index,
     * blue is 7. For example, 32 gives 0xFF20DF07.
     */
    private static int color(int index) {
        return 0xFF000000 | index << 16 | (255 - index) << 8 | 7;
    }

    @Test
    public void opensReportsSizeAndProducesThePixelsOfARegion() throws Exception {
        File f = new File(TiffFileReaderTest.class.getResource("pal.tif").toURI());
        TiffFileReader reader = new TiffFileReader(f.getPath());
        assertEquals(8, reader.width);
        assertEquals(6, reader.height);

        int[] pixels = new int[3 * 2];
        // The region starts at column 2, row 3 and is 3 wide and 2 high. It is grabbed row by row
        // with a scan size of 3, so its first pixel holds 2 + 10 * 3 = 32.
        PixelGrabber grabber = new PixelGrabber(reader.createRegionProducer(2, 3, 3, 2), 0, 0, 3, 2, pixels, 0, 3);
        // grabPixels returns true only when every pixel of the region has been delivered.
        assertEquals(true, grabber.grabPixels());
        assertArrayEquals(new int[] {
            color(32), color(33), color(34),
            color(42), color(43), color(44)}, pixels);
    }

    /**
     * noisy.tif (GDAL, PackBits, one row a strip, the same palette): 130 columns whose index
     * (7 * c + 3 * r) % 256 never repeats, so each row is packed into more bytes than its width.
     */
    @Test
    public void producesTheEndOfPackBitsRowsLongerPackedThanWide() throws Exception {
        File f = new File(TiffFileReaderTest.class.getResource("noisy.tif").toURI());
        TiffFileReader reader = new TiffFileReader(f.getPath());
        int[] pixels = new int[4 * 2];
        // These are the last four columns, 126..129, of rows 0 and 1. For example, column 129 of
        // row 1 holds (903 + 3) % 256 = 138.
        PixelGrabber grabber = new PixelGrabber(reader.createRegionProducer(126, 0, 4, 2), 0, 0, 4, 2, pixels, 0, 4);
        assertEquals(true, grabber.grabPixels());
        for (int r = 0; r < 2; r++)
            for (int c = 126; c < 130; c++)
                assertEquals("pixel " + c + "," + r, color((7 * c + 3 * r) % 256), pixels[4 * r + c - 126]);
    }
}
