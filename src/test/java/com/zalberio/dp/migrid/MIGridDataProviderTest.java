/*
 * Writes the 4 x 3 grid with GridReaderTest.writeGrid and opens it through the MI grid data
 * provider. It checks that the table info carries the three inflections. It then draws the single
 * raster feature into a 4 x 3 ARGB image and compares its top two rows with the colours
 * interpolated between the inflections.
 */
package com.zalberio.dp.migrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.util.GridTableInfoImpl;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grid of GridReaderTest through the MI grid data provider, as a raster TAB file and the
 * "migrid" layer handler reach it.
 */
public class MIGridDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tableInfoCarriesTheInflectionsAndTheGridIsDrawnInItsColours() throws Exception {
        File f = GridReaderTest.writeGrid(tmp.getRoot(), 4, 3, new int[] {
            0, 25, 50, 75,
            100, 125, Integer.MIN_VALUE, 10,
            5, 5, 5, 5});
        // The helper is given the file as a URL string, not as a plain path.
        MIGridTableDescHelper table = new MIGridTableDescHelper(f.toURI().toURL().toString());
        MIGridDataProvider provider = new MIGridDataProvider();

        GridTableInfoImpl info = (GridTableInfoImpl) provider.getTableInfo(table);
        assertNotNull(info.getCoordSys());
        assertEquals(3, info.getInflectionTable().getNumberOfInflections());

        FeatureSet features = provider.queryAll(table, null, CoordSys.longLatWGS84, null);
        MIRaster raster = features.getNextFeature().getRaster();
        BufferedImage drawn = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        raster.draw(drawn);
        int[] row = new int[4];
        drawn.getRGB(0, 0, 4, 1, row, 0, 4);
        // 75 lies halfway from red (50) to green (100), so red and green are each 100 (0x64):
        // 0xFF646400.
        assertArrayEquals(new int[] {0xFF0000C8, 0xFF640064, 0xFFC80000, 0xFF646400}, row);
        // In the second row, 100 is the green inflection and 125, beyond the last inflection,
        // stays green; the null cell stays 0 because null cells are written transparent.
        drawn.getRGB(0, 1, 4, 1, row, 0, 4);
        // 10 lies a fifth of the way from blue to red
        assertArrayEquals(new int[] {0xFF00C800, 0xFF00C800, 0, 0xFF2800A0}, row);
    }
}
