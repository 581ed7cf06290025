package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.grid.GridData;
import com.zalberio.dp.util.grid.GridImageProducer;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.dp.util.GridFactory;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridException;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;

/**
 * A special ImageProducer that can reproduce grid imagery
 */

public class GridRaster extends GridImageProducer {

  /**
   * The grid instance as exposed by the Northwoods Grid implementation.
   */
  Grid grid;
  private String gridPath;

  /**
  * value of the columns of the grid
  */
  int columns;

  /**
  * value of the rows of the grid
  */
  int rows;

  /**
   * block of raw cell data
   */
  private int[] shortCells;
  private float[] floatCells;
  private byte[] byteCells;

  private int blockRows = 1;
  private int blockHeight;
  private int cachedBlock = -1;

  /**
     * grid metadata
     */
  GridMetadata metadata;

  /**
     * number of inflections for this grid
     */
  private int inflectionCount;

  private int alphaBits;
  private static final int OPAQUE_ALPHA = 0xff000000;

  /**
   * Returns the coordsystem for the specified grid
   */
  public final static CoordSys getCoordSys(String gridPath)
    throws Exception {
    Grid myGrid = GridFactory.getNWGrid();

    try {
      // The grid is closed in finally, even when opening or reading metadata fails.
      myGrid.open(null,
                  gridPath);
      // create a metadata object to process it's metadata
      GridMetadata metadata = new GridMetadata(myGrid);
      return metadata.getCoordSys();
    } finally {
      try {
        myGrid.close();
      } catch (Throwable t) { };
      myGrid = null;
    }
  }

  /**
   * Returns the inflection table for the specified grid
   */
  public static InflectionTable getInflectionTable(String gridPath) throws Exception {
    Grid myGrid = GridFactory.getNWGrid();
    myGrid.open(null, gridPath);
    // create a metadata object to process it's metadata
    GridData metadata = new GridMetadata(myGrid);
    // Unlike the other static helpers, a failure before this line leaves the grid open.
    myGrid.close();
    return metadata.getInflectionTable();
  }

  /**
   * Open a grid file, specifying only the filepath.
   *
   * @param gridPath url for the grid file to open.
   */
  public GridRaster(String gridPath) throws Exception {
    this(0, 0, -1, -1, gridPath);
  }

  /**
   * Open a grid file, specifying a grid rectangle as well.
   *
   * @param originX the left column of the grid rectangle to open.
   * @param originY the top row of the grid rectangle to open.
   * @param regionWidth the width of the grid rectangle to open.
   * @param regionHeight the height of the grid rectangle to open.
   * @param gridPath url for the grid file to open.
   */
  public GridRaster(int originX, int originY, int regionWidth, int regionHeight, String gridPath)
    throws Exception {
    this(originX, originY, regionWidth, regionHeight, gridPath, null);
  }

  public GridRaster(int originX, int originY, int regionWidth, int regionHeight, String gridPath, RasterRendition tileRendition)
      throws Exception {
    // Kept only for the error message in getCellValue.
    this.gridPath = gridPath;

    // open the Northwoods grid
    grid = GridFactory.getNWGrid();
    grid.open(null, gridPath);

    // create a metadata object to process it's metadata
    metadata = new GridMetadata(grid);
    // Cached for mapFloatCells, which indexes the top inflection as inflectionCount - 1.
    inflectionCount = metadata.getNumberOfInflections();
    columns = metadata.getNumberOfColumns();
    rows = metadata.getNumberOfRows();

    // request the rect to fill this grid with data
    requestRect(originX, originY, regionWidth, regionHeight);

    // obtain the alpha bits from tileRendition, if available
    if (tileRendition != null &&
        tileRendition.getValue(RasterRendition.TRANSLUCENCY) != null) {
      Integer translucency = (Integer)(tileRendition.getValue(RasterRendition.TRANSLUCENCY));
      // The translucency value becomes the top byte of every pixel; it should be 0..255 to stay
      // within the alpha byte.
      alphaBits = translucency.intValue() << 24;
    } else {
      // With no translucency rendition, pixels are fully opaque.
      alphaBits = OPAQUE_ALPHA;
    }

  }

  
  /**
   * Closes the grid when production ends; a failing close is ignored.
   */
  protected void endProduction() {
    // release the resources held by this object
    try {
      grid.close();
    } catch (Exception e) {}
  }

