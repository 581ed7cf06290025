/*
 * Reads a grid described by a .tab text file and its binary data file, and serves cell values,
 * coordinates and colour tables through the Grid interface. open parses the 1024-byte
 * little-endian header into fields and closes its stream. The cell getters read from cellBuffer, a
 * window of whole rows that loadBuffer refills from a freshly opened stream whenever a requested
 * row falls outside it. Numeric grids hold floats or scaled 16-bit codes, which getFloatAtPoint
 * interpolates from the four surrounding cell centres. Classified grids hold byte or short ids
 * whose dictionary, stored after the cells, is read on first use. Most accessors need a successful
 * open first.
 */
package com.brilelio.grid;

import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridColorClassification;
import com.zalberio.rf.grid.GridColorPoint;
import com.zalberio.rf.grid.GridException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A second call to open without close does nothing, so one instance serves one grid until it is
 * closed.
 */
public class BufferedNwGridReader implements Grid
{
    /**
     * gridFilePath is the binary data file found through tabFilePath, the .tab text file that was
     * passed to open.
     */
    private String gridFilePath;
    private String tabFilePath;
    private String spareText;
    /**
     * Cell and lookup methods need opened true and closed false. open sets both, and close clears
     * opened.
     */
    private boolean closed = true;
    private boolean opened = false;
    private boolean spareFlagA = false;
    private boolean spareFlagB = false;
    private boolean spareFlagC = false;
    private boolean numeric;
    private String description;
    /**
     * Holds the coordinates of the outermost cell centres, not the cell edges. cellSize divides
     * the x span by cols - 1, and point lookups allow half a cell beyond each side.
     */
    private DoubleRect extent = new DoubleRect();
    private String coordSys;
    /**
     * Both are -1 until open reads them. A 16-bit column count of zero in the header means both
     * are read again as 32-bit values.
     */
    private int cols = -1, rows = -1;
    /**
     * Read together with numeric. For numeric grids, 0 means scaled 16-bit codes and 2 means
     * floats. For classified grids, 0 and 16 mean 16-bit ids, 2 and 18 mean byte ids, and bit 0x10
     * selects number values rather than text values in the dictionary.
     */
    private byte cellType;
    private int unitCode;
    private int headerFlags;
    private int metaByte1;
    private int metaByte2;
    private float metaFloat1;
    private float metaFloat2;
    private String unitName;
    /**
     * The constructor sets min above max, so floatRangeValid stays false unless a numeric header
     * supplies a range with min <= max.
     */
    private float floatAsShortMin;
    private float floatAsShortMax;
    private float formatVersion;
    private boolean floatRangeValid;
    /**
     * Null when the header lists no colour points. Otherwise there is one entry per 7-byte record:
     * a 4-byte float value, then red, green and blue.
     */
    private InflectionPoint[] colorPoints;
    private double cellSize;
    private double halfCell;
    private boolean spareFlagD;
    private boolean spareFlagE;
    /**
     * The constructor's four default bytes are overwritten from the header only for numeric grids.
     */
    private byte[] signature;
    private byte[] reservedBytes;
    /**
     * Filled on first use through getGridColorClassifications and then kept for the life of the
     * instance.
     */
    private DictionaryEntry[] colorClassifications;
    /**
     * Reassigned on each file access: open, loadBuffer and readGridColorClassifications each open
     * a new stream and close it before returning normally.
     */
    private BufferedInputStream input;
    private boolean spareFlagF = false;
    private static final float VERSION_2 = 2.0f;
    private static final float VERSION_3 = 3.0f;
    private boolean readOnly;
    /**
     * Set when the data file holds no more than the header and a few bytes. The block getters then
     * return 0 or the no-data float instead of reading.
     */
    private boolean emptyGrid;
    /**
     * Holds the window of rows bufferStartRow..bufferEndRow, both inclusive, stored row by row
     * with this.cols cells per row. bufferRowCount is its capacity in rows; at the bottom of the
     * grid fewer rows may be loaded.
     */
    private byte[] cellBuffer;
    private int bufferStartRow;
    private int bufferEndRow;
    private int bufferRowCount;
    private int maxBufferBytes; // cell budget used to size the row buffer
    private boolean debugEnabled;
    
    
    public BufferedNwGridReader() {
        this.unitName = "";
        this.floatAsShortMin = 2.0E37f;
        this.floatAsShortMax = -2.0E37f;
        this.floatRangeValid = false;
        this.signature = new byte[] { 66, 77, 80, 67 };
        this.reservedBytes = new byte[4];
        this.readOnly = true;
        this.emptyGrid = false;
        this.cellBuffer = null;
        // This budget is 262144 cells. allocateBuffer divides it by the column count to decide how
        // many rows one load holds.
        this.maxBufferBytes = 256 * 1024;
        this.debugEnabled = false;
    }

    public void open(final Connection conn, final String name) throws GridException {
        this.open(conn, name, false);
    }

    /**
     * Accepts either a URL or a plain path. A name that parses as a URL is replaced by the
     * canonical path of its file part, while a MalformedURLException leaves the name unchanged.
     * Any IOException, including one from the inner open, is printed and rethrown as
     * GridException.
     */
    public void open(final Connection conn, String name, final boolean update) throws GridException {
        try {
            try {
                final URL url = new URL(name);
                final File file = new File(url.getFile());
                name = file.getCanonicalPath();
            }
            catch (MalformedURLException ex) {}
            this.open(name, update);
        }
        catch (IOException e) {
            System.err.println("Grid open error: " + e.getMessage());
            throw new GridException(e.getMessage());
        }
    }

    public void open(final String name) throws GridException, IOException {
        this.open(name, false);
    }

