/*
 * Describes a grid raster as a raster table with one cell-value column, and carries the grid's
 * inflection table alongside the usual raster fields passed to RasterTableInfo. Column lookups go
 * through two parallel static arrays, so 0 is the only valid column index.
 */
package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

public class GridRasterTableInfo extends RasterTableInfo implements GridTableInfo {
    
    private static final String[] columnNames = { "GridCellValue" };
    
    /**
     * Parallel to columnNames: entry i is the type code of column i.
     */
    private static final int[] columnTypes = { 6 };

    private InflectionTable inflectionTable;
    
    public GridRasterTableInfo(String tableName, CoordSys coordSys, boolean createSaveKey,
            DoubleRect bounds, InflectionTable inflectTable, Dimension dimension,
            RasterRendition rendition, double[] mpts, double[] rpts, int noRegPts, String gridFileUrl, String filename) throws Exception {
        super(tableName, bounds, coordSys, createSaveKey, dimension, rendition, mpts, rpts, noRegPts, gridFileUrl, filename);
        inflectionTable = inflectTable;
    }

    public int getColumnCount() throws Exception {
        return columnNames.length;
    }

    /**
     * A linear, case-sensitive match; any other name, null included, gives -1.
     */
    public int getColumnIndex(String columnName) throws Exception {
        for (int i = 0, count = columnNames.length; i < count; i++)
            if (columnNames[i].equals(columnName))
                return i;
        return -1;
    }

    public String getColumnName(int columnIndex) throws Exception {
        // Any index other than 0 throws ArrayIndexOutOfBoundsException.
        return columnNames[columnIndex];
    }

    public int getColumnType(int columnIndex) throws Exception {
        return columnTypes[columnIndex];
    }

    public InflectionTable getInflectionTable() {
        return inflectionTable;
    }

}
