package com.brilelio.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Northwood numeric grid written through BufferedNwGrid (a .grd file with its .tab), read back
 * by NwSGridReader, the reader the grid factory hands out first.
 */
public class NwSGridReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenGridOpensWithItsSizeCoordinateSystemAndTheValuesOfARegion() throws Exception {
        String dir = tmp.getRoot().getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        // cell centres from 10E 43N, one degree apart
        writer.setFramework(new DoublePoint(10, 43), 1.0, 4, 3);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setNumeric();
        writer.setCellTypeFloat();
        writer.create(null, dir + File.separator + "relief.grd");
        writer.save();
        writer.close();

        writer = new BufferedNwGrid();
        writer.open(dir + File.separator + "relief.tab", true);
        writer.setFloats(new float[] {0, 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23}, 4, 0, 0, 4, 3);
        writer.save();
        writer.close();

        NwSGridReader reader = new NwSGridReader();
        reader.open(dir + File.separator + "relief.tab");
        try {
            assertEquals(4, reader.getCols());
            assertEquals(3, reader.getRows());
            assertEquals("CoordSys Earth Projection 1, 104", reader.getCoordSys());
            assertTrue(reader.isCellTypeFloat());
            DoubleRect extent = reader.getExtent();
            assertEquals(9.5, extent.xmin, 1e-9);
            assertEquals(43.5, extent.ymax, 1e-9);

            float[] region = new float[4];
            reader.getFloats(region, 2, 1, 1, 2, 2);
            assertArrayEquals(new float[] {11, 12, 21, 22}, region, 0);
            assertEquals(12f, reader.getFloatAtPoint(new DoublePoint(12, 42)), 0);
        } finally {
            reader.close();
        }
    }
}