    /**
     * Has effect only while the grid is not open. Reads the header field by field in file order,
     * and each skip keeps the stream aligned with the fixed layout, so changing one skip shifts
     * every later field. The sections add up to 1024 bytes, the last being the cell-type byte.
     * That is the offset loadBuffer and readGridColorClassifications skip to reach the cells.
     */
    public void open(final String name, final boolean update) throws GridException, IOException {
        try {
            if (!this.opened) {
                final long startTime = System.currentTimeMillis();
                // Only the .tab path is accepted. The binary data file is located through it by
                // findDataFileName.
                if (!name.toLowerCase().endsWith(".tab")) {
                    throw new GridException("open: Wrong Northwood Grid Extension!");
                }
                this.readOnly = !update;
                this.tabFilePath = name;
                final File tempFile = new File(this.tabFilePath);
                if (!tempFile.exists()) {
                    System.out.println("Grid Tab File Doesn't Exist: " + this.tabFilePath);
                    throw new GridException("open: Grid Tab File Does Not Exist. " + this.tabFilePath);
                }
                this.closed = false;
                this.gridFilePath = this.findDataFileName(name);
                this.input = new BufferedInputStream(new FileInputStream(this.gridFilePath));
                // The 1024-byte header plus at most four bytes counts as no cell data. The buffer
                // is still allocated, but the getters return fill values without reading.
                if (this.input.available() <= 1028) {
                    this.emptyGrid = true;
                }
                // Five bytes select the grid kind: HGPC1 for numeric grids and HGPC8 for
                // classified ones. Anything else aborts the open.
                byte[] tempArray = new byte[5];
                this.input.read(tempArray);
                final String ID = new String(tempArray);
                if (ID.compareTo("HGPC1") == 0) {
                    this.numeric = true;
                }
                else {
                    if (ID.compareTo("HGPC8") != 0) {
                        throw new GridException("open: Unable to recognize File Format! " + this.gridFilePath);
                    }
                    this.numeric = false;
                }
                // The version is stored as float bits. For example, the bytes 00 00 00 40 read
                // little-endian give 0x40000000, which is 2.0f.
                int tempInt = this.readInt();
                this.formatVersion = Float.intBitsToFloat(tempInt);
                if (this.formatVersion != 2.0 && this.formatVersion != 3.0) {
                    throw new GridException("open: Invalid Grid Version!");
                }
                // These are 16-bit counts. A zero column count here triggers the 32-bit counts
                // further down.
                this.cols = this.readUnsignedShort();
                this.rows = this.readUnsignedShort();
                // The four extents are raw IEEE doubles, rebuilt from little-endian longs.
                long tempLong = this.readLong();
                this.extent.xmin = Double.longBitsToDouble(tempLong);
                tempLong = this.readLong();
                this.extent.xmax = Double.longBitsToDouble(tempLong);
                tempLong = this.readLong();
                this.extent.ymin = Double.longBitsToDouble(tempLong);
                tempLong = this.readLong();
                this.extent.ymax = Double.longBitsToDouble(tempLong);
                this.input.skip(8L);
                // Only numeric grids carry the scaling range. Classified grids skip the same 8
                // bytes so that later offsets match.
                if (this.numeric) {
                    tempInt = this.readInt();
                    this.floatAsShortMin = Float.intBitsToFloat(tempInt);
                    tempInt = this.readInt();
                    this.floatAsShortMax = Float.intBitsToFloat(tempInt);
                }
                else {
                    this.input.skip(8L);
                }
                // Each 32-byte text field ends at the first zero byte or after 32 bytes. The same
                // array is reused for the unit name because the description has already been
                // copied into a String.
                tempArray = new byte[32];
                this.input.read(tempArray);
                this.description = "";
                for (int k = 0; k < 32 && tempArray[k] != 0; ++k) {
                    this.description = String.valueOf(this.description) + (char)tempArray[k];
                }
                this.input.read(tempArray);
                this.unitName = "";
                for (int k = 0; k < 32 && tempArray[k] != 0; ++k) {
                    this.unitName = String.valueOf(this.unitName) + (char)tempArray[k];
                }
                this.input.skip(3L);
                // Both branches consume 8 bytes, keeping the later offsets fixed whichever count
                // size is in use.
                if (this.cols == 0) {
                    this.cols = this.readInt();
                    this.rows = this.readInt();
                }
                else {
                    this.input.skip(8L);
                }
                // Both branches consume 120 bytes. For numeric grids these are 4 signature bytes,
                // 4 reserved bytes, two single bytes and 110 skipped bytes.
                if (this.numeric) {
                    this.input.read(this.signature);
                    this.input.read(this.reservedBytes);
                    this.metaByte2 = this.input.read();
                    this.metaByte1 = this.input.read();
                    this.input.skip(110L);
                }
                else {
                    this.input.skip(120L);
                }
                // The coordinate system occupies a fixed 256-byte field ended by a zero byte.
                tempArray = new byte[256];
                this.input.read(tempArray);
                this.coordSys = "";
                for (int k = 0; k < 256 && tempArray[k] != 0; ++k) {
                    this.coordSys = String.valueOf(this.coordSys) + (char)tempArray[k];
                }
                // Both branches consume 511 bytes. Numeric grids spend 6 bytes on unit code,
                // flags, two skipped bytes and the point count. Then come 448 bytes for up to 64
                // seven-byte colour points, 8 bytes of metadata floats and 49 skipped bytes.
                if (this.numeric) {
                    this.unitCode = this.input.read();
                    this.headerFlags = this.input.read();
                    this.input.skip(2L);
                    final int points = this.readUnsignedShort();
                    if (points > 0) {
                        this.colorPoints = new InflectionPoint[points];
                        for (int i = 0; i < points; ++i) {
                            tempInt = this.readInt();
                            final float value = Float.intBitsToFloat(tempInt);
                            final int red = this.input.read();
                            final int green = this.input.read();
                            final int blue = this.input.read();
                            this.colorPoints[i] = new InflectionPoint(value, red, green, blue);
                        }
                    }
                    // Skips the unused rest of the 448-byte point area. With 10 points, 70 bytes
                    // were read and 378 are skipped.
                    this.input.skip(448 - points * 7);
                    this.metaFloat2 = Float.intBitsToFloat(this.readInt());
                    this.metaFloat1 = Float.intBitsToFloat(this.readInt());
                    this.input.skip(49L);
                }
                else {
                    this.input.skip(511L);
                }
                // This is the last header byte, at offset 1023. The cells start right after it, at
                // offset 1024.
                this.cellType = (byte)this.input.read();
                if (this.floatAsShortMin <= this.floatAsShortMax) {
                    this.floatRangeValid = true;
                }
                // Extent values are cell centres, so n columns span n - 1 cell widths. For
                // example, xmin 0, xmax 100 and 11 columns give a cellSize of 10 and a halfCell of
                // 5. The same cellSize is used for rows.
                this.cellSize = (this.extent.xmax - this.extent.xmin) / (this.cols - 1);
                this.halfCell = this.cellSize / 2.0;
                // The buffer size depends on the cell type, so this call must follow the cellType
                // read above.
                this.allocateBuffer();
                if (this.debugEnabled) {
                    final long endTime = System.currentTimeMillis();
                    System.out.print("--Debug--\t Grid Opened successfully. " + this.gridFilePath);
                    final Date date = new Date(endTime);
                    System.out.println("\t" + date.toString());
                    System.out.println("\t\tElapsed time of opening: " + (endTime - startTime) + " milliseconds.");
                }
                // opened is set only after every header step has succeeded. An exception above
                // leaves it false, so a later open call reads the header again.
                this.opened = true;
                // The header stream is closed here; cell reads open their own stream.
                this.input.close();
            }
        }
        catch (FileNotFoundException e) {
            throw new GridException(e.getMessage());
        }
    }

    public void drop() throws SQLException {
    }

    /**
     * Clears opened, so the accessors report an unopened grid and a later open reads the header
     * again.
     */
    public void close() {
        if (this.opened) {
            this.opened = false;
            this.closed = false;
        }
        System.gc();
    }

    public void create(final Connection conn, final String name) throws GridException {
    }

    public void save() throws SQLException {
    }

    public String getDescription() {
        if (!this.opened) {
            return null;
        }
        return new String(this.description);
    }

    public void setDescription(final String Description) {
    }

    public void setMetaData(final String metaData) {
    }

    /**
     * Joins the quoted dbjparams values from the .tab file. When header flag 0x20 is set, it
     * appends a '#' section. For example, tab text abc, floats 1.5 and 2.0 and bytes 3 and 4 give
     * "abc # 1.5 2.0 3 4". The order is metaFloat1, metaFloat2, metaByte1, metaByte2, the reverse
     * of the order in which each pair was read from the header.
     */
    public String getMetaData() {
        String temp = this.readTabMetaData();
        if (temp == null) {
            temp = "";
        }
        if (this.hasExtendedMeta()) {
            temp = String.valueOf(temp) + " " + "# " + Float.toString(this.metaFloat1) + " " + Float.toString(this.metaFloat2) + " " + Integer.toString(this.metaByte1) + " " + Integer.toString(this.metaByte2);
        }
        return temp;
    }

    private boolean hasExtendedMeta() {
        return (this.headerFlags & 0x20) == 0x20;
    }

    public void setFramework(final DoublePoint upperLeft, final double cellSize, final int cols, final int rows) throws GridException {
    }

