package com.zalberio.dp.ecw;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.jai.RasterTabLayerTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageReadParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ECW reader on the ecw_reader stand-in library (stubs/src/main/c), which decodes a binary
 * PNM image with its world file: an 8x6 image (red = 30 * column, green = 40 * row, blue = 100)
 * of 0.5 degree pixels from 10E 50N, read alone and as a raster TAB layer of a map definition.
 * Needs the library on java.library.path.
 */
public class ECWImageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the 8x6 image as a binary PNM file (the colours of RasterTabLayerTest.color). */
    public static File writeImage(File image) throws Exception {
        FileOutputStream out = new FileOutputStream(image);
        out.write("P6\n8 6\n255\n".getBytes("US-ASCII"));
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                out.write(new byte[] {(byte) (30 * x), (byte) (40 * y), 100});
        out.close();
        return image;
    }

    @Test
    public void opensReportsSizeGeoreferenceAndPixelsOfATile() throws Exception {
        File image = writeImage(tmp.newFile("image.ppm"));
        PrintWriter world = new PrintWriter(new File(tmp.getRoot(), "image.wld"));
        world.println("0.5\n0\n0\n-0.5\n10.25\n49.75\nEPSG:4326");
        world.close();

        ECWImageReader reader = new ECWImageReader();
        // the data provider hands over the path of the file URL without its leading '/'
        reader.initialize_(image.getPath().substring(1));
        assertEquals(8, reader.getWidth_());
        assertEquals(6, reader.getHeight_());
        assertEquals(4326, reader.getEPSGCode_());
        assertEquals(10.25, reader.getXOrigin_(), 0);
        assertEquals(-0.5, reader.getYResolution_(), 0);

        BufferedImage tile = reader.readTile(0, 0, 0, 8, 6, 1.0);
        assertEquals(0xFF000000 | 90 << 16 | 80 << 8 | 100, tile.getRGB(3, 2));
        // at half size each pixel stands for two source pixels
        BufferedImage half = reader.readTile(0, 0, 0, 4, 3, 0.5);
        assertEquals(0xFF000000 | 60 << 16 | 80 << 8 | 100, half.getRGB(1, 1));
    }

    /** A read param with no source region draws the whole image. */
    @Test
    public void rasterWithNoSourceRegionDrawsTheWholeImage() throws Exception {
        ECWImageReader reader = new ECWImageReader();
        reader.initialize_(writeImage(tmp.newFile("image.ppm")).getPath());
        BufferedImage drawn = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        new MIRasterECW(reader, new ImageReadParam(), null, 1.0).draw(drawn);
        assertEquals(0xFF000000 | 210 << 16 | 200 << 8 | 100, drawn.getRGB(7, 5));
    }

    @Test
    public void threePointRasterTabLayerIsDrawnInPlace() throws Exception {
        writeImage(new File(tmp.getRoot(), "image.ecw"));
        RasterTabLayerTest.assertDrawnInPlace(RasterTabLayerTest.drawRasterTab(tmp.getRoot(), "image.ecw"));
    }

    /** Drawn on a renderer's graphics context translated by 40,20, the layer is drawn in place from 40,20 on. */
    @Test
    public void rasterTabLayerIsDrawnInPlaceOnATranslatedGraphicsContext() throws Exception {
        writeImage(new File(tmp.getRoot(), "image.ecw"));
        RasterTabLayerTest.assertDrawnInPlace(RasterTabLayerTest.drawRasterTabOnGraphics(tmp.getRoot(), "image.ecw", 40, 20));
    }
}
