/*
 * Gives read-only Grid access to a raster described by a TAB file. open reads the TAB file for the
 * grid file it names. A .grs file is parsed as a little-endian header that lists layers and a
 * table of tile files, with one BufferedNwGridReader per tile. Any other file makes the TAB file
 * itself be opened as a single BufferedNwGridReader covering the whole grid. Tile readers are
 * opened on first use, tracked in layerLoaded, and located by the index layer * tileColCount *
 * tileRowCount + tileRow * tileColCount + tileCol. Block reads split a request across the tiles it
 * overlaps, and point reads pass the world point to one tile; setters and write methods do
 * nothing.
 */
package com.brilelio.grid;

import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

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
import java.util.Vector;

/**
 * Northwood Grid Reader
 * Read-only access to Northwood grids given by a TAB file, either a native
 * tiled multi-layer .grs grid or a single grid opened through
 * BufferedNwGridReader.
 */
public class NwSGridReader implements Grid {

  private String gridFilePath;    // path of the grid file named in the TAB file
  private String tabFilePath;     // path of the Tabular Grid
  /**
   * Starts true and is cleared by open once the TAB file is found; point conversions and all cell
   * reads require it to be false as well as isOpen. close also leaves it false.
   */
  private boolean empty = true;
  /**
   * Set only at the end of a fully successful open and cleared by close; open does nothing while
   * it is true.
   */
  private boolean isOpen = false;
  private boolean isNativeFormat = false;
  private boolean autoOpenEnabled = false;
  private String description;
  /**
   * For a .grs grid this holds the header's xmin, xmax, ymin and ymax. For a single grid it holds
   * the reader's extent shrunk by one cell, and getExtent applies the opposite expansion to a
   * copy.
   */
  private DoubleRect extent = new DoubleRect();
  private String coordSys;
  /**
   * Both stay -1 until open reads them, so getCols and getRows return -1 on an unopened instance.
   */
  private int cols = -1;
  private int rows = -1;
  /**
   * Cells per tile in each direction; open requires both to be at least 1, which keeps the tile
   * divisions in the read methods from dividing by zero.
   */
  private int colsPerTile = -1;
  private int rowsPerTile = -1;
  private int tileColCount = 1;
  private int tileRowCount = 1;
  /**
   * Field initializers run in declaration order, so the per-layer arrays below are created with
   * length 1 from this value. The single-grid branch of open relies on layerCellTypes[0] existing,
   * while the .grs branch replaces layerCellTypes with an array sized by the header's layer count.
   */
  private int layerCount = 1;
  /**
   * Byte count read from each layer record and skipped before that layer's tile path table; it is
   * overwritten for every layer.
   */
  private int layerHeaderSkip = 0;
  /**
   * Header byte giving the cell data type; open accepts only the value 3.
   */
  private byte cellTypeCode;
  /**
   * Raw 32-bit float from the header; it must equal SUPPORTED_VERSION exactly.
   */
  private float formatVersion;
  /**
   * World width of one cell. It is derived differently in the two open branches and drives every
   * conversion between points and cells.
   */
  private double cellSize;
  /**
   * Half a cell, added before truncation so that a coordinate maps to the nearest cell rather than
   * always rounding down.
   */
  private double halfCellSize;
  // cell type code of each layer (16, 17, 18, 32, 33 or 34)
  private int[] layerCellTypes = new int[layerCount];
  private int[] layerFlags = new int[layerCount];
  private String[] layerLabels = new String[layerCount];
  private float[] layerMinValues = new float[layerCount];
  private float[] layerMaxValues = new float[layerCount];

  /**
   * Used only while open parses a .grs header; readInt, readShort, readLong and skipBytes all read
   * from it, and it is closed when parsing ends.
   */
  private BufferedInputStream inputStream;

  private static final float SUPPORTED_VERSION = 3.0f;
  /**
   * Upper bound on layers times tiles, checked before any per-tile array is allocated from header
   * values.
   */
  private static final int LARGE_LIMIT = 1000000000;


  // one reader and one tile file path per layer and tile
  private BufferedNwGridReader[] layerReaders;
  /**
   * Absolute tile file paths, using the same flattened index as layerReaders. This is left unset
   * for a single grid, whose only reader is opened and marked loaded during open, so the lazy-open
   * code never looks it up there.
   */
  private String[] layerFilePaths;
  /**
   * Tile readers are opened with !readOnly, so the mode requested in open is passed on to each of
   * them.
   */
  private boolean readOnly = true;
  /**
   * True once the reader at the same index has been opened; close resets the entries it closes so
   * a later access would open them again.
   */
  private boolean[] layerLoaded = null;

  /**
   * not support use; interface dummy
   */
  public void setLayers(int numberOfLayers) throws GridException {
  }

  /**
   * Unlike most getters here, this throws instead of returning a default when the grid is not
   * open.
   */
  public int getLayers() throws GridException {
    if (!isOpen) {
      throw new GridException("getLayers: grid not open.");
    }
    return layerCount;
  }


  /**
   * The connection is not used; the name alone selects the file.
   */
  public void open(Connection conn, String name) throws GridException {
    // read only
    open(conn, name, false);
  }

  public void open(Connection conn, String name, boolean readWrite)
  throws GridException {
    try {
	try {
	    // Make sure we have an absolute pathname, otherwise might
	    // not be able to find the file.
      URL url = new URL(name);
      File file = new File(url.getFile());
      name = file.getCanonicalPath();
	}
	catch (MalformedURLException ex) {
	    // not a URL; open the name as given
	}
	open(name, readWrite);
    } catch(IOException e) {
      // IOExceptions from path resolution or from the open call are printed and rethrown as
      // GridException, so callers of this overload only see GridException.
      System.err.println("Grid open error: " + e.getMessage());
	throw new GridException(e.getMessage());
    }
  }

  public void open(String name) throws GridException, IOException {
    // read only
    open(name, false);
  }