  /**
   * Called for each grid row.
   * This method will read block rows at a time and apply the
   * inflection table to the values, filling in the provided pixel array.
   *
   * @param x the requested column.
   * @param y the requested row.
   * @param pixels a pixel array in which to return cell color values.
   */
  protected void fillRow(int x, int y,
                         int pixels[]) throws Exception {

    // determine if this row resides in the cached data block
    int yPlus = y - originY;
    // Rows are counted from originY, so a block holds blockHeight consecutive region rows; with
    // blockHeight 1, row 7 of a region starting at row 5 is block 2, row 0.
    int cacheIndex = yPlus / blockHeight;  // determine which block holds the data
    int cacheRow = yPlus % blockHeight;    // determine which row in this block holds the data

    long t0 = 0;
    long t1 = 0;

    // A new block is read only when the row falls outside the cached one, so rows must arrive in
    // order for the cache to help.
    if (cacheIndex != cachedBlock) {
      // cache the data for this block
      try {
        if (grid.isCellTypeByte()) {
          // The read starts at the requested row y, not at the block's first row, so it is right
          // only while blockHeight is 1.
          grid.getBytes(byteCells, width, x, y, width, blockHeight);
        }
        else if (grid.isCellTypeShort()) {
          grid.getUShorts(shortCells, width, x, y, width, blockHeight);
        }
        else if (grid.isCellTypeFloat() || grid.isCellTypeFloatAsShort())
        {
          grid.getFloats(floatCells, width, x, y, width, blockHeight);
        }
        cachedBlock = cacheIndex;
      }
      catch (Exception e) {
        e.printStackTrace();
        // The failed block is still marked as cached so later rows in it do not retry the read;
        // they map whatever the buffer last held.
        cachedBlock = cacheIndex;  // avoid a tight loop here
      }
    }

    // The offset of this row inside the cached block buffer; with blockHeight 1 it is always 0.
    int lastIndex = (cacheRow * width);
    if (grid.isCellTypeByte()) mapByteCells(byteCells, lastIndex, pixels);
    else if (grid.isCellTypeShort()) mapIntCells(shortCells, lastIndex, pixels);
    else if (grid.isCellTypeFloat() || grid.isCellTypeFloatAsShort()) mapFloatCells(floatCells, lastIndex, pixels);
  }

  public Attribute getCellValue(int column, int row) throws GridException {
    if (column >= 0 && column < columns && row >= 0 && row < rows) {
      if (grid.isCellTypeFloat() || grid.isCellTypeFloatAsShort()) {
        float[] floatValues = new float[1];
        grid.getFloats(floatValues, 1, column, row, 1, 1);

        // Float cells at or below -1E37 are treated as no-data and reported as 0.0.
        if (floatValues[0] <= -1E37F) {
          // it uses the float no-data value to create null color
          return new Attribute(0.0);
        } else {
          return new Attribute(floatValues[0]);
        }
      } else if (grid.isCellTypeShort()) {
        int[] shortValues = new int[1];
        grid.getUShorts(shortValues, 1, column, row, 1, 1);

        if (shortValues[0] == 0) {
          // it uses 0 to create null color
          return new Attribute(0);
        } else {
          InflectionTable inflectionTable = metadata.getInflectionTable();
          int inflectionCount = inflectionTable.getNumberOfInflections();
          for (int i = 0; i < inflectionCount; i++) {
            Inflection inflection = inflectionTable.getAt(i);
            // Both sides are narrowed to short before comparing.
            if ((short)shortValues[0] == (short)inflection.getValue()) {
              return new Attribute(inflection.getName());
            }
          }
            }
      }
      // A short cell with no matching inflection falls through to here, then to the exception
      // below unless the grid is also byte-typed.
      if (grid.isCellTypeByte()) {
        byte[] byteValues = new byte[1];
        grid.getBytes(byteValues, 1, column, row, 1, 1);
        
        if (byteValues[0] == 0) {
          // it uses 0 to create null color
          return new Attribute(0);
        } else {
          InflectionTable inflectionTable = metadata.getInflectionTable();
          int inflectionCount = inflectionTable.getNumberOfInflections();
          for (int i = 0; i < inflectionCount; i++) {
            Inflection inflection = inflectionTable.getAt(i);
            if (byteValues[0] == (byte)inflection.getValue()) {
              return new Attribute(inflection.getName());
            }
          }
        }
      }
      // Reached for an unknown cell type and for byte or short cells whose value matches no
      // inflection.
      throw new RuntimeException("Unknown grid cell type: " + gridPath);
    }
    // Coordinates outside the grid give null rather than an exception.
    return null; // nothing there
  }

