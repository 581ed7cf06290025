package com.zalberio.dp.nwgrid;

import static org.junit.Assert.assertEquals;

import com.brilelio.grid.BufferedNwGrid;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Northwood numeric grid (4 x 3 cells of one degree, centres from 10E 43N) through the NW grid
 * data provider, as the "nwgrid" layer handler describes it by its TAB file.
 */
public class NWGridDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the 4 x 3 grid of one-degree cells with centres from 10E 43N, values 0..23 by rows,
     * into a folder.
     * @return the grid's TAB file
     */
    public static String writeGrid(File folder) throws Exception {
        String grd = new File(folder, "relief.grd").getPath();
        String tab = new File(folder, "relief.tab").getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        writer.setFramework(new DoublePoint(10, 43), 1.0, 4, 3);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setNumeric();
        writer.setCellTypeFloat();
        writer.create(null, grd);
        writer.save();
        writer.close();
        writer = new BufferedNwGrid();
        writer.open(tab, true);
        writer.setFloats(new float[] {0, 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23}, 4, 0, 0, 4, 3);
        writer.save();
        writer.close();
        return tab;
    }

    @Test
    public void tableInfoHasTheGridsSizeCoordinateSystemAndBounds() throws Exception {
        String tab = writeGrid(tmp.getRoot());

        NWGridDataProvider provider = new NWGridDataProvider();
        TableInfo info = provider.getTableInfo(new NWGridTableDescHelper(tab));
        assertEquals(CoordSys.longLatWGS84, info.getCoordSys());
        DoubleRect bounds = info.getBounds();
        assertEquals(9.5, bounds.xmin, 1e-9);
        assertEquals(13.5, bounds.xmax, 1e-9);
        assertEquals(40.5, bounds.ymin, 1e-9);
        assertEquals("relief", info.getName());
    }
}