  public void open(String name, boolean readWrite)
      throws GridException, IOException {
    try {
      // A second open on an open instance does nothing; close must be called first before another
      // grid can be opened.
      if (! isOpen) {
        // check file extension
        if (! name.toLowerCase().endsWith(".tab")) {
          // The extension test lowercases the name first, so ".TAB" and ".Tab" pass as well.
          throw new GridException("open: Wrong Northwood Grid Extension!");
        }
        // Kept so that tile readers opened later receive the same read-write flag passed here.
        readOnly = ! readWrite;
        tabFilePath = name;
        File tempFile = new File(tabFilePath);

        // check if TAB file exists
        if (! tempFile.exists()) {
          System.out.println("Grid Tab File Doesn't Exist: " + tabFilePath);
          throw new GridException("open: Grid Tab File Doesn't Exist: " +
                                    tabFilePath);
        }
        // Cleared before the grid path lookup. If any later step throws, isOpen stays false and
        // every read still refuses to run.
        empty = false;
        // Returns an absolute path, or a path relative to the TAB file's directory, taken from the
        // first quoted name on a line containing "file "; returns null when there is none.
        gridFilePath = findGridFilePath(name);
        if (gridFilePath == null) {
          throw new GridException("open: No Grid File Named In Tab File: " +
                                    tabFilePath);
        }
        // The grid file's extension selects the branch: .grs means a tiled multi-layer header,
        // anything else a single grid read through the TAB file.
        if (gridFilePath.toLowerCase().endsWith(".grs")) {
          isNativeFormat = true;
          inputStream = new BufferedInputStream(
                             new FileInputStream(gridFilePath));

          //ID
          byte[] tempArray = new byte[5];
          // The first five bytes are the format identifier; any value other than the expected one
          // rejects the file.
          inputStream.read(tempArray);
          String ID = new String(tempArray);
          if (ID.compareTo("HGPCS") != 0) {
            throw new GridException("open: Invalid Grid File Format!");
          }
          //version
          int tempInt = readInt();
          // The version is stored as the raw bits of a 32-bit float, read little-endian and
          // converted back to a float.
          formatVersion = Float.intBitsToFloat(tempInt);
          if (formatVersion != SUPPORTED_VERSION) {
            throw new GridException("open: Invalid Grid Version!");
          }
          // dimension
          cols = readShort();
          // Both dimensions are unsigned 16-bit values. A column count of zero signals that 32-bit
          // dimensions appear later in the header.
          rows = readShort();

          //extent
          long tempLong = readLong();
          // The extent is four little-endian IEEE doubles stored in the order xmin, xmax, ymin,
          // ymax.
          extent.xmin = Double.longBitsToDouble(tempLong);
          tempLong = readLong();
          extent.xmax = Double.longBitsToDouble(tempLong);
          tempLong = readLong();
          extent.ymin = Double.longBitsToDouble(tempLong);
          tempLong = readLong();
          extent.ymax = Double.longBitsToDouble(tempLong);
          // Skips 16 header bytes that this reader does not interpret.
          inputStream.skip(16);
          //description
          tempArray = new byte[32];
          // The description occupies 32 bytes; text ends at the first zero byte, and each byte
          // becomes one char.
          inputStream.read(tempArray);
          description = "";
          for (int k=0; (k < 32 && tempArray[k] != 0); k++) {
            description += (char) tempArray[k];
          }
          inputStream.skip(35);

          // In the large-grid case both 32-bit counts replace the 16-bit ones. Otherwise the 8
          // bytes those fields occupy are skipped, so the stream position afterwards is the same
          // either way.
          if (cols == 0) {
            // large grid: dimensions stored as ints
            cols = readInt();
            rows = readInt();
          } else {
            inputStream.skip(8);
          }
          inputStream.skip(10);

          //layer count and tiling
          layerCount = readInt();
          colsPerTile = readInt();
          rowsPerTile = readInt();
          tileColCount = readInt();
          tileRowCount = readInt();
          // All five counts are read first because they are consecutive header fields; only then
          // are they checked, before anything is sized from them.
          if (layerCount < 1) {
            throw new GridException("open: Grid must contain at least one plane.");
          }
          if (cols < 1 || rows < 1 || colsPerTile < 1 || rowsPerTile < 1) {
            throw new GridException("open: Invalid Grid Dimensions.");
          }

          // The tile grid must exactly cover the cells. For example, 250 columns at 100 per tile
          // require exactly 3 tile columns, so a header claiming 2 or 4 fails.
          if ((tileColCount != Math.ceil((double)cols/colsPerTile)) ||
              (tileRowCount != Math.ceil((double)rows/rowsPerTile))) {
            throw new GridException("open: Invalid Tiling Configuration.");
          }

          // every tile of every layer has at least a 2-byte path length entry
          long tileTotal = (long) layerCount * tileColCount * tileRowCount;
          // Long arithmetic keeps the product from overflowing before the comparison. For example,
          // 4 layers of 10 by 10 tiles give 400 path entries, which need at least 800 bytes of
          // file.
          if (tileTotal > LARGE_LIMIT ||
              tileTotal * 2 > new File(gridFilePath).length()) {
            throw new GridException("open: Invalid Tiling Configuration.");
          }

          // One slot per layer and tile, flattened as layer first, then tile row, then tile
          // column.
          layerReaders = new BufferedNwGridReader[layerCount * tileColCount
                                                                * tileRowCount];
          layerLoaded = new boolean[layerCount * tileColCount
                                                  * tileRowCount];
          for ( int i = 0; i < layerLoaded.length; i++ ) {
            layerLoaded[i] = false;
          }

          // Skips 90 header bytes that are not read here.
          inputStream.skip(90);

          //projection
          tempArray = new byte[256];
          // The coordinate system text occupies 256 bytes and ends at the first zero byte.
          inputStream.read(tempArray);
          coordSys = "";
          for (int k=0; k< 256 && tempArray[k] != 0; k++) {
            coordSys += (char) tempArray[k];
          }

          // Skips the following 256 + 255 bytes, which are not interpreted, so the next read lands
          // on the cell type byte.
          inputStream.skip(256 + 255);

          // cell data type code
          cellTypeCode = (byte) inputStream.read();
          if (cellTypeCode != 3) {
            // not float, throw exception
            throw new GridException("open: Invalid Grid Value Type");
          }
          // Divides by cols - 1, treating xmin and xmax as the first and last cell positions. For
          // example, xmin 0, xmax 990 and 100 columns give a cell size of 10, and pointFromColRow
          // then maps column 0 to xmin.
          cellSize = ((extent.xmax - extent.xmin)/(double)(cols-1));
          halfCellSize = cellSize/2.0;

          layerFilePaths = new String[layerCount * tileColCount * tileRowCount];

          // One 64-bit offset per layer is read to move past the offset table; the layer records
          // then follow in layer order.
          long[] offsets = new long[layerCount];
          layerCellTypes= new int[layerCount];

          for (int i=0; i< layerCount; i++) {
            offsets[i] = readLong(); //layer offset
          }

          // read the FilePath of each layer
          for ( int i = 0; i < layerCount; i++ ) {
            // Each layer record holds 4 bytes, the cell type as an int, 4 more bytes, then a count
            // of header bytes to skip before the tile paths.
            skipBytes(4);
            // Codes follow the isCellType methods: 32 is float, 16 is float stored as short, 18
            // and 34 are byte, and 17 and 33 are short.
            layerCellTypes[i] = readInt();
            skipBytes(4);
            layerHeaderSkip = readInt();//layer header skip bytes
            // skipBytes loops until the count is used up, because one skip call may move past
            // fewer bytes than asked.
            skipBytes(layerHeaderSkip);

            // read path of tiles
            for ( int l = 0; l < tileRowCount; l++ ) {
              for ( int w = 0; w < tileColCount; w++ ) {
                // Each tile path is a 16-bit length followed by that many bytes, stored row by row
                // within the layer.
                int fileLength = readShort();
                // readShort is negative only when a read returned -1 at the end of the stream, so
                // this check rejects a truncated path table.
                if (fileLength < 0) {
                  throw new GridException("open: Invalid Grid File Format!");
                }
                tempArray = new byte[fileLength];
                inputStream.read(tempArray);
                // Example of the index: with 3 tile columns and 2 tile rows, layer 1, tile row 1,
                // tile column 2 lands at 1*6 + 1*3 + 2 = 11.
                layerFilePaths[i * tileColCount * tileRowCount +
                               l * tileColCount + w] = new String(tempArray);

                // remove possible "spacing" in the file name
                layerFilePaths[i * tileColCount * tileRowCount + l * tileColCount +
                               w] = layerFilePaths[i * tileColCount * tileRowCount +
                                                   l * tileColCount + w].trim();

                File file = new File(layerFilePaths[i * tileColCount * tileRowCount +
                                                    l * tileColCount + w]);
                // Relative tile paths are resolved against the directory of the TAB file.
                if ( !file.isAbsolute()) {
                  // use TAB file directory
                  layerFilePaths[i * tileColCount * tileRowCount + l * tileColCount +
                                 w] =
                      tempFile.getParent() + File.separator +
                      layerFilePaths[i * tileColCount * tileRowCount + l * tileColCount +
                                     w];
                }
              }
            }
          }

          // Readers are only constructed here; each is opened when a read first touches its tile.
          for (int i=0; i< layerReaders.length; i++) {
            layerReaders[i] = new BufferedNwGridReader();
          }
          // After this the header stream is not used; all cell data and metadata come from the
          // tile readers.
          inputStream.close();
        } else {
          // single grid opened directly
          isNativeFormat = false;
          // Single-grid case: one reader opens the TAB file itself. Tile size equals grid size, so
          // every tile index computed later is 0.
          layerReaders = new BufferedNwGridReader[1];
          layerReaders[0] = new BufferedNwGridReader();
          layerLoaded = new boolean[1];
          // Opened immediately with the caller's mode and marked loaded, so the lazy-open code
          // never runs for this reader and never reads layerFilePaths.
          layerReaders[0].open(null, tabFilePath, readWrite);
          layerLoaded[0] = true;
          layerCount = 1;
          tileColCount = 1;
          tileRowCount = 1;
          cols = layerReaders[0].getCols();
          rows = layerReaders[0].getRows();
          colsPerTile = cols;
          rowsPerTile = rows;

          description = layerReaders[0].getDescription();
          extent = layerReaders[0].getExtent();
          // Here the reader's extent width is divided by cols. For example, a width of 1000 over
          // 100 columns gives 10.
          cellSize = (extent.xmax - extent.xmin)/cols;
          halfCellSize = cellSize/2.0;
          // The stored extent is shrunk by one cell using the negative argument. getExtent applies
          // the positive cellSize to a copy, and the point conversions work from this stored
          // extent.
          extent.expand(-cellSize,-cellSize);
          coordSys = layerReaders[0].getCoordSys();
          // The checks run in this order, and the first true predicate picks the code. A byte or
          // short grid gets 18 or 17 with numeric classification, and 34 or 33 otherwise.
          if (layerReaders[0].isCellTypeFloat()) {
            layerCellTypes[0] = 32;
          } else if (layerReaders[0].isCellTypeFloatAsShort()) {
            layerCellTypes[0] = 16;
          } else if (layerReaders[0].isCellTypeByte()) {
            if (layerReaders[0].isGridColorClassificationNum()) {
              layerCellTypes[0] = 18;
            }
            else {
              layerCellTypes[0] = 34;
            }
          } else if (layerReaders[0].isCellTypeShort()) {
            if (layerReaders[0].isGridColorClassificationNum()) {
              layerCellTypes[0] = 17;
            }
            else {
              layerCellTypes[0] = 33;
            }
          } else {
            // cell type not recognized.
            throw new GridException("open: unable to recognize grid cell type.");
          }
        }

        // Reached only when every step above succeeded; any exception leaves the instance
        // unopened.
        isOpen = true;
      }

    } catch(FileNotFoundException e) {
      // A missing grid or tile file becomes a GridException; other IOExceptions propagate as
      // declared.
      throw new GridException(e.getMessage());
    }
  }

