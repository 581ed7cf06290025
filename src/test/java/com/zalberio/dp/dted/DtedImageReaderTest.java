package com.zalberio.dp.dted;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageReadParam;

import org.junit.Test;

/**
 * A DTED level 0 cell written by GDAL (10E..11E, 50N..51N, 61 longitude lines of 121 posts) whose
 * elevation at longitude line i and latitude post j is 10 * i + j, read the way the DTED data
 * provider reads it.
 */
public class DtedImageReaderTest {

    private static String cell() throws Exception {
        return new File(DtedImageReaderTest.class.getResource("n50.dt0").toURI()).getPath();
    }

    @Test
    public void opensReportsSizeCornersElevationsAndPixelsOfARegion() throws Exception {
        DtedImageReader reader = new DtedImageReader(cell());
        try {
            // The width is the 61 longitude lines; the height is the 121 posts of each line.
            assertEquals(61, reader.getWidth(0));
            assertEquals(121, reader.getHeight(0));

            DataSetIdentification dsi = reader.getFrame().getDSI();
            assertEquals(10.0, dsi.nw_lon, 1e-9);
            assertEquals(51.0, dsi.nw_lat, 1e-9);
            assertEquals(11.0, dsi.se_lon, 1e-9);
            assertEquals(50.0, dsi.se_lat, 1e-9);

            assertEquals(150, reader.getFrame().elevationAt(3, 120));
            // the post nearest to 10.05E 51N is on line 3, post 120
            assertEquals(150, reader.getFrame().elevationAt(10.05f, 51.0f));

            ImageReadParam param = new ImageReadParam();
            // A region of one pixel, at column 0 and row 119.
            param.setSourceRegion(new Rectangle(0, 119, 1, 1));
            BufferedImage image = reader.read(0, param);
            // column 0 holds longitude line 0, north up: elevation 0 (row 120) takes the colour of
            // the 0 m inflection, elevation 1 (row 119) that of the 1 m inflection
            assertEquals(0xFF1641D1, image.getRGB(0, 120));
            assertEquals(0xFF004000, image.getRGB(0, 119));
            // pixels outside the requested region are not drawn
            assertEquals(0, image.getRGB(5, 30));
        } finally {
            // Disposed in finally, so the cell is released even when an assertion fails.
            reader.dispose();
        }
    }
}
