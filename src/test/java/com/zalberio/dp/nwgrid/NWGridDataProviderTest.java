package com.zalberio.dp.nwgrid;

import static org.junit.Assert.assertEquals;

import com.brilelio.grid.BufferedNwGrid;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.rf.grid.GridColorClassification;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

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
        // Cell value is 10 * row + column.
        return writeGrid(folder, "relief", new DoublePoint(10, 43), 4, 3,
                new float[] {0, 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23});
    }

    /** Writes a float grid of one-degree cells, values by rows, named name.grd and name.tab. */
    private static String writeGrid(File folder, String name, DoublePoint first, int columns, int rows,
                                    float[] values) throws Exception {
        String grd = new File(folder, name + ".grd").getPath();
        String tab = new File(folder, name + ".tab").getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        // The first point is the centre of the first cell; cells are 1.0 degree.
        writer.setFramework(first, 1.0, columns, rows);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setNumeric();
        writer.setCellTypeFloat();
        // The grid is created and saved empty; the cells are written after reopening it by its TAB
        // file.
        writer.create(null, grd);
        writer.save();
        writer.close();
        writer = new BufferedNwGrid();
        writer.open(tab, true);
        writer.setFloats(values, columns, 0, 0, columns, rows);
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
        // Centres 10..13E with half a cell on either side give 9.5..13.5; the row centres 43, 42,
        // 41 give 40.5 at the bottom.
        assertEquals(9.5, bounds.xmin, 1e-9);
        assertEquals(13.5, bounds.xmax, 1e-9);
        assertEquals(40.5, bounds.ymin, 1e-9);
        // The name comes from the file name "relief".
        assertEquals("relief", info.getName());
    }

    /** One provider asked at a point of the relief grid, then of a second grid elsewhere. */
    @Test
    public void oneProviderAnswersAPointOfASecondGrid() throws Exception {
        // The relief grid sits in its own folder, apart from the east grid in the root.
        String relief = writeGrid(tmp.newFolder());
        String east = writeGrid(tmp.getRoot(), "east", new DoublePoint(20, 43), 2, 1, new float[] {7, 8});

        NWGridDataProvider provider = new NWGridDataProvider();
        CoordSys cs = CoordSys.longLatWGS84;
        // The result is ignored; this first query only makes the same provider serve the relief
        // grid before the east one.
        provider.queryAtPoint(new NWGridTableDescHelper(relief), null, cs, new DoublePoint(11, 42), cs, null);
        FeatureSet fs = provider.queryAtPoint(new NWGridTableDescHelper(east), null, cs, new DoublePoint(21, 43), cs, null);
        // East grid centres are 20E and 21E, so the second cell, 8, answers.
        assertEquals(8, fs.getNextFeature().getAttribute(0).getDouble(), 1e-9);
    }

    /**
     * A classified grid of two short cells whose classes are 1 ("low") and 40000 ("high"),
     * queried at each cell as a layer of a map.
     */
    @Test
    public void classifiedShortGridAnswersAPointWithTheNameOfAClassAbove32767() throws Exception {
        String grc = new File(tmp.getRoot(), "classes.grc").getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        writer.setFramework(new DoublePoint(10, 43), 1.0, 2, 1);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setClassified();
        writer.setCellTypeShort();
        writer.setGridColorClassificationText();
        writer.create(null, grc);
        writer.save();
        writer.close();
        String tab = new File(tmp.getRoot(), "classes.tab").getPath();
        writer = new BufferedNwGrid();
        writer.open(tab, true);
        Vector classes = new Vector();
        // 40000 is above 32767, the largest signed short.
        for (Object[] c : new Object[][] {{1, Color.blue, "low"}, {40000, Color.red, "high"}}) {
            GridColorClassification gcc = new GridColorClassification();
            gcc.setValue((Integer) c[0]);
            gcc.setColor((Color) c[1]);
            gcc.setText((String) c[2]);
            classes.addElement(gcc);
        }
        writer.setGridColorClassifications(classes);
        // Written as unsigned; read as a signed short, 40000 would become 40000 - 65536 = -25536
        // and match no class.
        writer.setUShorts(new int[] {1, 40000}, 2, 0, 0, 2, 1);
        writer.save();
        writer.close();

        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new NWGridDataProviderHelper()), new NWGridTableDescHelper(tab), "classes");
        // 10.2 lies in the cell centred at 10 (9.5..10.5), 11.2 in the one centred at 11.
        String[][] cells = {{"10.2", "low"}, {"11.2", "high"}};
        for (String[] cell : cells) {
            FeatureSet fs = map.getLayers().elementAt(0).searchAtPoint(new Vector(),
                    new DoublePoint(Double.parseDouble(cell[0]), 43), QueryParams.ALL_PARAMS);
            assertEquals(cell[1], fs.getNextFeature().getAttribute(0).getString());
        }
    }
}
