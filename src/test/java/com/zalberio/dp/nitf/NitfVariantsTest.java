package com.zalberio.dp.nitf;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NITF variants written by GDAL, read as the NITF data provider draws them: through a
 * NitfTiledImage over the reader.
 */
public class NitfVariantsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One band of 8x6 pixels (30 * column) in blocks of 4x4, so 2x2 blocks padded to 8x8: each
     * block lands at its own place in the image.
     */
    @Test
    public void blocksArePlacedAtTheirTiles() throws Exception {
        File f = new File(NitfVariantsTest.class.getResource("red_blocks.ntf").toURI());
        NitfTiledImage image = new NitfTiledImage(new NitfImageReader(f.getPath()));
        try {
            // Two block rows of 4 cover the 6 image rows, padded to 8.
            assertEquals(8, image.getWidth());
            assertEquals(8, image.getHeight());
            Raster data = image.getData();
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Rows 6 and 7 are block padding and read as 0.
                    assertEquals("pixel " + x + "," + y, y < 6 ? 30 * x : 0, data.getSample(x, y, 0));
                }
            }
        } finally {
            image.dispose();
        }
    }

    /**
     * rgb.ntf (8x6 pixels) registered by a raster TAB over 10E..14E, 47N..50N and drawn at 100
     * screen pixels per degree: each pixel is drawn in place, in its own colour.
     */
    @Test
    public void drawsThroughARasterTab() throws Exception {
        File dir = tmp.getRoot();
        File f = new File(NitfVariantsTest.class.getResource("rgb.ntf").toURI());
        // The TAB names the image by the relative name "rgb.ntf", so it must sit beside it.
        Files.copy(f.toPath(), new File(dir, "rgb.ntf").toPath());
        Files.write(new File(dir, "rgb.tab").toPath(), Arrays.asList("!table", "!version 300", "",
            "Definition Table", "  File \"rgb.ntf\"", "  Type \"RASTER\"",
            "  (10,50) (0,0) Label \"Pt 1\",", "  (14,50) (8,0) Label \"Pt 2\",", "  (10,47) (0,6) Label \"Pt 3\"",
            "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("rgb.tab"), "rgb");
        map.setDeviceBounds(new DoubleRect(0, 0, 600, 400));
        // 600 x 400 device pixels over 6 x 4 degrees: 100 pixels per degree.
        map.setBounds(new DoubleRect(9, 46, 15, 50));
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(image));

        NitfTiledImage source = new NitfTiledImage(new NitfImageReader(f.getPath()));
        try {
            Raster data = source.getData();
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 8; c++) {
                    // Expected colours come from the reader itself, not from the colour formula.
                    int expected = data.getSample(c, r, 0) << 16 | data.getSample(c, r, 1) << 8 | data.getSample(c, r, 2);
                    // The centre of pixel c lies at 10.25 + 0.5c E, so x = (10.25 + 0.5c - 9) *
                    // 100 = 125 + 50c; y = (50 - 49.75 + 0.5r) * 100 = 25 + 50r.
                    assertEquals("pixel " + c + "," + r, expected, image.getRGB(125 + 50 * c, 25 + 50 * r) & 0xFFFFFF);
                }
            }
        } finally {
            source.dispose();
        }
    }
}