    /**
     * Returns a new rectangle built from the centre extent and passed to expand with cellSize on
     * both axes, so callers get a different object from the stored field.
     */
    public DoubleRect getExtent() {
        if (!this.opened) {
            return null;
        }
        final DoubleRect r = new DoubleRect(this.extent);
        r.expand(this.cellSize, this.cellSize);
        return r;
    }

    public void setCoordSys(final String coordSys) {
    }

    public String getCoordSys() {
        if (!this.opened) {
            return null;
        }
        return new String(this.coordSys);
    }

    public int getCols() {
        if (!this.opened) {
            return -1;
        }
        return this.cols;
    }

    public int getRows() {
        if (!this.opened) {
            return -1;
        }
        return this.rows;
    }

    public void setCellTypeByte() throws GridException {
    }

    public boolean isCellTypeByte() {
        return !this.numeric && (this.cellType == 2 || this.cellType == 18);
    }

    public void setCellTypeShort() throws GridException {
    }

    public boolean isCellTypeShort() {
        return !this.numeric && (this.cellType == 0 || this.cellType == 16);
    }

    public void setCellTypeFloatAsShort(final float min, final float max) throws GridException {
    }

    /**
     * For numeric grids the same cellType codes mean something different than for classified
     * grids, which is why each of these predicates also tests numeric.
     */
    public boolean isCellTypeFloatAsShort() {
        return this.numeric && this.cellType == 0;
    }

    public void setCellTypeFloat() throws GridException {
    }

    public boolean isCellTypeFloat() {
        return this.numeric && this.cellType == 2;
    }

    public void setUnitCode(final int unitCode) {
    }

    public int getUnitCode() {
        if (!this.opened) {
            return -1;
        }
        return this.unitCode;
    }

    public void setUnitName(final String unitName) {
    }

    public String getUnitName() {
        if (!this.opened) {
            return null;
        }
        return new String(this.unitName);
    }

