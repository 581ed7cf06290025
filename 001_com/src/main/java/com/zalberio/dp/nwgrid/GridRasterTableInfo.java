/*
 * Describes a grid raster as a table with one column. The base raster table info receives the
 * name, bounds, coordinate system, size, rendition, scales and tile depth, while this class keeps
 * the inflection table and answers column queries from two fixed arrays indexed by column number.
 */
package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

public class GridRasterTableInfo extends RasterTableInfo implements GridTableInfo {

    /**
     * The name and type arrays run in parallel, so index i of one matches index i of the other.
     */
    private static final String columnNames[] = new String[] {"GridCellValue"};
    private static final int columnTypes[] = new int[] {6};
    private InflectionTable inflectionTable;


    public GridRasterTableInfo(String name, CoordSys coordSys, boolean isReadOnly, DoubleRect bounds,
        InflectionTable inflectionTable, Dimension dimension, RasterRendition rendition, double xScales[], double yScales[], int tileDepth,
        String qualifier, String url) throws Exception {

        super(name, bounds, coordSys, isReadOnly, dimension, rendition, xScales, yScales, tileDepth, qualifier, url);
        this.inflectionTable = inflectionTable;
    }

    // GridTableInfo implementation
    public InflectionTable getInflectionTable() {
        return this.inflectionTable;
    }

    // TableInfo implementation relative to grid data

    public int getColumnCount() throws Exception {
        return 1;
    }

    public String getColumnName(int column) throws Exception {
        // Any column other than 0 falls outside the array and throws
        // ArrayIndexOutOfBoundsException.
        return GridRasterTableInfo.columnNames[column];
    }

    public int getColumnIndex(String columnName) throws Exception {
        // String.equals makes the match exact and case-sensitive, so a differently cased name or a
        // null name ends in the exception below.
        for (int i = 0, n = GridRasterTableInfo.columnNames.length; i < n; i++) {
            if (GridRasterTableInfo.columnNames[i].equals(columnName)) {
                return i;
            }
        }
        throw new Exception("Column not found: " + columnName);
    }

    public int getColumnType(int column) throws Exception {
        return GridRasterTableInfo.columnTypes[column];
    }

}
