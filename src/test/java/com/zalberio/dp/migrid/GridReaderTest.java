package com.zalberio.dp.migrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.dp.util.grid.InflectionTable;

import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A MI grid (.MIG) of 4 x 3 integer cells with three colour inflections, written here, read
 * by the grid reader that the MI grid data provider draws with.
 */
public class GridReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int NULL = Integer.MIN_VALUE;

    /**
     * Writes an uncompressed integer grid over 10E..14E, 40N..43N with inflections 0 blue, 50 red,
     * 100 green; cells are given row by row, top row first.
     */
    public static File writeGrid(File dir, int columns, int rows, int[] cells) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(8 + 16 + 32 + 12 + 8 + 4 + 255 * 16 + 256 + 4 * cells.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put("MIGRID20".getBytes("US-ASCII"));
        b.putDouble(0).putDouble(125);                          // min and max cell value
        b.putDouble(10).putDouble(40).putDouble(14).putDouble(43); // bounds
        b.putInt(columns).putInt(rows).putInt(0);               // size, index entries
        b.putShort((short) 1).putShort((short) 1).putShort((short) 1); // int, uncompressed, continuous
        b.putShort((short) 3);                                  // inflections
        b.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0); // null cells transparent
        double[] values = {0, 50, 100};
        int[][] colors = {{0, 0, 200}, {200, 0, 0}, {0, 200, 0}};
        for (int i = 0; i < 255; i++) {
            b.putDouble(i < 3 ? values[i] : 0);
            for (int c = 0; c < 3; c++)
                b.put((byte) (i < 3 ? colors[i][c] : 0));
            if (i == 0)
                b.put((byte) 0).putInt(0);                      // no hillshade
            else
                b.put(new byte[5]);
        }
        byte[] csys = new byte[256];
        byte[] clause = "CoordSys Earth Projection 1, 104".getBytes("US-ASCII");
        System.arraycopy(clause, 0, csys, 0, clause.length);
        b.put(csys);
        for (int cell : cells)
            b.putInt(cell);
        File f = new File(dir, "test.mig");
        FileOutputStream out = new FileOutputStream(f);
        out.write(b.array());
        out.close();
        return f;
    }

    @Test
    public void opensReportsSizeAndColoursTheCellsOfARegionThroughItsInflections() throws Exception {
        File f = writeGrid(tmp.getRoot(), 4, 3, new int[] {
            0, 25, 50, 75,
            100, 125, NULL, 10,
            5, 5, 5, 5});
        GridReader reader = new GridReader(f.getPath(), false);
        try {
            assertEquals(4, reader.header.getNumberOfColumns());
            assertEquals(3, reader.header.getNumberOfRows());
            assertEquals(10.0, reader.header.getBounds().xmin, 0);
            assertEquals(43.0, reader.header.getBounds().ymax, 0);
            InflectionTable inflections = reader.getInflectionTable();
            assertEquals(3, inflections.getNumberOfInflections());
            assertEquals(50.0, inflections.getAt(1).getValue(), 0);
            assertNull(reader.header.getNullColor());

            reader.requestRect(1, 0, 2, 2);
            int[] pixels = new int[4];
            PixelGrabber grabber = new PixelGrabber(reader, 0, 0, 2, 2, pixels, 0, 2);
            grabber.grabPixels();
            assertArrayEquals(new int[] {
                0xFF640064,  // 25: halfway from blue (0) to red (50)
                0xFFC80000,  // 50: the red inflection
                0xFF00C800,  // 125: above the last inflection, its green
                0},          // null cell: transparent
                pixels);
        } finally {
            reader.closeStreams();
        }
    }

    /** A region far into the rows of a wide grid: the reader skips past its buffer to reach it. */
    @Test
    public void regionBeyondTheReadBufferIsColouredFromItsOwnCells() throws Exception {
        int columns = 3000;
        int[] cells = new int[columns * 2];
        for (int i = 0; i < cells.length; i++)
            cells[i] = (i % columns >= 2500) ? 100 : 0;
        GridReader reader = new GridReader(writeGrid(tmp.getRoot(), columns, 2, cells).getPath(), false);
        try {
            reader.requestRect(2500, 0, 2, 2);
            int[] pixels = new int[4];
            new PixelGrabber(reader, 0, 0, 2, 2, pixels, 0, 2).grabPixels();
            assertArrayEquals(new int[] {0xFF00C800, 0xFF00C800, 0xFF00C800, 0xFF00C800}, pixels);
        } finally {
            reader.closeStreams();
        }
    }

    /** After a lookup in a lower row, a lookup in a row above goes back to read that row. */
    @Test
    public void cellOfAnEarlierRowIsReadFromThatRow() throws Exception {
        GridReader reader = new GridReader(writeGrid(tmp.getRoot(), 4, 3, new int[] {
            0, 25, 50, 75,
            100, 125, NULL, 10,
            5, 5, 5, 5}).getPath(), false);
        try {
            assertEquals(10.0, reader.getCellValue(3, 1).getDouble(), 0);
            assertEquals(25.0, reader.getCellValue(1, 0).getDouble(), 0);
        } finally {
            reader.closeStreams();
        }
    }

    /** The MI grid reader reads the cells of an uncompressed grid, which has no strip index, and
     * goes back to read a row above the last one read. */
    @Test
    public void miGridReaderReadsTheCellOfAnEarlierRowFromThatRow() throws Exception {
        MIGridReader reader = new MIGridReader(writeGrid(tmp.getRoot(), 4, 3, new int[] {
            0, 25, 50, 75,
            100, 125, NULL, 10,
            5, 5, 5, 5}).getPath(), false);
        try {
            assertEquals(10.0, reader.getCellValue(3, 1).getDouble(), 0);
            assertEquals(25.0, reader.getCellValue(1, 0).getDouble(), 0);
        } finally {
            reader.endProduction();
        }
    }
}