    /**
     * Rows count downward from the top. With rows 11, ymin 0 and cellSize 10, y 100 gives (100 +
     * 5) / 10 = 10 and row 0, while y 0 gives row 10. Adding halfCell before truncating picks the
     * nearest centre.
     */
    public int rowFromPoint(final DoublePoint point) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("rowFromPoint: Grid not opened");
        }
        if (point.y < this.extent.ymin - this.halfCell || point.y > this.extent.ymax + this.halfCell) {
            throw new GridException("rowFromPoint: y coord is off the grid range");
        }
        return this.rows - 1 - (int) ((point.y - this.extent.ymin + this.halfCell) / this.cellSize);
    }

    /**
     * Columns count from the left. With xmin 0 and cellSize 10, x 14 gives (14 + 5) / 10 = 1.9,
     * truncated to column 1 (the nearest centre, at x 10), and x 16 gives column 2.
     */
    public int colFromPoint(final DoublePoint point) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("colFromPoint: Grid not opened");
        }
        if (point.x < this.extent.xmin - this.halfCell || point.x > this.extent.xmax + this.halfCell) {
            throw new GridException("colFromPoint: x coord is off the grid range");
        }
        return (int) ((point.x - this.extent.xmin + this.halfCell) / this.cellSize);
    }

    /**
     * This is the inverse of the two lookups above and gives the cell centre. For example, col 3
     * and row 2 in an 11-row grid with xmin 0, ymin 0 and cellSize 10 give (30, 80).
     */
    public DoublePoint pointFromColRow(final int col, final int row) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("pointFromColRow: Grid not opened");
        }
        if (row < 0 || row > this.rows || col < 0 || col > this.cols) {
            throw new GridException("pointFromRowCol: row or col out off range");
        }
        final DoublePoint p = new DoublePoint();
        p.x = col * this.cellSize + this.extent.xmin;
        p.y = (this.rows - 1 - row) * this.cellSize + this.extent.ymin;
        return p;
    }

    public float getFloatAsShortMax() {
        return this.floatAsShortMax;
    }

    public float getFloatAsShortMin() {
        return this.floatAsShortMin;
    }

    public boolean isTilable() {
        return false;
    }

    public void setColsPerTile(final int colsPerTile) throws GridException {
    }

    public int getColsPerTile() {
        return 0;
    }

    public void setRowsPerTile(final int rowsPerTile) throws GridException {
    }

    public int getRowsPerTile() {
        return 0;
    }

    /**
     * Copies a block into cells, with row i of the block starting at i * arrayCols, so arrayCols
     * may be wider than the block. The parameters cols and rows shadow the grid's own fields,
     * which are reached as this.cols and this.rows.
     */
    public void getBytes(final byte[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getBytes: Grid not opened");
        }
        if (arrayCols < cols) {
            throw new GridException("getBytes: arrayCols < cols");
        }
        if (!this.isCellTypeByte()) {
            throw new GridException("getBytes: grid cell is not byte");
        }
        if (startCol + cols > this.cols || startRow + rows > this.rows) {
            throw new GridException("getBytes: Out of Range");
        }
        // With no cell data, the block is zero-filled and the file is not opened.
        if (this.emptyGrid) {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    cells[i * arrayCols + j] = 0;
                }
            }
            return;
        }
        try {
            // r_index is the row's offset inside the current window. When a row falls outside the
            // window, the window is reloaded starting at that row and r_index restarts at 0. For
            // example, with a window holding rows 100 to 361, a request from row 150 reads window
            // rows 50, 51 and so on without reloading. Before the first load the window is empty
            // (end -1), so the first row always triggers loadBuffer.
            int r_index = startRow - this.bufferStartRow;
            for (int i = 0; i < rows; ++i) {
                if (this.isOutsideBuffer(startRow + i)) {
                    this.loadBuffer(startRow + i);
                    r_index = 0;
                }
                for (int j = 0; j < cols; ++j) {
                    // The byte offset is the window row times the full grid width plus the column,
                    // with one byte per cell.
                    cells[i * arrayCols + j] = this.cellBuffer[r_index * this.cols + startCol + j];
                }
                ++r_index;
            }
        }
        catch (Exception e) {
            throw new GridException("getBytes: " + e.getMessage());
        }
    }

    /**
     * Reads 16-bit cells directly. For byte grids it reads through getBytes and widens each value
     * to 0..255.
     */
    public void getShorts(final short[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getShorts: grid not opened");
        }
        if (arrayCols < cols) {
            throw new GridException("getShorts: arrayCols < cols");
        }
        if (!this.isCellTypeShort() && !this.isCellTypeByte()) {
            throw new GridException("getShorts: grid cell is not short or byte");
        }
        if (startCol + cols > this.cols || startRow + rows > this.rows) {
            throw new GridException("getShorts: Out of Range");
        }
        if (this.emptyGrid) {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    cells[i * arrayCols + j] = 0;
                }
            }
            return;
        }
        if (this.isCellTypeShort()) {
            try {
                int r_index = startRow - this.bufferStartRow;
                for (int i = 0; i < rows; ++i) {
                    if (this.isOutsideBuffer(startRow + i)) {
                        this.loadBuffer(startRow + i);
                        r_index = 0;
                    }
                    for (int j = 0; j < cols; ++j) {
                        // Cells are little-endian: for cell index n the low byte is at 2n and the
                        // high byte at 2n + 1, so bytes 0x34 and 0x12 give 0x1234 = 4660. Values
                        // above 32767 become negative after the cast to short.
                        cells[i * arrayCols + j] = (short)((this.cellBuffer[2 * (this.cols * r_index + startCol + j) + 1] & 0xFF) * 256 + (this.cellBuffer[2 * (r_index * this.cols + startCol + j)] & 0xFF));
                    }
                    ++r_index;
                }
            }
            catch (Exception e) {
                throw new GridException("getShorts: +" + e.toString());
            }
        }
        else {
            // buf matches cells in length, so getBytes uses the same arrayCols layout. Every
            // element of cells is then rewritten from buf, so a byte -1 becomes 255 and positions
            // outside the requested block end up 0.
            byte[] buf = new byte[cells.length];
            this.getBytes(buf, arrayCols, startCol, startRow, cols, rows);
            for (int i = 0; i < buf.length; ++i) {
                cells[i] = (short)(buf[i] & 0xFF);
            }
            buf = null;
        }
    }

    /**
     * Uses the same window logic as getShorts, but values go into an int array and stay unsigned,
     * 0 to 65535. It also serves the scaled 16-bit codes that getFloats converts.
     */
    public void getUShorts(final int[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getUShorts: grid not opened");
        }
        if (arrayCols < cols) {
            throw new GridException("getUShorts: arrayCols < cols");
        }
        if (!this.isCellTypeShort() && !this.isCellTypeFloatAsShort()) {
            throw new GridException("getUShorts: grid cell is not short");
        }
        if (startCol + cols > this.cols || startRow + rows > this.rows) {
            throw new GridException("getUShorts: Out of Range");
        }
        if (this.emptyGrid) {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    cells[i * arrayCols + j] = 0;
                }
            }
            return;
        }
        try {
            int r_index = startRow - this.bufferStartRow;
            for (int i = 0; i < rows; ++i) {
                if (this.isOutsideBuffer(startRow + i)) {
                    this.loadBuffer(startRow + i);
                    r_index = 0;
                }
                for (int j = 0; j < cols; ++j) {
                    cells[i * arrayCols + j] = (this.cellBuffer[2 * (this.cols * r_index + startCol + j) + 1] & 0xFF) * 256 + (this.cellBuffer[2 * (r_index * this.cols + startCol + j)] & 0xFF);
                }
                ++r_index;
            }
        }
        catch (Exception e) {
            throw new GridException("getUShorts: +" + e.toString());
        }
    }

    /**
     * Returns floats for both numeric cell types. Missing cells come back as -2.0E37f, and the
     * interpolation treats any value at or below -1.0E37 as no data.
     */
    public void getFloats(final float[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getFloats: grid not opened");
        }
        if (arrayCols < cols) {
            throw new GridException("getFloats: arrayCols < cols");
        }
        if (!this.isCellTypeFloat() && !this.isCellTypeFloatAsShort()) {
            throw new GridException("getFloats: grid cell is not float");
        }
        // Empty grids return the no-data value rather than 0, unlike the integer getters.
        if (this.emptyGrid) {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    cells[i * arrayCols + j] = -2.0E37f;
                }
            }
            return;
        }
        // For scaled codes, 0 means no data, and a code v from 1 to 65535 maps linearly onto
        // floatAsShortMin..floatAsShortMax. With min 0 and max 100, code 1 gives 0, code 65535
        // gives 100, and code 32768 gives 32767 * 100 / 65534 = 50.
        if (!this.isCellTypeFloat()) {
            // temp matches cells in length, so getUShorts writes the block at the same arrayCols
            // positions that are read below.
            final int[] temp = new int[cells.length];
            this.getUShorts(temp, arrayCols, startCol, startRow, cols, rows);
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    if (temp[i * arrayCols + j] != 0) {
                        cells[i * arrayCols + j] = (temp[i * arrayCols + j] - 1) * (this.floatAsShortMax - this.floatAsShortMin) / 65534.0f + this.floatAsShortMin;
                    }
                    else {
                        cells[i * arrayCols + j] = -2.0E37f;
                    }
                }
            }
        }
        else {
            try {
                int r_index = startRow - this.bufferStartRow;
                for (int i = 0; i < rows; ++i) {
                    if (this.isOutsideBuffer(startRow + i)) {
                        this.loadBuffer(startRow + i);
                        r_index = 0;
                    }
                    for (int j = 0; j < cols; ++j) {
                        // Four little-endian bytes per cell are assembled into IEEE float bits,
                        // with the least significant byte at 4n.
                        cells[i * arrayCols + j] = Float.intBitsToFloat(((this.cellBuffer[4 * (this.cols * r_index + startCol + j) + 3] & 0xFF) << 24) + ((this.cellBuffer[4 * (this.cols * r_index + startCol + j) + 2] & 0xFF) << 16) + ((this.cellBuffer[4 * (this.cols * r_index + startCol + j) + 1] & 0xFF) << 8) + (this.cellBuffer[4 * (r_index * this.cols + startCol + j)] & 0xFF));
                    }
                    ++r_index;
                }
            }
            catch (Exception e) {
                throw new GridException("getUShorts: +" + e.toString());
            }
        }
    }

    /**
     * For numeric grids, finds the four cell centres around the point (UL, UR, BL, BR), reads each
     * value through getFloats and interpolates between them. For classified grids with number
     * values, returns the dictionary value for the id in the nearest cell. Any other grid returns
     * NaN.
     */
    public float getFloatAtPoint(final DoublePoint point) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getFloatAtPoint: grid not opened");
        }
        final Pnt3D UR = new Pnt3D();
        final Pnt3D UL = new Pnt3D();
        final Pnt3D BL = new Pnt3D();
        final Pnt3D BR = new Pnt3D();
        Pnt3D pick = new Pnt3D();
        final float[] buf = new float[1];
        // Uses the same half-cell margin as colFromPoint and rowFromPoint.
        if (point.x < this.extent.xmin - this.halfCell || point.x > this.extent.xmax + this.halfCell || point.y < this.extent.ymin - this.halfCell || point.y > this.extent.ymax + this.halfCell) {
            throw new GridException("getFloatAtPoint: point is off the grid");
        }
        if (this.isNumeric()) {
            int col;
            // col is the column of the centre at or to the left of the point. Left of the first
            // centre, column 0 is used and UL.x is placed one cell further left.
            if (point.x < this.extent.xmin) {
                col = 0;
                UL.x = this.extent.xmin - this.cellSize;
            }
            else {
                col = (int) ((point.x - this.extent.xmin) / this.cellSize);
                UL.x = this.extent.xmin + col * this.cellSize;
            }
            int row;
            // row is the row of the centre above the point, with rows counting down from the top.
            // With 11 rows, ymin 0, ymax 100 and cellSize 10, y 23 gives 11 - 2 - 2 = 7 and UL.y
            // 30, so BL is row 8 at y 20. Below the bottom centre, the last row is used.
            if (point.y < this.extent.ymin) {
                row = this.rows - 1;
                UL.y = this.extent.ymin - this.cellSize;
            }
            else {
                row = this.rows - 2 - (int) ((point.y - this.extent.ymin) / this.cellSize);
                UL.y = this.extent.ymax - row * this.cellSize;
            }
            try {
                // At the top centre row becomes -1; for example, y 100 gives 11 - 2 - 10. Row 0 is
                // read instead, and the increment below makes BL read row 0 as well.
                if (row < 0) {
                    this.getFloats(buf, 1, col, 0, 1, 1);
                }
                else {
                    this.getFloats(buf, 1, col, row, 1, 1);
                }
                UL.z = buf[0];
                // Left of the first centre, on the last centre or past the last column there is no
                // right neighbour to read, so the left values stand in for the right.
                if (point.x > this.extent.xmax || point.x < this.extent.xmin || col + 1 >= this.cols) {
                    UR.z = UL.z;
                }
                else {
                    if (row < 0) {
                        this.getFloats(buf, 1, col + 1, 0, 1, 1);
                    }
                    else {
                        this.getFloats(buf, 1, col + 1, row, 1, 1);
                    }
                    UR.z = buf[0];
                }
                // The lower pair uses the next row down. Below the bottom centre, row already is
                // the last row, so the upper and lower reads share it.
                if (!(point.y < this.extent.ymin)) {
                    ++row;
                }
                this.getFloats(buf, 1, col, row, 1, 1);
                BL.z = buf[0];
                // Uses the same right-edge rule as the upper pair.
                if (point.x > this.extent.xmax || point.x < this.extent.xmin || col + 1 >= this.cols) {
                    BR.z = BL.z;
                }
                else {
                    this.getFloats(buf, 1, col + 1, row, 1, 1);
                    BR.z = buf[0];
                }
            }
            catch (Exception e) {
                throw new GridException("getFloatAtPoint: " + e.getMessage());
            }
            pick = new Pnt3D();
            pick.x = point.x;
            pick.y = point.y;
            // UR, BL and BR values at or below -1.0E37 are replaced by the float -2.0E37f widened
            // to double. The corner positions are derived from UL, so the corners form a square of
            // side cellSize.
            if (BR.z <= -1.0E37f) {
                BR.z = -1.9999999867631625E37;
            }
            UR.x = UL.x + this.cellSize;
            UR.y = UL.y;
            if (UR.z <= -1.0E37f) {
                UR.z = -1.9999999867631625E37;
            }
            BL.x = UL.x;
            BL.y = UL.y - this.cellSize;
            if (BL.z <= -1.0E37f) {
                BL.z = -1.9999999867631625E37;
            }
            BR.x = UL.x + this.cellSize;
            BR.y = UL.y - this.cellSize;
            if (BR.z <= -1.0E37f) {
                BR.z = -1.9999999867631625E37;
            }
            // Unit code 64 marks angular values, which wrap around at 360 degrees.
            if (this.getUnitCode() == 64) {
                this.interpolateAngular(pick, UL, UR, BL, BR);
            }
            else {
                this.interpolateLinear(pick, UL, UR, BL, BR);
            }
            return (float) pick.z;
        }
        // For classified grids whose dictionary holds numbers, the nearest cell's id is matched
        // against the order field of each entry.
        if (this.isGridColorClassificationNum()) {
            final int col = this.colFromPoint(point);
            final int row = this.rowFromPoint(point);
            final short[] shBuf = new short[1];
            try {
                this.getShorts(shBuf, 1, col, row, 1, 1);
                final short id = shBuf[0];
                float fCode;
                // Id 0 means no class and yields the no-data value. On an empty grid getShorts
                // returns 0, so this path is taken and the dictionary, which is null for empty
                // grids, is not needed.
                if (id == 0) {
                    fCode = -2.0E37f;
                }
                else {
                    // Called for its side effect of filling colorClassifications; the returned
                    // Vector is discarded.
                    if (this.colorClassifications == null) {
                        this.getGridColorClassifications();
                    }
                    // The fast path works when entries are stored in id order, so that entry 5 has
                    // order 5. Otherwise a linear search looks for the matching order, and an id
                    // with no entry yields the no-data value.
                    if (this.colorClassifications.length > id && this.colorClassifications[id].getOrder() == id) {
                        fCode = (float) this.colorClassifications[id].getNumericValue();
                    }
                    else {
                        int i;
                        for (i = 0; i < this.colorClassifications.length && this.colorClassifications[i].getOrder() != id; ++i) {}
                        if (i >= this.colorClassifications.length) {
                            fCode = -2.0E37f;
                        }
                        else {
                            fCode = (float) this.colorClassifications[i].getNumericValue();
                        }
                    }
                }
                return fCode;
            }
            catch (Exception e) {
                throw new GridException("BufferedNwGrid.getFloatAtPoint: " + e.toString());
            }
        }
        return Float.NaN;
    }

    /**
     * Looks up the nearest cell in byte-id grids. The point is mapped with colFromPoint and
     * rowFromPoint, which throw for points more than half a cell outside the extent.
     */
    public byte getByteAtPoint(final DoublePoint p) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getByteAtPoint: grid not opened");
        }
        if (!this.isCellTypeByte() || !this.isClassified()) {
            throw new GridException("BufferedNwGrid.getByteAtPoint: wrong grid type");
        }
        final byte[] buf = new byte[1];
        this.getBytes(buf, 1, this.colFromPoint(p), this.rowFromPoint(p), 1, 1);
        return buf[0];
    }

    /**
     * Works like getByteAtPoint for 16-bit ids; ids above 32767 come back negative because of the
     * short cast.
     */
    public short getShortAtPoint(final DoublePoint p) throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getShortAtPoint: grid not opened");
        }
        if (!this.isCellTypeShort() || !this.isClassified()) {
            throw new GridException("BufferedNwGrid.getShortAtPoint: wrong grid type");
        }
        final short[] buf = new short[1];
        this.getShorts(buf, 1, this.colFromPoint(p), this.rowFromPoint(p), 1, 1);
        return buf[0];
    }

    public void setBytes(final byte[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
    }

    public void setShorts(final short[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
    }

    public void setUShorts(final int[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
    }

    public void setFloats(final float[] cells, final int arrayCols, final int startCol, final int startRow, final int cols, final int rows) throws GridException {
    }

    public void setGridColorPoints(final Vector gridColorPoints) throws GridException {
    }

    public void setGridColorClassifications(final Vector gridColorClasses) throws GridException {
    }

    public boolean isNumeric() {
        if (!this.opened) {
            return false;
        }
        return this.numeric;
    }

    public void setNumeric() throws GridException {
    }

    /**
     * Once opened, a grid is either numeric or classified; before open both report false.
     */
    public boolean isClassified() {
        if (!this.opened) {
            return false;
        }
        return !this.isNumeric();
    }

    public void setClassified() throws GridException {
    }

    /**
     * Classified grids with cell type 0 or 2 carry text values in the dictionary, and those with
     * 16 or 18 carry numbers. The dictionary reader makes the same choice from bit 0x10.
     */
    public boolean isGridColorClassificationText() {
        return !this.numeric && (this.cellType == 0 || this.cellType == 2);
    }

    public void setGridColorClassificationText() throws GridException {
    }

    public boolean isGridColorClassificationNum() {
        return !this.numeric && (this.cellType == 16 || this.cellType == 18);
    }

    public void setGridColorClassificationNum() throws GridException {
    }

    /**
     * Turns the dictionary into GridColorClassification objects in file order, setting text or
     * number according to the cell type, plus colour and order. Returns null for an empty grid.
     * Read failures are wrapped in GridException, and because colorClassifications stays null
     * after a failure, the next call reads again.
     */
    public Vector getGridColorClassifications() throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getGridColorClassifications: grid not open");
        }
        if (this.numeric) {
            throw new GridException("getGridColorClassifications: cannot be called for numeric grid.");
        }
        if (this.emptyGrid) {
            return null;
        }
        if (this.colorClassifications == null) {
            try {
                this.colorClassifications = this.readGridColorClassifications();
            }
            catch (Exception e) {
                throw new GridException("getGridColorClassifications: " + e.toString());
            }
        }
        final Vector vec = new Vector(this.colorClassifications.length);
        for (int i = 0; i < this.colorClassifications.length; ++i) {
            final GridColorClassification gcc = new GridColorClassification();
            try {
                if (this.isGridColorClassificationText()) {
                    gcc.setText(this.colorClassifications[i].getStringValue());
                }
                else {
                    gcc.setNum(this.colorClassifications[i].getNumericValue());
                }
            }
            catch (Exception e) {
                throw new GridException("getGridColorClassification: " + e.toString());
            }
            gcc.setColor(this.colorClassifications[i].getColor());
            gcc.setValue(this.colorClassifications[i].getOrder());
            vec.addElement(gcc);
        }
        return vec;
    }

    /**
     * Builds one GridColorPoint per header colour point, in header order.
     */
    public Vector getGridColorPoints() throws GridException {
        if (!this.opened || this.closed) {
            throw new GridException("getGridColorPoints: grid not open");
        }
        if (!this.numeric) {
            throw new GridException("getGridColorPoints: cannot be called for classified grid.");
        }
        final Vector vec = new Vector(this.colorPoints.length);
        for (int i = 0; i < this.colorPoints.length; ++i) {
            final GridColorPoint gcp = new GridColorPoint();
            gcp.setValue(this.colorPoints[i].getZValue());
            gcp.setColor(this.colorPoints[i].getColor());
            vec.addElement(gcp);
        }
        return vec;
    }

    /**
     * Returns the data file path found through the .tab file, not the .tab path passed to open.
     */
    public String getName() {
        if (!this.opened) {
            return null;
        }
        return this.gridFilePath;
    }

    public Connection getConnection() {
        return null;
    }

    // Finds the data file named by the quoted "File" entry of the .tab file.
    private String findDataFileName(final String name) throws IOException {
        // Scans lines until one contains "file " in any case, then takes the text between the
        // first two double quotes after it (character 34). A relative name is resolved against the
        // .tab file's directory, so a .tab in directory D naming "x.grd" gives D, the separator,
        // then x.grd. With no such line, or when the .tab file cannot be opened, it returns null.
        try {
            final File TabFile = new File(name);
            final BufferedReader tab = new BufferedReader(new FileReader(TabFile));
            boolean EOF = false;
            while (!EOF) {
                try {
                    String GridName = tab.readLine();
                    if (GridName == null) {
                        break;
                    }
                    int i;
                    if ((i = GridName.toLowerCase().indexOf("file ")) != -1) {
                        final int indexStart = GridName.indexOf(34, i);
                        final int indexEnd = GridName.indexOf(34, indexStart + 1);
                        GridName = GridName.substring(indexStart + 1, indexEnd);
                        final File file = new File(GridName);
                        if (file.isAbsolute()) {
                            tab.close();
                            return GridName;
                        }
                        tab.close();
                        return String.valueOf(TabFile.getParent()) + File.separator + GridName;
                    }
                    else {
                        continue;
                    }
                }
                catch (EOFException e) {
                    EOF = true;
                    continue;
                }
            }
            tab.close();
            return null;
        }
        catch (FileNotFoundException e2) {
            System.err.println(e2);
            return null;
        }
    }

    /**
     * Collects, from every line containing "dbjparams in any case, the text between the first two
     * double quotes in the part after the first '='. For example, "dbjparams" = "a b" contributes
     * a b. Values from several lines are joined with no separator. Returns null when nothing is
     * found or the file cannot be read.
     */
    private String readTabMetaData() {
        try {
            final File TabFile = new File(this.tabFilePath);
            final BufferedReader tab = new BufferedReader(new FileReader(TabFile));
            boolean EOF = false;
            String metaString = "";
            while (!EOF) {
                try {
                    String tmp = tab.readLine();
                    if (tmp == null) {
                        break;
                    }
                    int i;
                    if ((i = tmp.toLowerCase().indexOf("\"dbjparams")) != -1) {
                        final StringTokenizer st = new StringTokenizer(tmp, "=");
                        st.nextToken();
                        tmp = st.nextToken();
                        final int indexStart = tmp.indexOf(34);
                        final int indexEnd = tmp.indexOf(34, indexStart + 1);
                        metaString = String.valueOf(metaString) + tmp.substring(indexStart + 1, indexEnd);
                    }
                }
                catch (EOFException e) {
                    EOF = true;
                }
                catch (IOException ioe) {
                    System.out.println("ReadMetaDataFromTab: " + ioe.getMessage());
                }
            }
            tab.close();
            if (metaString == null || metaString.length() == 0) {
                return null;
            }
            return metaString;
        }
        catch (FileNotFoundException e2) {
            System.err.println(e2);
            return null;
        }
        catch (IOException ioe) {
            System.out.println("ReadMetaDataFromTab: " + ioe.getMessage());
            return null;
        }
    }

    // Little-endian 32-bit integer.
    private int readInt() throws IOException {
        final int byte1 = this.input.read();
        final int byte2 = this.input.read();
        final int byte3 = this.input.read();
        final int byte4 = this.input.read();
        // Each read returns 0..255, so the shifted bytes do not overlap. byte4 reaches the sign
        // bit, so values with the top bit set come out negative, as intBitsToFloat needs.
        return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1;
    }

    // Little-endian 16-bit unsigned value.
    private int readUnsignedShort() throws IOException {
        final int byte1 = this.input.read();
        final int byte2 = this.input.read();
        // The result lies in 0..65535 because read returns unsigned bytes; for example, bytes 0x0B
        // and 0x00 give 11.
        return (byte2 << 8) + byte1;
    }

    // Little-endian 64-bit value.
    private long readLong() throws IOException {
        final long byte1 = this.input.read();
        final long byte2 = this.input.read();
        final long byte3 = this.input.read();
        final long byte4 = this.input.read();
        final long byte5 = this.input.read();
        final long byte6 = this.input.read();
        final long byte7 = this.input.read();
        final long byte8 = this.input.read();
        // The bytes are held as long before shifting, so shifts of 32 and more keep the upper
        // bytes.
        return (byte8 << 56) + (byte7 << 48) + (byte6 << 40) + (byte5 << 32) + (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1;
    }

    /**
     * Interpolates angles in degrees. It first shifts values by 360 so that neighbours differ by
     * at most 180: 350 and 20 become 350 and 380, and their midpoint 365 is returned as 5. With
     * all four corners valid the interpolation is bilinear. With one corner missing it
     * interpolates inside the triangle of the other three and returns no data outside it. With two
     * or more missing it returns no data.
     */
    private double interpolateAngular(final Pnt3D pick, final Pnt3D TL, final Pnt3D TR, final Pnt3D BL, final Pnt3D BR) {
        // Shifting a no-data value by 360 leaves it far below -1.0E37, so it still counts as
        // missing.
        if (TL.z - BL.z > 180.0) {
            BL.z += 360.0;
        }
        else if (TL.z - BL.z < -180.0) {
            BL.z -= 360.0;
        }
        if (TR.z - BR.z > 180.0) {
            BR.z += 360.0;
        }
        else if (TR.z - BR.z < -180.0) {
            BR.z -= 360.0;
        }
        // The right column is aligned to TL only when both top values are real, and BR moves with
        // TR so the pair in that column stays consistent.
        if (TL.z > -1.0E37f && TR.z > -1.0E37f) {
            if (TL.z - TR.z > 180.0) {
                TR.z += 360.0;
                BR.z += 360.0;
            }
            else if (TL.z - TR.z < -180.0) {
                TR.z -= 360.0;
                BR.z -= 360.0;
            }
        }
        // Bilinear step: dYRatio is 0 at the bottom row and 1 at the top. Each side is
        // interpolated with it, then the result is interpolated across between the two side
        // values.
        if (TL.z > -1.0E37f && BL.z > -1.0E37f && TR.z > -1.0E37f && BR.z > -1.0E37f) {
            final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
            final double dVL = BL.z + dYRatio * (TL.z - BL.z);
            final double dVR = BR.z + dYRatio * (TR.z - BR.z);
            pick.z = dVL + (pick.x - BL.x) / (BR.x - BL.x) * (dVR - dVL);
            pick.z = this.normalizeAngle(pick.z);
            return pick.z;
        }
        // With three valid corners, dXDiag is where the diagonal through the missing corner's two
        // neighbours crosses the point's height. With TL, BL and TR valid, the diagonal runs from
        // BL to TR, so at dYRatio 0.5 it lies half a cell right of BL, and points at or left of it
        // are inside the triangle.
        if (TL.z > -1.0E37f) {
            if (BL.z > -1.0E37f) {
                final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
                final double dVL = BL.z + dYRatio * (TL.z - BL.z);
                if (TR.z > -1.0E37f) {
                    final double dXDiag = BL.x + dYRatio * (BR.x - BL.x);
                    if (pick.x <= dXDiag) {
                        final double dVDiag = BL.z + dYRatio * (TR.z - BL.z);
                        // At BL itself dXDiag equals BL.x, and this check avoids the 0/0 the
                        // formula would give there.
                        if (pick.x - dXDiag != 0.0) {
                            pick.z = dVL + (pick.x - BL.x) / (dXDiag - BL.x) * (dVDiag - dVL);
                        }
                        else {
                            pick.z = dVDiag;
                        }
                        pick.z = this.normalizeAngle(pick.z);
                        return pick.z;
                    }
                    pick.z = -1.9999999867631625E37;
                    return pick.z;
                }
                else {
                    // Here TR is missing, so the triangle is TL, BL, BR and its diagonal runs from
                    // TL down to BR. dXDiag uses 1 - dYRatio because that diagonal moves left as
                    // the point moves up.
                    if (BR.z <= -1.0E37f) {
                        pick.z = -1.9999999867631625E37;
                        return pick.z;
                    }
                    final double dXDiag = BL.x + (1.0 - dYRatio) * (BR.x - BL.x);
                    if (pick.x <= dXDiag) {
                        final double dVDiag = BR.z + dYRatio * (TL.z - BR.z);
                        if (pick.x - dXDiag != 0.0) {
                            pick.z = dVL + (pick.x - BL.x) / (dXDiag - BL.x) * (dVDiag - dVL);
                        }
                        else {
                            pick.z = dVDiag;
                        }
                        pick.z = this.normalizeAngle(pick.z);
                        return pick.z;
                    }
                    pick.z = -1.9999999867631625E37;
                    return pick.z;
                }
            }
            else {
                // With BL missing, the triangle is TL, TR, BR, valid at or right of the TL–BR
                // diagonal.
                if (TR.z <= -1.0E37f || BR.z <= -1.0E37f) {
                    pick.z = -1.9999999867631625E37;
                    return pick.z;
                }
                final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
                final double dVR = BR.z + dYRatio * (TR.z - BR.z);
                final double dXDiag = BL.x + (1.0 - dYRatio) * (BR.x - BL.x);
                if (pick.x >= dXDiag) {
                    final double dVDiag = BR.z + dYRatio * (TL.z - BR.z);
                    if (pick.x - dXDiag != 0.0) {
                        pick.z = dVDiag + (pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag);
                    }
                    else {
                        pick.z = dVDiag;
                    }
                    pick.z = this.normalizeAngle(pick.z);
                    return pick.z;
                }
                pick.z = -1.9999999867631625E37;
                return pick.z;
            }
        }
        else {
            // With TL missing, the triangle is BL, TR, BR, valid at or right of the BL–TR
            // diagonal.
            if (BL.z <= -1.0E37f || TR.z <= -1.0E37f || BR.z <= -1.0E37f) {
                pick.z = -1.9999999867631625E37;
                return pick.z;
            }
            final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
            final double dVR = BR.z + dYRatio * (TR.z - BR.z);
            final double dXDiag = BL.x + dYRatio * (BR.x - BL.x);
            if (pick.x >= dXDiag) {
                final double dVDiag = BL.z + dYRatio * (TR.z - BL.z);
                if (pick.x - dXDiag != 0.0) {
                    pick.z = dVDiag + (pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag);
                }
                else {
                    pick.z = dVDiag;
                }
                pick.z = this.normalizeAngle(pick.z);
                return pick.z;
            }
            pick.z = -1.9999999867631625E37;
            return pick.z;
        }
    }

    /**
     * Applies a single wrap: 365 becomes 5 and -10 becomes 350, while exactly 360 is kept.
     */
    private double normalizeAngle(double angle) {
        if (angle > 360.0) {
            angle -= 360.0;
        }
        else if (angle < 0.0) {
            angle += 360.0;
        }
        return angle;
    }

    /**
     * Handles corners like interpolateAngular but without the 360 wrapping. Points outside the
     * triangle of three valid corners, and any point with fewer than three valid corners, take the
     * value of the nearest corner instead of no data. The result is left in pick.z.
     */
    private short interpolateLinear(final Pnt3D pick, final Pnt3D TL, final Pnt3D TR, final Pnt3D BL, final Pnt3D BR) {
        if (TL.z > -1.0E37f && BL.z > -1.0E37f && TR.z > -1.0E37f && BR.z > -1.0E37f) {
            final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
            final double dVL = BL.z + dYRatio * (TL.z - BL.z);
            final double dVR = BR.z + dYRatio * (TR.z - BR.z);
            pick.z = dVL + (pick.x - BL.x) / (BR.x - BL.x) * (dVR - dVL);
            return 0;
        }
        // All four corners are counted, so three valid corners are needed before the triangle
        // branches run.
        int numofNonNull = 0;
        if (TL.z > -1.0E37f) {
            ++numofNonNull;
        }
        if (BL.z > -1.0E37f) {
            ++numofNonNull;
        }
        if (TR.z > -1.0E37f) {
            ++numofNonNull;
        }
        if (BR.z > -1.0E37f) {
            ++numofNonNull;
        }
        if (numofNonNull > 2) {
            if (TL.z > -1.0E37f) {
                if (BL.z > -1.0E37f) {
                    final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
                    final double dVL = BL.z + dYRatio * (TL.z - BL.z);
                    if (TR.z > -1.0E37f) {
                        final double dXDiag = BL.x + dYRatio * (BR.x - BL.x);
                        if (pick.x <= dXDiag) {
                            final double dVDiag = BL.z + dYRatio * (TR.z - BL.z);
                            if (pick.x - dXDiag != 0.0) {
                                pick.z = dVL + (pick.x - BL.x) / (dXDiag - BL.x) * (dVDiag - dVL);
                            }
                            else {
                                pick.z = dVDiag;
                            }
                            return 0;
                        }
                        this.pickNearestCorner(pick, TL, TR, BL, BR);
                        return 0;
                    }
                    else if (BR.z > -1.0E37f) {
                        // With BR valid and TR missing, the diagonal runs from TL to BR, so the
                        // left triangle is TL, BL, BR.
                        final double dXDiag = BL.x + (1.0 - dYRatio) * (BR.x - BL.x);
                        if (pick.x <= dXDiag) {
                            final double dVDiag = BR.z + dYRatio * (TL.z - BR.z);
                            if (pick.x - dXDiag != 0.0) {
                                pick.z = dVL + (pick.x - BL.x) / (dXDiag - BL.x) * (dVDiag - dVL);
                            }
                            else {
                                pick.z = dVDiag;
                            }
                            return 0;
                        }
                        this.pickNearestCorner(pick, TL, TR, BL, BR);
                        return 0;
                    }
                }
                else if (TR.z > -1.0E37f && BR.z > -1.0E37f) {
                    // With BL missing, the triangle is TL, TR, BR, to the right of the TL–BR
                    // diagonal.
                    final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
                    final double dVR = BR.z + dYRatio * (TR.z - BR.z);
                    final double dXDiag = BL.x + (1.0 - dYRatio) * (BR.x - BL.x);
                    if (pick.x >= dXDiag) {
                        final double dVDiag = BR.z + dYRatio * (TL.z - BR.z);
                        if (pick.x - dXDiag != 0.0) {
                            pick.z = dVDiag + (pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag);
                        }
                        else {
                            pick.z = dVDiag;
                        }
                        return 0;
                    }
                    this.pickNearestCorner(pick, TL, TR, BL, BR);
                    return 0;
                }
            }
            else if (BL.z > -1.0E37f && TR.z > -1.0E37f && BR.z > -1.0E37f) {
                // With TL missing, the triangle is BL, TR, BR, to the right of the BL–TR diagonal.
                final double dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
                final double dVR = BR.z + dYRatio * (TR.z - BR.z);
                final double dXDiag = BL.x + dYRatio * (BR.x - BL.x);
                if (pick.x >= dXDiag) {
                    final double dVDiag = BL.z + dYRatio * (TR.z - BL.z);
                    if (pick.x - dXDiag != 0.0) {
                        pick.z = dVDiag + (pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag);
                    }
                    else {
                        pick.z = dVDiag;
                    }
                    return 0;
                }
                this.pickNearestCorner(pick, TL, TR, BL, BR);
                return 0;
            }
            pick.z = 0.0;
            return 1;
        }
        this.pickNearestCorner(pick, TL, TR, BL, BR);
        return 0;
    }

    /**
     * Copies the z of the corner closest to the point, comparing squared distances. Validity is
     * not checked, so the chosen value may be the no-data value. Ties favour TR over TL and keep
     * the earlier choice against BL and BR, so a point at the cell's centre, equidistant from all
     * four, takes TR.
     */
    private void pickNearestCorner(final Pnt3D pick, final Pnt3D TL, final Pnt3D TR, final Pnt3D BL, final Pnt3D BR) {
        double dDelX = pick.x - TL.x;
        double dDelY = pick.y - TL.y;
        final double dDistTLsq = dDelX * dDelX + dDelY * dDelY;
        dDelX = pick.x - TR.x;
        dDelY = pick.y - TR.y;
        final double dDistTRsq = dDelX * dDelX + dDelY * dDelY;
        double dDistMinsq;
        if (dDistTLsq < dDistTRsq) {
            dDistMinsq = dDistTLsq;
            pick.z = TL.z;
        }
        else {
            dDistMinsq = dDistTRsq;
            pick.z = TR.z;
        }
        dDelX = pick.x - BL.x;
        dDelY = pick.y - BL.y;
        final double dDistBLsq = dDelX * dDelX + dDelY * dDelY;
        if (dDistBLsq < dDistMinsq) {
            dDistMinsq = dDistBLsq;
            pick.z = BL.z;
        }
        dDelX = pick.x - BR.x;
        dDelY = pick.y - BR.y;
        final double dDistBRsq = dDelX * dDelX + dDelY * dDelY;
        if (dDistBRsq < dDistMinsq) {
            pick.z = BR.z;
        }
    }

    /**
     * Reads the dictionary that follows the cell block. It starts at 1024 + cols * rows * step,
     * where step is the bytes per cell, so a 100 by 50 grid of 16-bit ids starts at 1024 + 10000 =
     * 11024. A 2-byte entry count comes first.
     */
    private DictionaryEntry[] readGridColorClassifications() throws GridException, IOException {
        if (!this.opened) {
            throw new GridException("getDictionaries: grid not opened");
        }
        int step = 1;
        if (this.isNumeric()) {
            throw new GridException("getDictionaries: Invalid Grid Format");
        }
        if (this.cellType == 0 || this.cellType == 16) {
            step = 2;
        }
        else {
            if (this.cellType != 2 && this.cellType != 18) {
                throw new GridException("getDictionaries: Wrong Data Type");
            }
            step = 1;
        }
        this.input = new BufferedInputStream(new FileInputStream(this.gridFilePath));
        this.input.skip(1024 + this.cols * this.rows * step);
        final DictionaryEntry[] dict = new DictionaryEntry[this.readUnsignedShort()];
        for (int i = 0; i < dict.length; ++i) {
            // Each entry has a 2-byte order, a skipped byte, red, green and blue, another skipped
            // byte, then either a 2-byte length followed by that many one-byte characters or an
            // 8-byte double. Java evaluates the three read calls left to right, so they take red,
            // green and blue in file order.
            final int order = this.readUnsignedShort();
            this.input.skip(1L);
            final Color rgb = new Color(this.input.read(), this.input.read(), this.input.read());
            this.input.skip(1L);
            if ((this.cellType & 0x10) == 0x0) {
                String value = "";
                for (int length = this.readUnsignedShort(), j = 0; j < length; ++j) {
                    value = String.valueOf(value) + (char)this.input.read();
                }
                dict[i] = new DictionaryEntry(order, rgb, value);
            }
            else {
                dict[i] = new DictionaryEntry(order, rgb, Double.longBitsToDouble(this.readLong()));
            }
        }
        this.input.close();
        return dict;
    }

    /**
     * Chooses how many whole rows fit the cell budget: for 1000 columns, 262144 / 1000 gives 262
     * rows, at least 1 and at most rows. A cell takes 1 byte for byte ids, 4 for floats and 2
     * otherwise, so that 1000-column float grid gets 262 * 1000 * 4 = 1048000 bytes. The window
     * starts empty (start 0, end -1), so the first read loads it.
     */
    private void allocateBuffer() {
        this.bufferRowCount = (int)((double)this.maxBufferBytes / this.cols);
        this.bufferRowCount = ((this.bufferRowCount < 1) ? 1 : this.bufferRowCount);
        if (this.rows < this.bufferRowCount) {
            this.bufferRowCount = this.rows;
        }
        int k = 2;
        if (this.isCellTypeByte()) {
            k = 1;
        }
        else if (this.isCellTypeFloat()) {
            k = 4;
        }
        this.cellBuffer = new byte[this.cols * this.bufferRowCount * k];
        this.bufferStartRow = 0;
        this.bufferEndRow = -1;
    }

    /**
     * Fills the window starting at startRow from a freshly opened stream, skipping the 1024-byte
     * header and startRow full rows. The end row is clipped to the last grid row: with 600 rows
     * and a 262-row window, loading at row 500 reads rows 500 to 599 only. k must match
     * allocateBuffer's choice so that offsets agree with the buffer size.
     */
    private void loadBuffer(final int startRow) throws IOException {
        this.bufferStartRow = startRow;
        this.bufferEndRow = startRow + this.bufferRowCount - 1;
        this.bufferEndRow = ((this.bufferEndRow < this.rows) ? this.bufferEndRow : (this.rows - 1));
        int k = 2;
        if (this.isCellTypeByte()) {
            k = 1;
        }
        else if (this.isCellTypeFloat()) {
            k = 4;
        }
        this.input = new BufferedInputStream(new FileInputStream(this.gridFilePath));
        this.input.skip(1024 + this.bufferStartRow * this.cols * k);
        this.input.read(this.cellBuffer, 0, (this.bufferEndRow - this.bufferStartRow + 1) * this.cols * k);
        this.input.close();
    }

    /**
     * Both bounds are inclusive, and the empty starting window (0 to -1) reports every row as
     * outside.
     */
    private boolean isOutsideBuffer(final int startRow) {
        return startRow > this.bufferEndRow || startRow < this.bufferStartRow;
    }
}
