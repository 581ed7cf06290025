package com.zalberio.dp.mrsid;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MrSID reader on the mrsid_reader stand-in library (stubs/src/main/c), on a 4x2 grey PNM
 * image without world file. Needs the library on java.library.path.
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
}
