/*
 * Each test writes an 8x6 PNG into a temporary folder and describes it with a table whose name is
 * the file's URL and whose coordinate system is NonEarth in metres. Query rectangles are therefore
 * given in the image's own pixels. Tests query a rectangle through IIODataProvider and draw the
 * returned raster onto a blank ARGB image of the same size, so every pixel can be checked against
 * color(). The failure test points ImageIO's cache at an empty folder to see whether any file is
 * left behind.
 */
package com.zalberio.dp.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A PNG read through ImageIO by the provider the raster handler factory hands out for it: a query
 * rectangle in the image's own pixel coordinate system draws those pixels at their place.
 */
public class IIODataProviderTest {

    /**
     * A fresh folder per test holds image.png or bad.png and the cache folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Red is 30 per column, green 40 per row, blue 100, no alpha. (2,1) gives 60 << 16 | 40 << 8 |
     * 100, and the largest values, 210 and 200, still fit in a byte.
     */
    private static int color(int x, int y) {
        return (30 * x) << 16 | (40 * y) << 8 | 100;
    }

    /** Writes the 8x6 image as image.png; its table, in the image's pixel coordinate system. */
    private TableDescHelperImpl imageTable() throws Exception {
        BufferedImage source = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                source.setRGB(x, y, color(x, y));
        File f = new File(tmp.getRoot(), "image.png");
        ImageIO.write(source, "png", f);
        final String url = f.toURI().toURL().toString();
        final CoordSys pixels = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\"");
        // An anonymous subclass whose instance initializer calls the protected-style setters,
        // since the helper is configured only through them.
        TableDescHelperImpl table = new TableDescHelperImpl() {
            {
                setTableName(url);
                setCoordSys(pixels);
            }
        };
        return table;
    }

    @Test
    public void drawsThePixelsOfTheQueriedRectangleAtTheirPlace() throws Exception {
        TableDescHelperImpl table = imageTable();
        CoordSys pixels = table.getCoordSys();

        IIODataProvider provider = new IIODataProvider();
        // This test opens the URL first; the repaint test below queries without calling
        // rasterInit.
        assertTrue(provider.rasterInit(table.getTableName()));
        // The rectangle from 2,1 to 5,3 covers columns 2 to 5 and rows 1 to 3 inclusive, twelve
        // pixels.
        FeatureSet features = provider.queryInRect(table, null, pixels, new DoubleRect(2, 1, 5, 3), null);
        MIRaster raster = features.getNextFeature().getRaster();
        // A new ARGB image is all zero, so untouched pixels read 0 and drawn ones come back with
        // full alpha.
        BufferedImage drawn = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
        raster.draw(drawn);

        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 8; x++) {
                // Both bounds are inclusive, matching the rectangle's corners.
                boolean inside = x >= 2 && x <= 5 && y >= 1 && y <= 3;
                assertEquals("pixel " + x + "," + y, inside ? 0xFF000000 | color(x, y) : 0, drawn.getRGB(x, y));
            }
        }
    }

    /** A file that is no image fails the query and leaves no stream open (ImageIO's cache file). */
    @Test
    public void aFileThatIsNoImageLeavesNoStreamOpen() throws Exception {
        File bad = tmp.newFile("bad.png");
        Files.write(bad.toPath(), "no image".getBytes("US-ASCII"));
        final String url = bad.toURI().toURL().toString();
        TableDescHelperImpl table = new TableDescHelperImpl() {
            {
                setTableName(url);
                setCoordSys(CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\""));
            }
        };
        File cache = tmp.newFolder();
        // The previous cache directory is restored in finally so that other tests keep ImageIO's
        // usual setting.
        File oldCache = ImageIO.getCacheDirectory();
        ImageIO.setCacheDirectory(cache);
        try {
            // Non-image bytes must make the query throw IOException; returning normally fails the
            // test.
            new IIODataProvider().queryInRect(table, null, table.getCoordSys(), new DoubleRect(2, 1, 5, 3), null);
            fail();
        } catch (IOException e) {
            // An empty cache folder shows that ImageIO's temporary cache file is gone after the
            // failure.
            assertEquals(0, cache.list().length);
        } finally {
            ImageIO.setCacheDirectory(oldCache);
        }
    }

    /** A raster of the query drawn a second time, as on a repaint, lands at the same place. */
    @Test
    public void aRasterDrawnAgainIsDrawnAtTheSamePlace() throws Exception {
        TableDescHelperImpl table = imageTable();
        CoordSys pixels = table.getCoordSys();
        MIRaster raster = new IIODataProvider().queryInRect(table, null, pixels, new DoubleRect(2, 1, 5, 3), null).getNextFeature().getRaster();
        // The first draw goes to a throwaway image, so only the second, repeated draw is checked.
        raster.draw(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB));
        BufferedImage drawn = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
        raster.draw(drawn);
        // A pixel outside the rectangle stays clear after the repeat, while the corners 2,1 and
        // 5,3 hold their colours.
        assertEquals(0, drawn.getRGB(0, 0));
        assertEquals(0xFF000000 | color(2, 1), drawn.getRGB(2, 1));
        assertEquals(0xFF000000 | color(5, 3), drawn.getRGB(5, 3));
    }
}
