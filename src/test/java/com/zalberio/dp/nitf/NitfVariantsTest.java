package com.zalberio.dp.nitf;

import static org.junit.Assert.assertEquals;

import java.awt.image.Raster;
import java.io.File;

import org.junit.Test;

/**
 * NITF variants written by GDAL, read as the NITF data provider draws them: through a
 * NitfTiledImage over the reader.
 */
public class NitfVariantsTest {

    /**
     * One band of 8x6 pixels (30 * column) in blocks of 4x4, so 2x2 blocks padded to 8x8: each
     * block lands at its own place in the image.
     */
    @Test
    public void blocksArePlacedAtTheirTiles() throws Exception {
        File f = new File(NitfVariantsTest.class.getResource("red_blocks.ntf").toURI());
        NitfTiledImage image = new NitfTiledImage(new NitfImageReader(f.getPath()));
        try {
            assertEquals(8, image.getWidth());
            assertEquals(8, image.getHeight());
            Raster data = image.getData();
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    assertEquals("pixel " + x + "," + y, y < 6 ? 30 * x : 0, data.getSample(x, y, 0));
                }
            }
        } finally {
            image.dispose();
        }
    }
}