  public void drop() throws SQLException {
  }

  public void close() {
    if (isOpen) {
      if ( layerReaders != null ) {
        // close each layer if it is open
        for ( int i = 0; i < layerReaders.length; i++ ) {
          // Only readers that were opened are closed, and their flags are reset so a later access
          // would reopen them.
          if ( layerReaders[i] != null && layerLoaded[i] ) {
            layerReaders[i].close();
            layerLoaded[i] = false;
          }
        }
      }

      // Clearing isOpen lets open run again; the reader arrays keep their contents until the next
      // open replaces them.
      isOpen = false;
      empty = false;
      System.gc();
    }
  }

  /**
   * not used, dummy method for interface support
   */
  public void create(Connection conn, String name) throws GridException {
  }


  /**
   * not used, dummy method for interface support
   */
  public void save() throws SQLException {
  }


  public String getDescription() {
    if (! isOpen) {
      return null;
    }
    // Returns a copy of the description.
    return new String(description);
  }


  public void setDescription(String Description) {
    // read only, no support
  }


  public void setMetaData(String metaData) {
    // read only, no support
  }

  public void setMetaData(String metaData, int layer) {
    // read only, no support
  }

  public String getMetaData() {
    // The layerless overloads throughout refer to layer 0.
    return getMetaData(0);
  }

