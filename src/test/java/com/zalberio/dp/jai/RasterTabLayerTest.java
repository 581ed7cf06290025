package com.zalberio.dp.jai;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A PNG registered by a raster TAB file (8x6 pixels of 0.5 degree from 10E 50N) as a TAB layer of
 * a map definition, loaded into a new MapJ and drawn at 100 screen pixels per degree; the TAB
 * provider hands raster tables to the JAI data provider. The ECW and MrSID tests draw their
 * images the same way.
 */
public class RasterTabLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The colour of pixel (x, y) of the 8x6 test image. */
    public static int color(int x, int y) {
        return (30 * x) << 16 | (40 * y) << 8 | 100;
    }

    @Test
    public void rasterTabLayerIsDrawnInPlace() throws Exception {
        BufferedImage source = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                source.setRGB(x, y, color(x, y));
        ImageIO.write(source, "png", new File(tmp.getRoot(), "image.png"));
        assertDrawnInPlace(drawRasterTab(tmp.getRoot(), "image.png"));
    }

    /**
     * Registers the 8x6 image dir/file with a three-point raster TAB, saves a map definition with
     * it as a TAB layer, loads that into a new MapJ and draws 9E..15E, 46N..50N at 100 screen
     * pixels per degree.
     */
    public static BufferedImage drawRasterTab(File dir, String file) throws Exception {
        PrintWriter tab = new PrintWriter(new File(dir, "image.tab"));
        tab.println("!table");
        tab.println("!version 300");
        tab.println("!charset Neutral");
        tab.println();
        tab.println("Definition Table");
        tab.println("  File \"" + file + "\"");
        tab.println("  Type \"RASTER\"");
        tab.println("  (10,50) (0,0) Label \"Pt 1\",");
        tab.println("  (14,50) (8,0) Label \"Pt 2\",");
        tab.println("  (10,47) (0,6) Label \"Pt 3\"");
        tab.println("  CoordSys Earth Projection 1, 104");
        tab.println("  Units \"degree\"");
        tab.close();

        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("image.tab"), "image");
        ByteArrayOutputStream definition = new ByteArrayOutputStream();
        map.saveMapDefinition(definition);
        MapJ loaded = new MapJ();
        loaded.loadMapDefinition(new ByteArrayInputStream(definition.toByteArray()));

        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        loaded.setDeviceBounds(new DoubleRect(0, 0, 600, 400));
        loaded.setBounds(new DoubleRect(9, 46, 15, 50));
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 600, 400);
        g.dispose();
        loaded.render(new LocalRenderer(image));
        return image;
    }

    /** Every pixel of the image is drawn over the half degree its TAB gives it, and nothing west of it. */
    public static void assertDrawnInPlace(BufferedImage image) {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                assertEquals("raster pixel " + c + "," + r, color(c, r), image.getRGB(125 + 50 * c, 25 + 50 * r) & 0xFFFFFF);
            }
        }
        assertEquals(0xFFFFFF, image.getRGB(50, 200) & 0xFFFFFF);
    }
}
