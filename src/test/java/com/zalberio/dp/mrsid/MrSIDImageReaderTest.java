package com.zalberio.dp.mrsid;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.ecw.ECWImageReaderTest;
import com.zalberio.dp.jai.RasterTabLayerTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageReadParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MrSID reader on the mrsid_reader stand-in library (stubs/src/main/c), on a 4x2 grey PNM
 * image without world file, and on the RGB image of ECWImageReaderTest as a raster TAB layer of a
 * map definition. Needs the library on java.library.path.
 */
public class MrSIDImageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensAGreyImageAndReadsItsPixels() throws Exception {
        File image = tmp.newFile("grey.pgm");
        FileOutputStream out = new FileOutputStream(image);
        out.write("P5\n4 2\n255\n".getBytes("US-ASCII"));
        out.write(new byte[] {0, 10, 20, 30, 40, 50, 60, 70});
        out.close();

        MrSIDImageReader reader = new MrSIDImageReader();
        reader.initialize_(image.getPath());
        assertEquals(4, reader.getWidth_());
        assertEquals(2, reader.getHeight_());
        // no world file: origin 0,0 and unit pixels, y growing downwards
        assertEquals(0.0, reader.getXOrigin_(), 0);
        assertEquals(-1.0, reader.getYResolution_(), 0);

        BufferedImage tile = reader.readTile(0, 0, 0, 4, 2, 1.0);
        assertEquals(60, tile.getRaster().getSample(2, 1, 0));
        assertEquals(10, tile.getRaster().getSample(1, 0, 0));
    }

    /** A read param with no source region draws the whole image. */
    @Test
    public void rasterWithNoSourceRegionDrawsTheWholeImage() throws Exception {
        MrSIDImageReader reader = new MrSIDImageReader();
        reader.initialize_(ECWImageReaderTest.writeImage(tmp.newFile("image.ppm")).getPath());
        BufferedImage drawn = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        new MIRasterMrSID(reader, new ImageReadParam(), null, 1.0).draw(drawn);
        assertEquals(0xFF000000 | 210 << 16 | 200 << 8 | 100, drawn.getRGB(7, 5));
    }

    @Test
    public void threePointRasterTabLayerIsDrawnInPlace() throws Exception {
        ECWImageReaderTest.writeImage(new File(tmp.getRoot(), "image.sid"));
        RasterTabLayerTest.assertDrawnInPlace(RasterTabLayerTest.drawRasterTab(tmp.getRoot(), "image.sid"));
    }

    /** Drawn on a renderer's graphics context translated by 40,20, the layer is drawn in place from 40,20 on. */
    @Test
    public void rasterTabLayerIsDrawnInPlaceOnATranslatedGraphicsContext() throws Exception {
        ECWImageReaderTest.writeImage(new File(tmp.getRoot(), "image.sid"));
        RasterTabLayerTest.assertDrawnInPlace(RasterTabLayerTest.drawRasterTabOnGraphics(tmp.getRoot(), "image.sid", 40, 20));
    }
}