  public String getMetaData(int layer) {
    if (isOpen) {
      if (layerReaders == null || layer >= layerCount) {
        return null;
      }

      // Metadata comes from the layer's first tile, at tile row 0 and column 0. For example, with
      // 6 tiles per layer, layer 2 uses index 12.
      if (! layerLoaded[layer*tileColCount*tileRowCount]) {
        try {
          layerReaders[layer * tileColCount * tileRowCount].open(null,
            layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
         }
         catch (GridException ge) {
           // The failure is only printed. The tile is still marked loaded below, so later calls do
           // not retry the open, and the reader is queried anyway.
           System.out.println("getMetaData() of NwSGrid");
           ge.printStackTrace();
         }
        layerLoaded[layer * tileColCount * tileRowCount] = true;
      }

      return layerReaders[layer * tileColCount * tileRowCount].getMetaData();
    }

    return null;
  }

  /**
   * not used, dummy method for interface support
   */
  public void setFramework(DoublePoint upperLeft, double cellSize, int cols,
                           int rows) throws GridException {
  }


  public DoubleRect getExtent() {
    if (! isOpen) {
      return null;
    }
    // Returns a copy expanded by one cell, so callers cannot alter the stored extent.
    DoubleRect r = new DoubleRect(extent);
    r.expand(cellSize,cellSize);
    return r;
  }


  /**
   * not used, virtual method for interface inclusion
   */
  public void setCoordSys(String coordSys) {
    // read only, no support
  }


  public String getCoordSys() {
    if (! isOpen) {
      return null;
    }
    // Returns a copy of the coordinate system text read from the header or from the single-grid
    // reader.
    return new String(coordSys);
  }


  /**
   * No open check here, so this returns -1 before open and keeps the last value after close.
   */
  public int getCols() {
    return cols;
  }


  public int getRows() {
    return rows;
  }


  /**
   * not used, dummy method for interface support
   */
  public void setCellTypeByte() throws GridException {
    // read only, no support
  }

  public void setCellTypeByte(int layer) throws GridException {
    // read only, no support
  }

  public boolean isCellTypeByte() {
    return isCellTypeByte(0);
  }

  public boolean isCellTypeByte(int layer) {
    // A null reader array means open never got as far as building readers. The answer comes from
    // layerCellTypes, filled from the header or from the single-grid mapping.
    if (layerReaders == null || layer >= layerCount) {
      return false;
    }

    // 34 and 18 are the two byte codes; they differ only in how the classification is read.
    return (layerCellTypes[layer] == 34 ||
              layerCellTypes[layer] == 18);
  }


  /**
   * not used, dummy method for interface support
   */
  public void setCellTypeShort() throws GridException {
    // read only, no support
  }

  public void setCellTypeShort(int layer) throws GridException {
    // read only, no support
  }

  public boolean isCellTypeShort() {
    return isCellTypeShort(0);
  }

  public boolean isCellTypeShort(int layer) {
    if (layerReaders == null || layer >= layerCount) {
      return false;
    }
    // 33 and 17 are the two short codes.
    return (layerCellTypes[layer] == 33 ||
              layerCellTypes[layer] == 17);
  }


  /**
   * not used, virtual method for interface inclusion
   */
  public void setCellTypeFloatAsShort(float min, float max)
         throws GridException {
    // read only, no support
  }

  public void setCellTypeFloatAsShort(float min, float max, int layer)
         throws GridException {
    // read only, no support
  }

  public boolean isCellTypeFloatAsShort() {
    return isCellTypeFloatAsShort(0);
  }

  public boolean isCellTypeFloatAsShort(int layer) {
    if (layerReaders == null || layer >= layerCount) {
      return false;
    }

    // Code 16 marks float values stored as shorts.
    return layerCellTypes[layer] == 16;
  }


  /**
   * not used, virtual method for interface inclusion
   */
  public void setCellTypeFloat() throws GridException {
    // read only, no support
  }

  public void setCellTypeFloat(int layer) throws GridException {
    // read only, no support
  }

  public boolean isCellTypeFloat() {
    return isCellTypeFloat(0);
  }

  public boolean isCellTypeFloat(int layer) {
    if (layerReaders == null || layer >= layerCount) {
      return false;
    }
    // Code 32 marks plain float cells.
    return layerCellTypes[layer] == 32;
  }


  /**
   * not used, virtual method for interface inclusion
   */
  public void setUnitCode(int unitCode){
    // read only, no support
  }

  public void setUnitCode(int unitCode, int layer){
    // read only, no support
  }

  public int getUnitCode() {
    return getUnitCode(0);
  }

  public int getUnitCode(int layer) {
    if (! isOpen || layer >= layerCount) {
      // -1 is returned when the grid is closed or the layer is past the last one.
      return -1;
    }

    // The same lazy open of the layer's first tile as getMetaData; a failed open is printed and
    // the tile is still marked loaded.
    if (! layerLoaded[layer*tileColCount*tileRowCount]) {
      try {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
                   layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
      }
      catch (GridException ge) {
        System.out.println("getUnitCode() of NwSGrid");
        ge.printStackTrace();
      }
      layerLoaded[layer * tileColCount * tileRowCount] = true;
    }

    return layerReaders[layer * tileColCount * tileRowCount].getUnitCode();
  }


  /**
   * not used, virtual method for interface inclusion
   */
  public void setUnitName(String unitName) {
  }

  public void setUnitName(String unitName, int layer) {
  }

  public String getUnitName() {
    return getUnitName(0);
  }

  public String getUnitName(int layer) {
    if (! isOpen || layer >= layerCount) {
      // null is returned when the grid is closed or the layer is past the last one.
      return null;
    }

    if (! layerLoaded[layer*tileColCount*tileRowCount]) {
      try {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
                   layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
      }
      catch (GridException ge) {
        System.out.println("getUnitName() of NwSGrid");
        ge.printStackTrace();
      }
      layerLoaded[layer * tileColCount * tileRowCount] = true;
    }

    return layerReaders[layer * tileColCount * tileRowCount].getUnitName();
  }


  public int rowFromPoint(DoublePoint point) throws GridException {
    if ( isOpen && ! empty) {
      // Accepts points up to half a cell beyond the stored extent on either side, matching the
      // rounding below.
      if (point.y <  extent.ymin - halfCellSize ||
           point.y >  extent.ymax + halfCellSize) {
          throw new GridException("rowFromPoint: y coord is off the grid range");
      }
    } else {
      throw new GridException("rowFromPoint: Grid not opened");
    }
    // Rows count downward from the top. With ymin 0, cell size 10 and 5 rows, y = 0 gives (0+5)/10
    // = 0, so row 4; y = 40 gives 45/10 = 4, so row 0.
    return (rows-1) -
           (int)((point.y - extent.ymin + halfCellSize) / cellSize);
  }


  public int colFromPoint(DoublePoint point) throws GridException {
    if (isOpen && ! empty) {
      // Accepts points up to half a cell beyond the stored extent on either side.
      if (point.x <  extent.xmin - halfCellSize ||
            point.x >  extent.xmax + halfCellSize) {
        throw new GridException("colFromPoint: x coord is off the grid range");
      }
    } else {
      throw new GridException("colFromPoint: Grid not opened");
    }
    // Rounds to the nearest column. With xmin 0 and cell size 10, x = 20 gives (20+5)/10 = 2, and
    // x = 24.9 still gives column 2.
    return (int)((point.x - extent.xmin + halfCellSize)/cellSize);
  }


  public DoublePoint pointFromColRow(int col, int row) throws GridException {
    if (isOpen && ! empty) {
      if (row < 0 || row > rows ||
           col < 0 || col > cols) {
          throw new GridException("pointFromRowCol: row or col out off range");
      }
    } else {
      throw new GridException("pointFromColRow: Grid not opened");
    }
    // Inverse of the two conversions above. With xmin = ymin = 0, cell size 10 and 5 rows, column
    // 2 and row 0 give (20, 40), and rowFromPoint maps y = 40 back to row 0.
    DoublePoint p = new DoublePoint();
    p.x = col * cellSize + extent.xmin;
    p.y = ((rows - 1) - row) * cellSize + extent.ymin;
    return p;
  }


  public float getFloatAsShortMax() {
    return getFloatAsShortMax(0);
  }

  public float getFloatAsShortMax(int layer) {
    if (! isOpen || layer >= layerCount) {
      // -2E37F is the value returned when the grid is closed or the layer is past the last one.
      return -2E37F;
    }

    if (! layerLoaded[layer*tileColCount*tileRowCount]) {
      try {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
                   layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
      }
      catch (GridException ge) {
        System.out.println("getFloatAsShortMax() of NwSGrid");
        ge.printStackTrace();
      }
      layerLoaded[layer * tileColCount * tileRowCount] = true;
    }

    // Taken from the layer's first tile reader, opened lazily as in getMetaData.
    return layerReaders[layer * tileColCount * tileRowCount].getFloatAsShortMax();
  }


  public float getFloatAsShortMin() {
    return getFloatAsShortMin(0);
  }

  public float getFloatAsShortMin(int layer) {
    if (! isOpen || layer >= layerCount) {
      // -2E37F is the value returned when the grid is closed or the layer is past the last one.
      return -2E37F;
    }

    if (! layerLoaded[layer*tileColCount*tileRowCount]) {
      try {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
                   layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
      }
      catch (GridException ge) {
        System.out.println("getFloatAsShortMin() of NwSGrid");
        ge.printStackTrace();
      }
      layerLoaded[layer * tileColCount * tileRowCount] = true;
    }

    // Taken from the layer's first tile reader, opened lazily as in getMetaData.
    return layerReaders[layer * tileColCount * tileRowCount].getFloatAsShortMin();
  }


  /**
   * Tilable; always true
   */
  public boolean isTilable() {
    return true;
  }


  /**
   * dummy method
   */
  public void setColsPerTile(int colsPerTile) throws GridException {
    // read only, no support
  }

  /**
   * Returns 0 rather than the stored value while the grid is not open.
   */
  public int getColsPerTile() {
    if (isOpen) {
      return colsPerTile;
    } else {
      return 0;
    }
  }


  /**
   * dummy method
   */
  public void setRowsPerTile(int rowsPerTile) throws GridException {
    // read only, no support
  }

  /**
   * Returns 0 rather than the stored value while the grid is not open.
   */
  public int getRowsPerTile() {
    if (isOpen) {
      return rowsPerTile;
    } else {
      return 0;
    }
  }


  public void getBytes(byte[] cells, int arrayCols, int startCol,
                       int startRow, int cols, int rows) throws GridException {
    // Reads layer 0.
    getBytes(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

  public void getBytes(byte[] cells, int arrayCols, int startCol,
                       int startRow, int cols, int rows, int layer)
         throws GridException {
    if (!isOpen || empty) {
      throw new GridException("getBytes: Grid not opened");
    }
    // Layer indexes at or past layerCount are rejected before any tile index is built.
    if (layer >= layerCount) {
      throw new GridException("getBytes: layer index out of range");
    }
    // Each output row has stride arrayCols, so it must be at least the number of columns
    // requested.
    if (arrayCols < cols) {
      throw new GridException("getBytes: arrayCols < cols");
    }

    // Only layers with code 34 or 18 can be read as bytes.
    if (!isCellTypeByte(layer)) {
      throw new GridException("getBytes: grid cell is not byte");
    }
    // The requested block must end inside the grid.
    if (startCol + cols > this.cols || startRow + rows > this.rows) {
      throw new GridException("getBytes: Out of Range");
    }

    // C1 to C2 and R1 to R2 are the tile columns and rows the block touches. For example, 100
    // columns per tile, startCol 150 and 120 columns give C1 = 1 and C2 = floor(269/100) = 2.
    int C1 = (int) Math.floor( (double) startCol / colsPerTile);
    int C2 = (int) Math.floor( (double) (startCol + cols - 1) / colsPerTile);
    int R1 = (int) Math.floor( (double) startRow / rowsPerTile);
    int R2 = (int) Math.floor( (double) (startRow + rows - 1) / rowsPerTile);

    int R, C, i, j, r_ind, c_ind, SR, ER, SC, EC, cols_new, rows_new;
    byte[] temp;
    for (R = R1; R <= R2; R++) {
      for (C = C1; C <= C2; C++) {
        // SC and EC are the start and exclusive end columns inside the current tile. In the
        // example, tile 1 gets SC 50 and EC 100, so 50 columns; tile 2 gets SC 0 and EC 150 + 120
        // - 200 = 70, so 70 columns.
        SC = (C == C1) ? startCol - C1 * colsPerTile : 0;
        EC = (C == C2) ? startCol + cols - C2 * colsPerTile : colsPerTile;
        cols_new = EC - SC;

        SR = (R == R1) ? startRow - R1 * rowsPerTile : 0;
        ER = (R == R2) ? startRow + rows - R2 * rowsPerTile : rowsPerTile;
        rows_new = ER - SR;

        // Scratch buffer holding this tile's part of the block, packed with stride cols_new.
        temp = new byte[cols_new * rows_new];

        // open the tile on first use
        if ( !layerLoaded[layer * tileColCount * tileRowCount +
            R * tileColCount + C] ) {
          // The tile is opened on first use. An open failure here propagates to the caller, and
          // the tile is not marked loaded.
          layerReaders[layer * tileColCount * tileRowCount +
            R * tileColCount + C]
            .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                  R * tileColCount + C], !readOnly);
          layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
            C] = true;
        }

        // The tile reader takes tile-local coordinates SC and SR and fills temp.
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
            getBytes(temp, cols_new, SC, SR, cols_new, rows_new);
        //update original data;
        r_ind = R * rowsPerTile + SR - startRow;
        // r_ind and c_ind place this part in the caller's array. In the example, tile 1 starts at
        // c_ind 100 + 50 - 150 = 0 and tile 2 at 200 + 0 - 150 = 50, which together cover the 120
        // columns.
        c_ind = C * colsPerTile + SC - startCol;

        // Copies row by row, moving from temp's stride cols_new to the caller's stride arrayCols.
        for (i = 0; i < rows_new; i++) {
          for (j = 0; j < cols_new; j++) {
            cells[(r_ind + i) * arrayCols + (c_ind + j)] =
              temp[i * cols_new + j];
          }
        }
        // Drops the scratch buffer before the next tile allocates its own.
        temp = null;
      }
    }
  }


