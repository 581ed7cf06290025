package com.zalberio.dp.jai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderTest;
import com.zalberio.dp.nitf.NitfVariantsTest;
import com.zalberio.dp.rpf.RpfImageReaderTest;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rasters registered by raster TAB files as TAB layers of a map definition, loaded into a new
 * MapJ and drawn; the TAB provider hands raster tables to the provider that reads the file. The
 * 8x6 images register 0.5 degree pixels from 10E 50N and are drawn at 100 screen pixels per
 * degree. The ECW and MrSID tests draw their images the same way.
 */
public class RasterTabLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The colour of pixel (x, y) of the 8x6 test image. */
    public static int color(int x, int y) {
        // Same colours as IIODataProviderTest. Public so other raster tests can check their
        // pixels.
        return (30 * x) << 16 | (40 * y) << 8 | 100;
    }

    /**
     * Always writes image.tab, overwriting the last one; file is the raster it registers. Each
     * point is "(longitude,latitude) (pixel x,pixel y)". Exactly three are read, with commas after
     * the first two only.
     */
    private static void writeTab(File dir, String file, String... points) throws Exception {
        PrintWriter tab = new PrintWriter(new File(dir, "image.tab"));
        tab.println("!table");
        tab.println("!version 300");
        tab.println("!charset Neutral");
        tab.println();
        tab.println("Definition Table");
        tab.println("  File \"" + file + "\"");
        tab.println("  Type \"RASTER\"");
        for (int i = 0; i < 3; i++)
            tab.println("  " + points[i] + " Label \"Pt " + (i + 1) + "\"" + (i < 2 ? "," : ""));
        tab.println("  CoordSys Earth Projection 1, 104");
        tab.println("  Units \"degree\"");
        tab.close();
    }

    /** A map with dir/image.tab as its layer, saved and reloaded. */
    private static MapJ loadedMap(File dir) throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("image.tab"), "image");
        // The drawing uses the saved and reloaded map, so the layer is drawn as its definition
        // rebuilds it.
        MapJ loaded = LocalRendererTest.reload(map);
        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        return loaded;
    }

    /** Draws dir/image.tab as a layer of a saved and reloaded map definition at scale screen pixels per degree. */
    private static BufferedImage draw(File dir, DoubleRect view, int scale) throws Exception {
        MapJ loaded = loadedMap(dir);
        // The image size is scale times the view's degrees. For example, 100 * 6 by 100 * 4 gives
        // 600 x 400.
        return LocalRendererTest.draw(loaded, view, (int) Math.round(scale * view.width()), (int) Math.round(scale * view.height()));
    }

    /** Writes the 8x6 image in the given ImageIO format. */
    private void writeImage(String format, String file) throws Exception {
        BufferedImage source = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                source.setRGB(x, y, color(x, y));
        ImageIO.write(source, format, new File(tmp.getRoot(), file));
    }

    /**
     * Registers the 8x6 image dir/file with a three-point raster TAB and draws it as a TAB layer
     * over 9E..15E, 46N..50N at 100 screen pixels per degree.
     */
    public static BufferedImage drawRasterTab(File dir, String file) throws Exception {
        // Corners rather than pixel centres: pixel edge 8 is 14E (8 * 0.5 degree), pixel edge 6 is
        // 47N.
        writeTab(dir, file, "(10,50) (0,0)", "(14,50) (8,0)", "(10,47) (0,6)");
        return draw(dir, new DoubleRect(9, 46, 15, 50), 100);
    }

    /**
     * As drawRasterTab, but through a renderer on the graphics context of a larger image,
     * translated by dx, dy as a component's is; returns the part drawn from dx, dy on.
     */
    public static BufferedImage drawRasterTabOnGraphics(File dir, String file, int dx, int dy) throws Exception {
        writeTab(dir, file, "(10,50) (0,0)", "(14,50) (8,0)", "(10,47) (0,6)");
        return drawOnGraphics(dir, new DoubleRect(9, 46, 15, 50), 100, dx, dy);
    }

    private static BufferedImage drawOnGraphics(File dir, DoubleRect view, int scale, int dx, int dy) throws Exception {
        MapJ loaded = loadedMap(dir);
        int width = (int) Math.round(scale * view.width()), height = (int) Math.round(scale * view.height());
        // Bounds are set here rather than through LocalRendererTest.draw, so the renderer can draw
        // on the translated graphics.
        loaded.setDeviceBounds(new DoubleRect(0, 0, width, height));
        loaded.setBounds(view);
        // TYPE_INT_RGB starts black. Filling it white makes undrawn screen pixels white as the
        // assertions expect. The dx, dy margin takes the translation.
        BufferedImage image = new BufferedImage(dx + width, dy + height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, dx + width, dy + height);
        g.translate(dx, dy);
        loaded.render(new LocalRenderer(g));
        g.dispose();
        return image.getSubimage(dx, dy, width, height);
    }

    /** Every pixel of the image is drawn over the half degree its TAB gives it, and nothing west of it. */
    public static void assertDrawnInPlace(BufferedImage image) {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                // Centre of raster pixel c: 100 * (10 + 0.5c + 0.25 - 9) = 125 + 50c. Likewise row
                // r is 25 + 50r.
                assertEquals("raster pixel " + c + "," + r, color(c, r), image.getRGB(125 + 50 * c, 25 + 50 * r) & 0xFFFFFF);
            }
        }
        // Screen pixel (50, 200) is 9.5E 48N, west of the raster.
        assertEquals(0xFFFFFF, image.getRGB(50, 200) & 0xFFFFFF);
    }

    @Test
    public void rasterTabLayerIsDrawnInPlace() throws Exception {
        writeImage("png", "image.png");
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "image.png"));
    }

    /**
     * A TIFF without GeoTIFF tags is read by the JAI provider with the TAB's registration; the
     * GeoTIFF of GeoTiffReaderTest (the same image over the same degrees) by the GeoTIFF provider.
     */
    @Test
    public void plainTiffAndGeoTiffAreDrawnInPlace() throws Exception {
        writeImage("tiff", "image.tif");
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "image.tif"));
        // Files.copy fails on an existing target; each test gets a new temporary folder.
        Files.copy(new File(GeoTIFFDataProviderTest.class.getResource("rgb.tif").toURI()).toPath(),
                new File(tmp.getRoot(), "rgb.tif").toPath());
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "rgb.tif"));
    }

    /** No provider by suffix reads a BMP: one of the raster handlers does. */
    @Test
    public void bmpIsDrawnInPlace() throws Exception {
        writeImage("bmp", "image.bmp");
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "image.bmp"));
    }

    /**
     * Zoomed out to 10 screen pixels per degree, an 80x60 BMP (10x10 blocks in the colours of the
     * 8x6 image over the same degrees) is read subsampled: it is drawn over its degrees both on a
     * renderer's image and on a renderer's graphics context.
     */
    @Test
    public void subsampledBmpIsDrawnInPlace() throws Exception {
        BufferedImage source = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 80; x++)
                source.setRGB(x, y, color(x / 10, y / 10));
        ImageIO.write(source, "bmp", new File(tmp.getRoot(), "image.bmp"));
        // Pixel edges 80 and 60 now give 0.05 degree pixels, so one 10x10 block covers the 0.5
        // degree of one pixel of the 8x6 image.
        writeTab(tmp.getRoot(), "image.bmp", "(10,50) (0,0)", "(14,50) (80,0)", "(10,47) (0,60)");
        DoubleRect view = new DoubleRect(9, 46, 15, 50);
        // The same view is drawn both ways, each 60 x 40 screen pixels.
        for (BufferedImage image : new BufferedImage[] {draw(tmp.getRoot(), view, 10), drawOnGraphics(tmp.getRoot(), view, 10, 0, 0)}) {
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 8; c++)
                    assertEquals("block " + c + "," + r, color(c, r), image.getRGB(12 + 5 * c, 2 + 5 * r) & 0xFFFFFF);
            // (55, 15) is 14.5E, east of the raster; (30, 35) is 46.5N, south of it.
            assertEquals(0xFFFFFF, image.getRGB(55, 15) & 0xFFFFFF);
            assertEquals(0xFFFFFF, image.getRGB(30, 35) & 0xFFFFFF);
        }
    }

    /** A raster TAB of a JPEG that cannot be decoded fails to load instead of hanging. */
    @Test(timeout = 60000)
    public void undecodableJpegLayerFailsToLoad() throws Exception {
        Files.write(new File(tmp.getRoot(), "image.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        try {
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            drawRasterTab(tmp.getRoot(), "image.jpg");
            fail("an undecodable JPEG was drawn");
        } catch (Exception expected) {
        }
    }

    /**
     * A BMP named .dib, a suffix no ImageIO reader or JDK content handler knows, is drawn by the
     * Jimi raster handler once the CADRG provider, whose suffixes take .dib too, has refused it.
     */
    @Test(timeout = 60000)
    public void dibIsDrawnInPlace() throws Exception {
        writeImage("bmp", "image.dib");
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "image.dib"));
    }

    /**
     * Zoomed in, the image as PNG, GeoTIFF, band-interleaved NITF (NitfVariantsTest's) and BMP is
     * drawn in place at every screen pixel inside the map's frame: at 25 screen pixels a source
     * pixel with the view's edges on and inside source pixels, at 62.5 with edges inside (not BMP,
     * whose ImageIO handler places the image at a whole screen pixel), and at 20 in a view wider
     * than the image.
     */
    @Test
    public void zoomedViewsAreDrawnInPlace() throws Exception {
        writeImage("png", "image.png");
        writeImage("bmp", "image.bmp");
        Files.copy(new File(GeoTIFFDataProviderTest.class.getResource("rgb.tif").toURI()).toPath(),
                new File(tmp.getRoot(), "rgb.tif").toPath());
        Files.copy(new File(NitfVariantsTest.class.getResource("rgb.ntf").toURI()).toPath(),
                new File(tmp.getRoot(), "rgb.ntf").toPath());
        // west, south, east, north, screen pixels per degree
        double[][] views = { {11, 47.5, 13, 49, 50}, {11.1, 47.6, 13.1, 49.1, 50}, {10.402, 48.398, 12.002, 49.598, 125}, {9, 45.5, 16, 50.5, 40} };
        for (String file : new String[] {"image.png", "rgb.tif", "rgb.ntf", "image.bmp"}) {
            writeTab(tmp.getRoot(), file, "(10,50) (0,0)", "(14,50) (8,0)", "(10,47) (0,6)");
            // BMP leaves out the 125 view, whose edges fall inside source pixels.
            for (double[] v : file.endsWith(".bmp") ? new double[][] {views[0], views[1], views[3]} : views) {
                BufferedImage image = draw(tmp.getRoot(), new DoubleRect(v[0], v[1], v[2], v[3]), (int) v[4]);
                // The outermost row and column are the map's frame and are not checked.
                for (int y = 1; y < image.getHeight() - 1; y++) {
                    for (int x = 1; x < image.getWidth() - 1; x++) {
                        // The source pixel under the screen pixel's centre. For the first view, x
                        // = 10: 11 + 10.5 / 50 = 11.21E, c = floor(2.42) = 2. Outside 0..7 by
                        // 0..5, white is expected.
                        int c = (int) Math.floor(2 * (v[0] + (x + 0.5) / v[4] - 10));
                        int r = (int) Math.floor(2 * (50 - v[3] + (y + 0.5) / v[4]));
                        assertEquals(file + " " + Arrays.toString(v) + " at " + x + "," + y,
                                c < 0 || c > 7 || r < 0 || r > 5 ? 0xFFFFFF : color(c, r), image.getRGB(x, y) & 0xFFFFFF);
                    }
                }
            }
        }
    }

    /**
     * A JPEG named .jpe, whose size RasterUtil does not read, goes to the JDK raster handler; a
     * view that starts inside the image (11E..13E, 47.5N..49N) draws each pixel as read back.
     */
    @Test
    public void jpeIsDrawnInPlaceWhenZoomedIn() throws Exception {
        writeImage("jpeg", "image.jpe");
        BufferedImage jpeg = ImageIO.read(new File(tmp.getRoot(), "image.jpe"));
        writeTab(tmp.getRoot(), "image.jpe", "(10,50) (0,0)", "(14,50) (8,0)", "(10,47) (0,6)");
        // 11E..13E covers source columns 2..5; 49N..47.5N covers rows 2..4.
        BufferedImage image = draw(tmp.getRoot(), new DoubleRect(11, 47.5, 13, 49), 100);
        for (int r = 2; r < 5; r++) {
            for (int c = 2; c < 6; c++) {
                // Centre of pixel c: 100 * (10 + 0.5c + 0.25 - 11) = 50c - 75. The expected colour
                // is the decoded JPEG's, not color(c, r), because JPEG does not keep exact
                // colours.
                assertEquals("raster pixel " + c + "," + r, jpeg.getRGB(c, r) & 0xFFFFFF, image.getRGB(50 * c - 75, 50 * r - 75) & 0xFFFFFF);
            }
        }
    }

    /**
     * The CADRG and CIB frames of RpfImageReaderTest (10E..11E, 49N..50N, 1536 pixels a side;
     * subframe s of the 6x6 grid draws palette index i = s + y / 4 + (x % 8 >= 4 ? 1 : 0) at its
     * pixel x, y, as colour (i, 255 - i, 50) in CADRG and grey i in CIB), drawn at four screen
     * pixels per frame pixel around the corner of subframes 0, 1, 6 and 7.
     */
    @Test
    public void rpfFramesAreDrawnInPlace() throws Exception {
        for (boolean cib : new boolean[] {false, true}) {
            File frame = RpfImageReaderTest.writeFrame(tmp.getRoot(), cib);
            writeTab(tmp.getRoot(), frame.getName(), "(10,50) (0,0)", "(11,50) (1536,0)", "(10,49) (0,1536)");

            // frame pixels 240..272 in both directions
            DoubleRect view = new DoubleRect(10 + 240 / 1536.0, 50 - 272 / 1536.0, 10 + 272 / 1536.0, 50 - 240 / 1536.0);
            BufferedImage image = draw(tmp.getRoot(), view, 4 * 1536);
            // Every fourth frame pixel is checked. 4 * (x - 240) + 2 is the middle of its 4 x 4
            // screen block.
            for (int y = 242; y < 272; y += 4) {
                for (int x = 242; x < 272; x += 4) {
                    // Subframes are 256 pixels a side, six to a row. For example, x 260, y 250 is
                    // subframe 1.
                    int s = 6 * (y / 256) + x / 256;
                    int i = (s + (y % 256) / 4 + (x % 8 >= 4 ? 1 : 0)) % 216;
                    assertEquals(frame.getName() + " pixel " + x + "," + y, cib ? i << 16 | i << 8 | i : i << 16 | (255 - i) << 8 | 50,
                            image.getRGB(4 * (x - 240) + 2, 4 * (y - 240) + 2) & 0xFFFFFF);
                }
            }
        }
    }
}
