/*
 * Writes small grids into a temporary folder with BufferedNwGrid or NwSGrid, then checks what
 * comes back, either from the writer itself or from NwSGridReader opening the written .tab. In the
 * tests that read, cells are filled with setFloats or setShorts, and the writer saves and closes
 * before the reader opens. The reader is closed in a finally block. After the buffer, the
 * arguments are the buffer's row length, the first column and row, and the block's width and
 * height, as the region read in the second test bears out.
 */
package com.brilelio.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.rf.grid.GridColorClassification;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Northwood numeric grid written through BufferedNwGrid (a .grd file with its .tab), read back
 * by NwSGridReader, the reader the grid factory hands out first.
 */
public class NwSGridReaderTest {

    /**
     * Gives each test an empty folder, so tests that reuse file names such as floats.grd never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writerReadsBackWhatItWroteLast() throws Exception {
        // Nothing is saved here: the same row is written twice and read back after each write, so
        // the second read must return 3, 4 and not the values written first.
        BufferedNwGrid writer = new BufferedNwGrid();
        writer.setFramework(new DoublePoint(10, 43), 1.0, 2, 2);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setNumeric();
        writer.setCellTypeFloat();
        writer.create(null, tmp.getRoot().getPath() + File.separator + "edited.grd");
        float[] row = new float[2];
        writer.setFloats(new float[] {1, 2}, 2, 0, 0, 2, 1);
        writer.getFloats(row, 2, 0, 0, 2, 1);
        assertArrayEquals(new float[] {1, 2}, row, 0);
        writer.setFloats(new float[] {3, 4}, 2, 0, 0, 2, 1);
        writer.getFloats(row, 2, 0, 0, 2, 1);
        assertArrayEquals(new float[] {3, 4}, row, 0);
        writer.close();
    }

    @Test
    public void writtenGridOpensWithItsSizeCoordinateSystemAndTheValuesOfARegion() throws Exception {
        // The grid is built in two passes: an empty 4 x 3 grid is created and saved, then reopened
        // through its .tab and filled.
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
        // The twelve values are three rows of four, with row length 4, so row r, column c holds 10
        // * r + c.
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
            // The extent is bounded by cell edges, not centres: the first centre at 10E less half
            // a 1-degree cell gives xmin 9.5, and the top row's centre at 43N plus half a cell
            // gives ymax 43.5.
            DoubleRect extent = reader.getExtent();
            assertEquals(9.5, extent.xmin, 1e-9);
            assertEquals(43.5, extent.ymax, 1e-9);

            float[] region = new float[4];
            // Reads the 2 x 2 block from column 1, row 1: rows 1 and 2 hold 10..13 and 20..23, so
            // columns 1 and 2 give 11, 12, 21, 22.
            reader.getFloats(region, 2, 1, 1, 2, 2);
            assertArrayEquals(new float[] {11, 12, 21, 22}, region, 0);
            // Rows count southward from 43N, so 42N is row 1, and 12E is column 2, which holds the
            // 12 written there.
            assertEquals(12f, reader.getFloatAtPoint(new DoublePoint(12, 42)), 0);
        } finally {
            reader.close();
        }
    }

    /** Writes a 2 x 2 float grid of one-degree cells, centres from 10E 43N, values by rows. */
    private String writeFloats(int unitCode, float[] values) throws Exception {
        String dir = tmp.getRoot().getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        writer.setFramework(new DoublePoint(10, 43), 1.0, 2, 2);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setNumeric();
        writer.setCellTypeFloat();
        writer.setUnitCode(unitCode);
        writer.create(null, dir + File.separator + "floats.grd");
        writer.setFloats(values, 2, 0, 0, 2, 2);
        writer.save();
        writer.close();
        return dir + File.separator + "floats.tab";
    }

    @Test
    public void pointsOnTheEdgeColumnsTakeTheEdgeColumnsValues() throws Exception {
        NwSGridReader reader = new NwSGridReader();
        reader.open(writeFloats(0, new float[] {0, 1, 10, 11}));
        try {
            // on the last column's centre, and within half a cell left of the first one
            assertEquals(11f, reader.getFloatAtPoint(new DoublePoint(11, 42)), 0);
            // 9.7E lies 0.3 left of the first centre but inside the extent that starts at 9.5, so
            // it must give that column's 10 and reach for nothing past the grid's edge.
            assertEquals(10f, reader.getFloatAtPoint(new DoublePoint(9.7, 42)), 1e-6);
        } finally {
            reader.close();
        }
    }

    @Test
    public void anglesAreInterpolatedAcrossNorth() throws Exception {
        NwSGridReader reader = new NwSGridReader();
        // unit code 64: angles in degrees
        reader.open(writeFloats(64, new float[] {350, 10, 350, 10}));
        try {
            assertEquals(0f, reader.getFloatAtPoint(new DoublePoint(10.5, 42.5)) % 360, 1e-4);
        } finally {
            reader.close();
        }
    }

    @Test
    public void numericallyClassifiedGridGivesTheClassesValues() throws Exception {
        String dir = tmp.getRoot().getPath();
        BufferedNwGrid writer = new BufferedNwGrid();
        writer.setFramework(new DoublePoint(10, 43), 1.0, 2, 2);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setClassified();
        writer.setCellTypeShort();
        writer.setGridColorClassificationNum();
        writer.create(null, dir + File.separator + "classes.grc");
        writer.setShorts(new short[] {1, 2, 2, 1}, 2, 0, 0, 2, 2);
        Vector classes = new Vector();
        for (int i = 1; i <= 2; i++) {
            GridColorClassification c = new GridColorClassification();
            c.setValue(i);
            c.setNum(100.5 * i);
            c.setColor(Color.red);
            classes.add(c);
        }
        writer.setGridColorClassifications(classes);
        writer.save();
        writer.close();

        NwSGridReader reader = new NwSGridReader();
        reader.open(dir + File.separator + "classes.tab");
        try {
            // The shorts are class values, and the reader returns the matching class's number:
            // (11, 43) is row 0, column 1, holding class 2, whose number is 201, and (11, 42) is
            // row 1, column 1, holding class 1, whose number is 100.5.
            assertEquals(201f, reader.getFloatAtPoint(new DoublePoint(11, 43)), 0);
            assertEquals(100.5f, reader.getFloatAtPoint(new DoublePoint(11, 42)), 0);
        } finally {
            reader.close();
        }
    }

    @Test
    public void secondLayerOfASuperGridWithManyTilesKeepsItsCellType() throws Exception {
        // 94 tiles of 2 x 1 cells a layer, named after the grid: the second layer's block starts
        // 2 bytes before the end of the reader's first 8192-byte buffer
        String name = tmp.getRoot().getPath() + File.separator
            + "relief_of_the_coastal_plain_from_the_1998_survey_sheet_42_nw";
        NwSGrid writer = new NwSGrid();
        writer.setLayers(2);
        writer.setFramework(new DoublePoint(10, 43), 0.1, 2, 94);
        writer.setCoordSys("CoordSys Earth Projection 1, 104");
        writer.setCellTypeFloat(0);
        writer.setCellTypeFloatAsShort(0, 100, 1);
        writer.setColsPerTile(2);
        writer.setRowsPerTile(1);
        writer.create(null, name + ".grs");

        // The reader opens the .tab straight after create, with no cells written, because only the
        // second layer's cell type is checked; the long name and the 94 tiles are what place that
        // layer's block across the buffer edge.
        NwSGridReader reader = new NwSGridReader();
        reader.open(name + ".tab");
        try {
            assertTrue(reader.isCellTypeFloatAsShort(1));
        } finally {
            reader.close();
        }
    }
}