  public void getShorts(short[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
    // Reads layer 0.
    getShorts(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

  public void getShorts(short[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
    if (!isOpen || empty) {
      throw new GridException("getShorts: Grid not opened");
    }
    if (layer >= layerCount) {
      throw new GridException("getShorts: layer index out of range");
    }
    if (arrayCols < cols) {
      throw new GridException("getShorts: arrayCols < cols");
    }

    // Short and byte layers are both accepted; byte layers are also passed to the tile reader's
    // getShorts.
    if (!isCellTypeShort(layer) && ! isCellTypeByte(layer)) {
      throw new GridException("getShorts: grid cell is not byte");
    }
    if (startCol + cols > this.cols || startRow + rows > this.rows) {
      throw new GridException("getShorts: Out of Range");
    }

    // The tile range, per-tile bounds and copy offsets work exactly as in getBytes.
    int C1 = (int) Math.floor( (double) startCol / colsPerTile);
    int C2 = (int) Math.floor( (double) (startCol + cols - 1) / colsPerTile);
    int R1 = (int) Math.floor( (double) startRow / rowsPerTile);
    int R2 = (int) Math.floor( (double) (startRow + rows - 1) / rowsPerTile);

    int R, C, i, j, r_ind, c_ind, SR, ER, SC, EC, cols_new, rows_new;
    short[] temp;
    for (R = R1; R <= R2; R++) {
      for (C = C1; C <= C2; C++) {
        SC = (C == C1) ? startCol - C1 * colsPerTile : 0;
        EC = (C == C2) ? startCol + cols - C2 * colsPerTile : colsPerTile;
        cols_new = EC - SC;

        SR = (R == R1) ? startRow - R1 * rowsPerTile : 0;
        ER = (R == R2) ? startRow + rows - R2 * rowsPerTile : rowsPerTile;
        rows_new = ER - SR;

        temp = new short[cols_new * rows_new];

        // open the tile on first use
        if ( !layerLoaded[layer * tileColCount * tileRowCount +
            R * tileColCount + C] ) {
          // The tile is opened on first use; an open failure propagates to the caller.
          layerReaders[layer * tileColCount * tileRowCount +
            R * tileColCount + C]
            .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                  R * tileColCount + C], !readOnly);
          layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
            C] = true;
        }

        // The tile reader fills temp in tile-local coordinates, which are then copied to the
        // caller's offsets.
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
            getShorts(temp, cols_new, SC, SR, cols_new, rows_new);
        //update original data;
        r_ind = R * rowsPerTile + SR - startRow;
        c_ind = C * colsPerTile + SC - startCol;
        for (i = 0; i < rows_new; i++) {
          for (j = 0; j < cols_new; j++) {
            cells[(r_ind + i) * arrayCols + (c_ind + j)] =
              temp[i * cols_new + j];
          }
        }
        temp = null;
      }
    }
  }


  public void getUShorts(int[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
    // Reads layer 0.
    getUShorts(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

  public void getUShorts(int[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
    if (!isOpen || empty) {
      throw new GridException("getUShorts: Grid not opened");
    }
    if (layer >= layerCount) {
      throw new GridException("getUShorts: layer index out of range");
    }
    if (arrayCols < cols) {
      throw new GridException("getUShorts: arrayCols < cols");
    }

    // Float-as-short and short layers are accepted here; values are delivered in an int array.
    if (!isCellTypeFloatAsShort(layer) && ! isCellTypeShort(layer)) {
      throw new GridException("getShorts: grid cell is not byte");
    }
    if (startCol + cols > this.cols || startRow + rows > this.rows) {
      throw new GridException("getUShorts: Out of Range");
    }

    // The tile splitting and copy are the same as in getBytes.
    int C1 = (int) Math.floor( (double) startCol / colsPerTile);
    int C2 = (int) Math.floor( (double) (startCol + cols - 1) / colsPerTile);
    int R1 = (int) Math.floor( (double) startRow / rowsPerTile);
    int R2 = (int) Math.floor( (double) (startRow + rows - 1) / rowsPerTile);

    int R, C, i, j, r_ind, c_ind, SR, ER, SC, EC, cols_new, rows_new;
    int[] temp;
    for (R = R1; R <= R2; R++) {
      for (C = C1; C <= C2; C++) {
        SC = (C == C1) ? startCol - C1 * colsPerTile : 0;
        EC = (C == C2) ? startCol + cols - C2 * colsPerTile : colsPerTile;
        cols_new = EC - SC;

        SR = (R == R1) ? startRow - R1 * rowsPerTile : 0;
        ER = (R == R2) ? startRow + rows - R2 * rowsPerTile : rowsPerTile;
        rows_new = ER - SR;

        temp = new int[cols_new * rows_new];

        // open the tile on first use
        if ( !layerLoaded[layer * tileColCount * tileRowCount +
            R * tileColCount + C] ) {
          layerReaders[layer * tileColCount * tileRowCount +
            R * tileColCount + C]
            .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                  R * tileColCount + C], !readOnly);
          layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
            C] = true;
        }

        // Each tile reader's getUShorts fills the tile-local part before it is copied to the
        // caller's offsets.
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
            getUShorts(temp, cols_new, SC, SR, cols_new, rows_new);
        //update original data;
        r_ind = R * rowsPerTile + SR - startRow;
        c_ind = C * colsPerTile + SC - startCol;
        for (i = 0; i < rows_new; i++) {
          for (j = 0; j < cols_new; j++) {
            cells[(r_ind + i) * arrayCols + (c_ind + j)] =
              temp[i * cols_new + j];
          }
        }
        temp = null;
      }
    }
  }


  public void getFloats(float[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
    // Reads layer 0.
    getFloats(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

  public void getFloats(float[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
    if (!isOpen || empty) {
      throw new GridException("getFloats: Grid not opened");
    }
    if (layer >= layerCount) {
      throw new GridException("getFloats: layer index out of range");
    }
    if (arrayCols < cols) {
      throw new GridException("getFloats: arrayCols < cols");
    }

    // Float-as-short and plain float layers are accepted.
    if (! isCellTypeFloatAsShort(layer) && ! isCellTypeFloat(layer)) {
      throw new GridException("getFloats: grid cell is not byte");
    }
    if (startCol + cols > this.cols || startRow + rows > this.rows) {
      throw new GridException("getFloats: Out of Range");
    }

    // The tile splitting and copy are the same as in getBytes.
    int C1 = (int) Math.floor( (double) startCol / colsPerTile);
    int C2 = (int) Math.floor( (double) (startCol + cols - 1) / colsPerTile);
    int R1 = (int) Math.floor( (double) startRow / rowsPerTile);
    int R2 = (int) Math.floor( (double) (startRow + rows - 1) / rowsPerTile);

    int R, C, i, j, r_ind, c_ind, SR, ER, SC, EC, cols_new, rows_new;
    float[] temp;
    for (R = R1; R <= R2; R++) {
      for (C = C1; C <= C2; C++) {
        SC = (C == C1) ? startCol - C1 * colsPerTile : 0;
        EC = (C == C2) ? startCol + cols - C2 * colsPerTile : colsPerTile;
        cols_new = EC - SC;

        SR = (R == R1) ? startRow - R1 * rowsPerTile : 0;
        ER = (R == R2) ? startRow + rows - R2 * rowsPerTile : rowsPerTile;
        rows_new = ER - SR;

        temp = new float[cols_new * rows_new];

        // open the tile on first use
        if ( !layerLoaded[layer * tileColCount * tileRowCount +
            R * tileColCount + C] ) {
          layerReaders[layer * tileColCount * tileRowCount +
            R * tileColCount + C]
            .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                  R * tileColCount + C], !readOnly);
          layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
            C] = true;
        }

        // Each tile reader's getFloats fills the tile-local part before it is copied to the
        // caller's offsets.
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
            getFloats(temp, cols_new, SC, SR, cols_new, rows_new);
        //update original data;
        r_ind = R * rowsPerTile + SR - startRow;
        c_ind = C * colsPerTile + SC - startCol;

        for (i = 0; i < rows_new; i++) {
          for (j = 0; j < cols_new; j++) {
            cells[(r_ind + i) * arrayCols + (c_ind + j)] =
              temp[i * cols_new + j];
          }
        }
        temp = null;
      }
    }
  }


  public float getFloatAtPoint(DoublePoint point) throws GridException {
    return getFloatAtPoint(point, 0);
  }

  public float getFloatAtPoint(DoublePoint point, int layer) 
         throws GridException {
    if (isOpen && ! empty) {
      if (layer >= layerCount) {
        throw new GridException("getFloatAtPoint: layer index out of range.");
      }

      // colFromPoint and rowFromPoint validate the point and give grid-wide cells; dividing by the
      // tile size picks the tile. For example, column 249 at 100 columns per tile is tile column
      // 2.
      int C = (int) Math.floor( (double) colFromPoint(point) / colsPerTile);
      int R = (int) Math.floor( (double) rowFromPoint(point) / rowsPerTile);

      // The half-cell margin can yield a cell one past the last column or row, and this rejects
      // the tile index that results.
      if (C >= tileColCount || R >= tileRowCount) {
        throw new GridException("getFloatAtPoint: point is out of grid boundary.");
      }

      // open the tile on first use
      if ( !layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
        C] ) {
        // The tile is opened on first use; an open failure propagates to the caller.
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C]
          .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                R * tileColCount + C], !readOnly);
        layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount + C] = true;
      }