  /**
   * Applies an inflection table to a block row stripe of int data.
   *
   * @param cells the source array of cells to be mapped.
   * @param cellOffset the offset into the grid cell array to start.
   * @param pixels the destination array of pixel color values.
   */
  private void mapIntCells(int[] cells,
                           int cellOffset,
                           int pixels[]) {

    InflectionTable inflectionTable = metadata.getInflectionTable();
    // One row's worth of cells: the block buffer holds blockHeight rows of width cells, so 3 rows
    // of 200 gives 200.
    int numCells = cells.length / blockHeight;

    for (int i = 0; i < numCells; i++) {
      // Zero marks a null cell; a nonzero value with no matching inflection leaves its pixel
      // unchanged from the previous row.
      if (cells[i + cellOffset] != 0) {
        // iterate over inflect table searching for mapping
        for (int j = 0; j < inflectionTable.getNumberOfInflections(); j++) {
          Inflection inflection = inflectionTable.getAt(j);
          if (cells[i + cellOffset] == inflection.getValue()) {
            pixels[i] = argbColor(inflection.getRed(),
                                  inflection.getGreen(),
                                  inflection.getBlue());
            break; // done with inflect table loop
          }
        }
      } else {
        // is it a null value?
        if (metadata.getNullColor() == null) {
          pixels[i] = 0; // 0 is the default null color
        } else {
          pixels[i] = metadata.getNullColor().getRGB();
        }
      }
    }
  }

  private void mapByteCells(byte[] cells,
                            int cellOffset,
                            int pixels[]) {

    InflectionTable inflectionTable = metadata.getInflectionTable();
    // Same row-length rule as mapIntCells.
    int numCells = cells.length / blockHeight;

    for (int i = 0; i < numCells; i++) {
      if (cells[i + cellOffset] != 0) {
        // iterate over inflect table searching for mapping
        for (int j = 0; j < inflectionTable.getNumberOfInflections(); j++) {
          Inflection inflection = inflectionTable.getAt(j);
          // Both sides are bytes, so inflection values above 127 match the negative byte the cell
          // holds.
          if (cells[i + cellOffset] == (byte)inflection.getValue()) {
            pixels[i] = argbColor(inflection.getRed(),
                                  inflection.getGreen(),
                                  inflection.getBlue());
            break; // done with inflect table loop
          }
        }
      } else {
        // is it a null value?
        if (metadata.getNullColor() == null) {
          pixels[i] = 0; // 0 is the default null color
        } else {
          pixels[i] = metadata.getNullColor().getRGB();
        }
      }
    }
  }

  private void mapFloatCells(float[] cells,
                             int cellOffset,
                             int pixels[]) {

    int numCells = cells.length / blockHeight;

    for (int i = 0; i < numCells; i++) {
      // The null test must come first, because -1E37 is also below the lowest inflection and would
      // otherwise take its color.
      if (cells[i + cellOffset] <= -1E37F) {
        // is it a null value?
        if (metadata.getNullColor() == null) {
          pixels[i] = 0; // 0 is the default null color
        } else {
          pixels[i] = metadata.getNullColor().getRGB();
        }

      } else if (cells[i + cellOffset] <= metadata.m_inflectionTable.getAt(0).getValue()) {
        // if it's less than the lowest, just apply the lowest inflect color
        pixels[i] = argbColor(metadata.m_inflectionTable.getAt(0).getRed(),
                              metadata.m_inflectionTable.getAt(0).getGreen(),
                              metadata.m_inflectionTable.getAt(0).getBlue());
      } else if (cells[i + cellOffset] >= metadata.m_inflectionTable.getAt(inflectionCount - 1).getValue()) {
        // if it's greater than or equal to the top, just apply the top color
        pixels[i] = argbColor(metadata.m_inflectionTable.getAt(inflectionCount - 1).getRed(),
                              metadata.m_inflectionTable.getAt(inflectionCount - 1).getGreen(),
                              metadata.m_inflectionTable.getAt(inflectionCount - 1).getBlue());
      } else {

        // iterate over inflection table finding upper and lower, apply interpolation...
        for (int j = 0; j < inflectionCount - 1; j++) {

          int lerpR = 0, lerpG = 0, lerpB = 0;
          Inflection lower = null;
          Inflection upper = null;

          // get current inflection under consideration
          lower = metadata.m_inflectionTable.getAt(j);
          upper = metadata.m_inflectionTable.getAt(j + 1);
          // if we have found it...
          if (cells[i + cellOffset] > lower.getValue() &&
              cells[i + cellOffset] <= upper.getValue()) {

            // range is never zero here, because the cell is strictly above lower and at most
            // upper.
            double range = upper.getValue() - lower.getValue();
            // Position within the band: a cell of 150 between inflections at 100 and 300 gives
            // 0.25.
            double mappedGradient = (cells[i + cellOffset] - lower.getValue()) /
                range;
            lerpR = interpolate(lower.getRed(),
                                upper.getRed(), mappedGradient);
            lerpG = interpolate(lower.getGreen(),
                                upper.getGreen(), mappedGradient);
            lerpB = interpolate(lower.getBlue(),
                                upper.getBlue(), mappedGradient);
            pixels[i] = argbColor(lerpR, lerpG, lerpB);
            break;
          }
        } // for inflectionCount
      }
    }
  }

