package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.migrid.GridReaderTest;
import com.zalberio.dp.migrid.MIGridDataProviderHelper;
import com.zalberio.dp.migrid.MIGridTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MI grid of GridReaderTest (4 x 3 cells over 10E..14E, 40N..43N) as a "migrid" layer of a
 * map definition, loaded into a new MapJ, drawn at 100 screen pixels per degree and queried at
 * points.
 */
public class MiGridLayerXMLHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gridLayerOfAMapDefinitionIsDrawnInItsColoursAndQueriedAtPoints() throws Exception {
        // Values run west to east and rows north to south: the 0 lies at 42N..43N, and the row of
        // 5s at 40N..41N.
        File grid = GridReaderTest.writeGrid(tmp.getRoot(), 4, 3, new int[] {
            0, 25, 50, 75,
            100, 125, 100, 10,
            5, 5, 5, 5});
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new MIGridDataProviderHelper()),
                new MIGridTableDescHelper(grid.toURI().toURL().toString()), "grid");
        MapJ loaded = LocalRendererTest.reload(map);
        assertEquals(1, loaded.getLayers().size());

        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        // 6 degrees over 600 pixels and 5 degrees over 500 pixels give 100 pixels per degree, so x
        // = (lon - 9) * 100 and y = (44 - lat) * 100.
        BufferedImage image = LocalRendererTest.draw(loaded, new DoubleRect(9, 39, 15, 44), 600, 500);

        // cell (c, r) covers 10 + c .. 11 + c E, 43 - r .. 42 - r N: pixels 100 + 100 c, 100 + 100 r
        int[][] expected = {
            {0x0000C8, 0x640064, 0xC80000, 0x646400},
            {0x00C800, 0x00C800, 0x00C800, 0x2800A0}};
        // The row of 5s is checked only by the query at 11.5E 40.5N.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 4; c++) {
                // The mask drops the alpha byte that getRGB returns.
                assertEquals("cell " + c + "," + r, expected[r][c], image.getRGB(150 + 100 * c, 150 + 100 * r) & 0xFFFFFF);
            }
        }
        // nothing is drawn west and east of the grid
        assertEquals(0xFFFFFF, image.getRGB(50, 250) & 0xFFFFFF);
        // x = 50 is 9.5E and x = 550 is 14.5E, both at 41.5N.
        assertEquals(0xFFFFFF, image.getRGB(550, 250) & 0xFFFFFF);

        // the uncompressed grid answers point queries with the value of the cell under the point
        double[][] cells = {{10.5, 42.5, 0}, {12.5, 41.5, 100}, {13.5, 41.5, 10}, {11.5, 40.5, 5}};
        // 12.5E 41.5N lies in cell (2, 1), whose value is 100.
        for (double[] cell : cells) {
            FeatureSet fs = loaded.getLayers().elementAt(0).searchAtPoint(new Vector(),
                    new DoublePoint(cell[0], cell[1]), QueryParams.ALL_PARAMS);
            assertEquals("cell at " + cell[0] + "E " + cell[1] + "N", cell[2],
                    fs.getNextFeature().getAttribute(0).getDouble(), 0);
        }
    }
}