      // The world point is passed on unchanged, so the tile reader locates the cell within its own
      // extent.
      return layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
          getFloatAtPoint(point);
    }
    throw new GridException("getFloatAtPoint: grid not opened");
  }


  public short getShortAtPoint(DoublePoint point) throws GridException {
    return getShortAtPoint(point, 0);
  }

  public short getShortAtPoint(DoublePoint point, int layer)
         throws GridException {
    if (isOpen && ! empty) {
      if (layer >= layerCount) {
        throw new GridException("getShortAtPoint: layer index out of range.");
      }

      // Tile selection and lazy opening follow getFloatAtPoint.
      int C = (int) Math.floor( (double) colFromPoint(point) / colsPerTile);
      int R = (int) Math.floor( (double) rowFromPoint(point) / rowsPerTile);

      if (C >= tileColCount || R >= tileRowCount) {
        throw new GridException("getFloatAtPoint: point is out of grid boundary.");
      }

      // open the tile on first use
      if ( !layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
        C] ) {
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C]
          .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                R * tileColCount + C], !readOnly);
        layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount + C] = true;
      }

      // The tile reader resolves the world point itself.
      return layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
          getShortAtPoint(point);
    }
    throw new GridException("getShortAtPoint: grid not opened");
  }


  public byte getByteAtPoint(DoublePoint point) throws GridException {
    return getByteAtPoint(point, 0);
  }

  public byte getByteAtPoint(DoublePoint point, int layer)
         throws GridException {
    if (isOpen && ! empty) {
      if (layer >= layerCount) {
        throw new GridException("getByteAtPoint: layer index out of range.");
      }

      // Tile selection and lazy opening follow getFloatAtPoint.
      int C = (int) Math.floor( (double) colFromPoint(point) / colsPerTile);
      int R = (int) Math.floor( (double) rowFromPoint(point) / rowsPerTile);

      if (C >= tileColCount || R >= tileRowCount) {
        throw new GridException("getFloatAtPoint: point is out of grid boundary.");
      }

      // open the tile on first use
      if ( !layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount +
        C] ) {
        layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C]
          .open(null, layerFilePaths[layer * tileColCount * tileRowCount +
                R * tileColCount + C], !readOnly);
        layerLoaded[layer * tileColCount * tileRowCount + R * tileColCount + C] = true;
      }

      // The tile reader resolves the world point itself.
      return layerReaders[layer * tileColCount * tileRowCount + R * tileColCount + C].
          getByteAtPoint(point);
    }
    throw new GridException("getByteAtPoint: grid not opened");
  }


  /**
   * Every write method from here on does nothing and reports no error, which keeps the grid
   * read-only.
   */
  public void setBytes(byte[] cells, int arrayCols, int startCol, int startRow,
                       int cols, int rows) throws GridException {
  }

  public void setBytes(byte[] cells, int arrayCols, int startCol, int startRow,
                       int cols, int rows, int layer)
         throws GridException {
  }


  public void setShorts(short[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
  }

  public void setShorts(short[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
  }


  public void setUShorts(int[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
  }

  public void setUShorts(int[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
  }


  public void setFloats(float[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows)
        throws GridException {
  }

  public void setFloats(float[] cells, int arrayCols, int startCol,
                             int startRow, int cols, int rows, int layer)
        throws GridException {
  }


  public void setGridColorPoints(Vector gridColorPoints) throws GridException {
  }

  public void setGridColorPoints(Vector gridColorPoints, int layer)
         throws GridException {
  }


  public void setGridColorClassifications(Vector gridColorClasses)
      throws GridException {
  }

  public void setGridColorClassifications(Vector gridColorClasses, int layer)
         throws GridException {
  }


  public boolean isNumeric() {
    return isNumeric(0);
  }

  public boolean isNumeric(int layer) {
    if (isOpen && layer < layerCount) {
      // Numeric layers are those with code 16 or 32.
      return (layerCellTypes[layer] == 16 ||
                 layerCellTypes[layer] == 32);
    }
    return false;
  }


  public void setNumeric() throws GridException {
  }

  public void setNumeric(int layer) throws GridException {
  }


  public boolean isClassified() {
    return isClassified(0);
  }

  public boolean isClassified(int layer) {
    if (! isOpen) {
      return false;
    }

    // Classified layers cover the byte and short codes 17, 18, 33 and 34.
    return (layerCellTypes[layer] == 18 ||
              layerCellTypes[layer] == 34 ||
                layerCellTypes[layer] == 17 ||
                  layerCellTypes[layer] == 33);
  }


  public void setClassified() throws GridException {
    // read only, no support
  }

  public void setClassified(int layer) throws GridException {
    // read only, no support
  }


  public boolean isGridColorClassificationText() {
    return isGridColorClassificationText(0);
  }

  public boolean isGridColorClassificationText(int layer) {
    if (isOpen && layer < layerCount) {
      // Text classification is marked by codes 34 and 33.
      return (layerCellTypes[layer] == 34 ||
                layerCellTypes[layer] == 33);
    }
    return false;
  }


  public void setGridColorClassificationText() throws GridException {
  }

  public void setGridColorClassificationText(int layer) throws GridException {
  }


  public boolean isGridColorClassificationNum() {
    return isGridColorClassificationNum(0);
  }

  public boolean isGridColorClassificationNum(int layer) {
    if (isOpen && layer < layerCount) {
      // Numeric classification is marked by codes 18 and 17.
      return (layerCellTypes[layer] == 18 ||
                layerCellTypes[layer] == 17);
    }
    return false;
  }


  public void setGridColorClassificationNum() throws GridException {
  }

  public void setGridColorClassificationNum(int layer) throws GridException {
  }


  public Vector getGridColorClassifications() throws GridException {
    return getGridColorClassifications(0);
  }

  public Vector getGridColorClassifications(int layer) throws GridException {
    if (isOpen && ! empty) {
      if (layer >= layerCount) {
        throw new GridException("getGridColorClassifications: layer index out of range.");
      }
      // Only classified layers carry classifications. Unlike the metadata getters, a failed tile
      // open here propagates to the caller.
      if (isNumeric(layer)) {
        throw new GridException("getGridColorClassifications: cannot be called for numeric grid layer.");
      }

      if (! layerLoaded[layer*tileColCount*tileRowCount]) {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
          layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
        layerLoaded[layer * tileColCount * tileRowCount] = true;
      }

      return layerReaders[layer * tileColCount * tileRowCount].getGridColorClassifications();
    }

    throw new GridException("getGridColorClassifications: grid not open");
  }


  public Vector getGridColorPoints() throws GridException {
    return getGridColorPoints(0);
  }

  public Vector getGridColorPoints(int layer) throws GridException {
    if (isOpen && ! empty) {
      if (layer >= layerCount) {
        throw new GridException("getGridColorPoints: layer index out of range.");
      }
      // Only numeric layers carry color points; the layer's first tile supplies them.
      if (! isNumeric(layer)) {
        throw new GridException("getGridColorPoints: cannot be called for classified grid.");
      }

      if (! layerLoaded[layer*tileColCount*tileRowCount]) {
        layerReaders[layer * tileColCount * tileRowCount].open(null,
          layerFilePaths[layer * tileColCount * tileRowCount], ! readOnly);
        layerLoaded[layer * tileColCount * tileRowCount] = true;
      }

      return layerReaders[layer * tileColCount * tileRowCount].getGridColorPoints();
    }

    throw new GridException("getGridColorPoints: grid not open");
  }


  public String getName() {
    if (! isOpen) {
      return null;
    }

    // Returns the grid file path read from the TAB file, not the TAB file's own path.
    return gridFilePath;
  }


  /**
   * not used, dummy method for interface support
   */
  public Connection getConnection() {return null;}


  // private methods

  /**
   * Reads the TAB file and returns the path of the grid file given in
   * quotes on the first line containing "file ". A relative path is
   * resolved against the TAB file directory.
   *
   * @param name path of the TAB file
   * @return the grid file path, or null if none is found
   */
  private String findGridFilePath(String name) throws IOException {
    try{
      File GridFile;
      File TabFile;
      BufferedReader tab;
      String GridName;
      boolean EOF = false;

      TabFile = new File(name);

      tab = new BufferedReader( new FileReader(TabFile) );


      int i, indexStart, indexEnd;

      while (! EOF) {
        try {
          GridName = tab.readLine();
          if (GridName != null) {
            // The keyword match is case-insensitive, and the path lies between the first two
            // double quotes after it. For example, a line File "b.grs" in maps/a.tab yields
            // maps/b.grs.
            if ((i = GridName.toLowerCase().indexOf("file ")) != -1) {
              indexStart = GridName.indexOf('\"', i);
              indexEnd = GridName.indexOf('\"', indexStart+1);
              GridName = GridName.substring(indexStart+1, indexEnd);
              GridFile = new File(GridName);
              if( GridFile.isAbsolute() ) {
                // The reader is closed before each return.
                tab.close();
                return GridName;
              } else {
                tab.close();
                return TabFile.getParent()+File.separator+GridName;
              }
            }
          } else {
            // no file name listed in the TAB file
            break;
          }
        }
        catch (EOFException e) {
            // This catch also ends the loop, but normal end of file is detected through the null
            // line above.
            EOF = true;
        }
      }

      tab.close();

      return null;
    }

    catch (FileNotFoundException e) {
      // A missing TAB file is printed and null is returned, which open then reports as no grid
      // file named.
      System.err.println(e);
    }
    return null;
  }


  // little-endian 32-bit int
  private int readInt() throws IOException{
    int byte1 = inputStream.read();
    int byte2 = inputStream.read();
    int byte3 = inputStream.read();
    int byte4 = inputStream.read();

    // Little-endian assembly. For example, bytes 01 02 00 00 give 0x0201 = 513.
    return  (byte4<<24) + (byte3<<16) + (byte2<<8) + byte1;
  }


  // little-endian unsigned 16-bit value
  private int readShort() throws IOException{
    int byte1 = inputStream.read();
    int byte2 = inputStream.read();

    // Little-endian assembly. For example, bytes 34 12 give 0x1234 = 4660; when both reads succeed
    // the range is 0 to 65535.
    return   (byte2<<8) + byte1;
  }


  // little-endian 64-bit long
  private long readLong() throws IOException{
    // Each byte is widened to long before shifting, because an int shift by 32 or more bits would
    // wrap the shift count and lose the high bytes.
    long byte1 = inputStream.read();
    long byte2 = inputStream.read();
    long byte3 = inputStream.read();
    long byte4 = inputStream.read();
    long byte5 = inputStream.read();
    long byte6 = inputStream.read();
    long byte7 = inputStream.read();
    long byte8 = inputStream.read();
    // Little-endian assembly, with the first byte read least significant.
    return  (byte8<<56) + (byte7<<48) + (byte6<<40) + (byte5<<32) +
      (byte4<<24) + (byte3<<16) + (byte2<<8) + byte1;
  }


  // skips n bytes, repeating until all are skipped or the stream ends
  private void skipBytes(long n) throws IOException {
    while (n > 0) {
      long skipped = inputStream.skip(n);
      // When skip makes no progress, a single read tells whether the stream has ended; otherwise
      // that byte counts as skipped and the loop continues.
      if (skipped <= 0) {
        if (inputStream.read() < 0) {
          break;
        }
        skipped = 1;
      }
      n -= skipped;
    }
  }
}