  /**
   * Linear blend from a toward b by g; for a=0, b=200, g=0.25 the result is 50, and for a
   * descending pair a=200, b=0 it is 150.
   */
  private int interpolate(int a, int b, double g) {
    double delta;
    return (int) ((a == b) ?
        (double) a :
        (delta = (double) b - a) < 0 ?
        (-1.0 * delta * (1 - g)) + b :
        (delta * g) + a);
  }

  /**
   * transform three color values into an ARGB color using the current alpha bits.
   *
   * @param rt value of red.
   * @param gr value of green.
   * @param bl value of blue.
   */
  private int argbColor(int rt, int gr, int bl) {
    // The channels are added, not masked, so each must be in 0..255 or it spills into its
    // neighbours.
    return alphaBits + (rt << 16) + (gr << 8) + bl;
  }

  public CoordSys getCoordSys() {
    return this.metadata.getCoordSys();
  }

  public void requestRect(int originX, int originY, int regionWidth, int regionHeight) {
    // validate some input
    if (originX > columns || originY > rows) {
      return;
    }
    this.originX = (originX < 0) ? 0 : originX;
    this.originY = (originY < 0) ? 0 : originY;
    // -1 means the full grid extent; any other value is taken as given and then clipped below.
    this.regionWidth = (regionWidth == -1) ? columns : regionWidth;
    this.regionHeight = (regionHeight == -1) ? rows : regionHeight;
    // Width and height are clipped so the region never extends past the last column or row.
    this.width = (this.regionWidth > columns - this.originX) ? (columns - this.originX) : this.regionWidth;
    this.height = (this.regionHeight > rows - this.originY) ? (rows - this.originY) : this.regionHeight;

    // allocate memory for the row of int-sized pixels
    pixels = new int[width];

    // size of row band to get from Northwoods to minimize memory usage verses efficiency.
    if (height < blockRows) {
      blockHeight = height;
    } else {
      blockHeight = blockRows;
    }
    // Only the buffer matching the grid's cell type is allocated; the others stay null.
    if (grid.isCellTypeByte()) {
      byteCells = new byte[blockHeight * width];
    } else if (grid.isCellTypeShort()) {
      shortCells = new int[blockHeight * width];
    } else if (grid.isCellTypeFloat() || grid.isCellTypeFloatAsShort()) {
      floatCells = new float[blockHeight * width];
    }
  }

  public InflectionTable getInflectionTable() {
    return this.metadata.getInflectionTable();
  }

  public DoubleRect getBounds() {
    return this.metadata.getBoundingRect();
  }

  public final static DoubleRect getBounds(String gridPath) throws Exception {
    Grid myGrid = GridFactory.getNWGrid();
    try {
      // open the Northwoods grid
      myGrid.open(null,
                  gridPath);
      // create a metadata object to process it's metadata
      GridMetadata metadata = new GridMetadata(myGrid);
      return metadata.getBoundingRect();
    } finally {
      try {
        myGrid.close();
      } catch (Throwable t) { };
      myGrid = null;
    }
  }

  /**
   * Gets the number of rows and columns of the grid without the need of creating a GridRaster.
   */
  public final static Dimension getDimension(String gridPath) throws Exception {
    Grid myGrid = GridFactory.getNWGrid();
    try {
      // open the Northwoods grid
      myGrid.open(null,
                  gridPath);
      // create a metadata object to process it's metadata
      GridMetadata metadata = new GridMetadata(myGrid);
      return new Dimension(metadata.getNumberOfColumns(), metadata.getNumberOfRows());
    } finally {
      try {
        myGrid.close();
      } catch (Throwable t) { };
      myGrid = null;
    }

  }

  private static final boolean debugEnabled2 = false;
}
