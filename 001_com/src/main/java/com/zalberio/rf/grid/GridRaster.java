package com.zalberio.rf.grid;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * Raster data container interface for Grid.
 * <p>The Grid represents a matrix of cell values used to represent raster
 * data, with methods for reading and writing the data.
 */
public interface GridRaster
{
  // Constants
  // DEM special values
  public static final float FLOAT_NULL = -2E37f;       // value in grid for null data;
  /**
   * FLOAT_NULL (-2E37) lies below this threshold, so test nulls with value < FLOAT_NULL_TEST and
   * not with equality to FLOAT_NULL. Any float data near -1E37 or lower is treated as null, so
   * real data must stay above that level. The wide gap lets a null marker survive small rounding
   * or scaling and still test as null.
   */
  public static final float FLOAT_NULL_TEST = -1E37f;  // values below this level are treated as null data

  // Unit codes that support distance and elevation
  public static final int ZUNIT_MILES = 0;
  /**
   * Codes serve both the distance scale and cell values (elevation), see setUnitCode. They are
   * matched by number, so each constant's value is its identity: renumbering one changes what
   * every stored unit code means.
   */
  public static final int ZUNIT_KILOMETERS = 1;
  public static final int ZUNIT_INCHES = 2;
  public static final int ZUNIT_FEET = 3;
  public static final int ZUNIT_YARDS = 4;
  public static final int ZUNIT_MILLIMETERS = 5;
  public static final int ZUNIT_CENTIMETERS = 6;
  public static final int ZUNIT_METERS = 7;
  public static final int ZUNIT_SURVEY_FT = 8;
  public static final int ZUNIT_NAUTICAL_MILES = 9;
  /**
   * The numbering jumps from 9 to 30, and 10 to 29 have no constant here. Only the values listed
   * in this interface are defined unit codes, so code that maps a unit code to a name or factor
   * cannot assume a contiguous range.
   */
  public static final int ZUNIT_LINKS = 30;
  public static final int ZUNIT_CHAINS = 31;
  public static final int ZUNIT_RODS = 32;
  /**
   * An angular unit rather than a linear one. Converting between this and the distance codes needs
   * a coordinate system, not a fixed ratio.
   */
  public static final int ZUNIT_DEGREES = 64;
  /**
   * With this code the unit has no built-in meaning. getUnitName and setUnitName supply its label,
   * and that name is only meaningful when the unit code is ZUNIT_USER.
   */
  public static final int ZUNIT_USER = 65;

  //Aliases
  public static final int ZUNIT_METRES = ZUNIT_METERS;

     /**
   * Get the description for the Grid
   * @return A User-assigned description for the Grid
   */
  public String getDescription();

  /**
   * Set the description for the Grid
   */
  public void setDescription(String description);

  /**
   * Get the metadata for the Grid
   * @return A User-assigned metadata for the Grid
   */
  public String getMetaData();

  /**
   * Set the metadata for the Grid
   */
  public void setMetaData(String metaData);

  /**
   * Set up the Grid in physical space.
   * @param origin The x,y DoublePoint for the origin of the grid
   * @param cellSize The cell size in world units
   * @param numCols The number of columns in the grid
   * @param numRows The number of rows in the grid
   */
  public void setFramework(DoublePoint origin, double cellSize, int numCols, int numRows) throws GridException;

  /**
   * Return a DoubleRect object describing the bounds of the grid in map world
   * coordinates
   * @return A DoubleRect with the bounds of the grid
   */
  public DoubleRect getExtent();

  /**
   * Get the coordinate system of the grid
   * @return A String with the grid coordinate system
   */
  public String getCoordSys();

  /**
   * Set the grid coordinate system
   * @param coordSys A String with the coordinate system description
   */
  public void setCoordSys(String coordSys);

  /**
   * Get the number of cols in the grid. This is the width of the grid.
   * @return The number of cols in the grid
   */
  public int getCols();

  /**
   * Get the number of rows in the grid. This is the height of the grid.
   * @return The number of rows in the grid
   */
  public int getRows();

  /**
   * Set the data type of the grid data matrix to byte
   */
  public void setCellTypeByte() throws GridException;

  /**
   * Return true if the grid data matrix is of type byte
   * @return True if the grid data matrix is byte, false otherwise
   */
  public boolean isCellTypeByte();

  /**
   * Set the data type of the grid data matrix to short
   */
  public void setCellTypeShort() throws GridException;

  /**
   * Return true if the grid data matrix is of type short
   * @return True if the grid data matrix is short, false otherwise
   */
  public boolean isCellTypeShort();

  /**
   * Set the data type of the grid data matrix to float stored as short,
   * scaling float data in the range specified to short data.
   * @param floatAsShortMin The minimum value for scaling the float data
   *                        into short data, may be negative
   * @param floatAsShortMax The maximum value for scaling the float data
   *                        into short data, may be negative
   */
  public void setCellTypeFloatAsShort(float floatAsShortMin, float floatAsShortMax) throws GridException;

  /**
   * Return true if the grid data matrix is of type float but will be stored
   * using short data types
   * @return True if the grid data matrix is float stored as shorts, false otherwise
   */
  public boolean isCellTypeFloatAsShort();

  /**
   * If the grid matrix is float stored as shorts, get the minimum floating
   * point data value for the grid.
   * @return The minimum floating point data value for the grid
   */
  public float getFloatAsShortMin() throws GridException;

  /**
   * If the grid matrix is float stored as shorts, get the maximum floating
   * point data value for the grid.
   * @return The maximum floating point data value for the grid
   */
  public float getFloatAsShortMax() throws GridException;

  /**
   * Set the data type of the grid data matrix to float (see FLOAT_NULL and
   * FLOAT_NULL_TEST for testing for NULL values)
   */
  public void setCellTypeFloat() throws GridException;

  /**
   * Return true if the grid data matrix is of type float
   * @return True if the grid data matrix is float, false otherwise
   */
  public boolean isCellTypeFloat();

  /**
   * Get the unit code used for the map values and the distance scale
   * @return A code from the available distance codes
   */
  public int getUnitCode();

  /**
   * Set the unit code used for the map values and the distance scale
   * @param unitCode A code from the available distance codes
   */
  public void setUnitCode(int unitCode);

  /**
   * Get the unit name used for the map values and the distance scale when
   * ZUNIT_USER is used
   * @return A the name of the unit
   */
  public String getUnitName();

  /**
   * Set the unit name used for the map values and the distance scale when
   * ZUNIT_USER is used
   * @param unitName The name of the unit
   */
  public void setUnitName(String unitName);

  /**
   * Given a DoublePoint in world coordinates, return the row value of the
   * cell that contains the point.
   * @param mapPoint The DoublePoint in world coordinates
   * @return The row that contains the point
   */
  public int rowFromPoint(DoublePoint mapPoint) throws GridException;

  /**
   * Given a DoublePoint in world coordinates, return the col value of the
   * cell that contains the point.
   * @param mapPoint The DoublePoint in world coordinates
   * @return The col that contains the point
   */
  public int colFromPoint(DoublePoint mapPoint) throws GridException;

  /**
   * Given a col/row position, return a DoublePoint in world coordinates
   * for the cell defined by the col/row position
   */
  public DoublePoint pointFromColRow(int colStart, int rowStart) throws GridException;

  /**
   * Get a matrix of bytes from the specified location in the grid.
   * @param byteMatrix The byte data buffer to fill with data
   * @param colStart The column position in the grid to start reading from
   * @param rowStart The row position in the grid to start reading from
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void getBytes(byte[] byteMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Save a matrix of bytes to the specified location in the grid.
   * @param byteMatrix The byte data buffer to save
   * @param colStart The column position in the grid to start writing to
   * @param rowStart The row position in the grid to start writing to
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void setBytes(byte[] byteMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Get a matrix of shorts from the specified location in the grid.
   * @param shortMatrix The short data buffer to fill with data
   * @param colStart The column position in the grid to start reading from
   * @param rowStart The row position in the grid to start reading from
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void getShorts(short[] shortMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Save a matrix of shorts to the specified location in the grid.
   * @param shortMatrix The short data buffer to save
   * @param colStart The column position in the grid to start writing to
   * @param rowStart The row position in the grid to start writing to
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void setShorts(short[] shortMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Get a matrix of unsigned shorts from the specified location in the grid.
   * @param shortMatrix The unsigned short data buffer to fill with data
   * @param colStart The column position in the grid to start reading from
   * @param rowStart The row position in the grid to start reading from
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void getUShorts(int[] shortMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Save a matrix of unsigned shorts to the specified location in the grid.
   * @param shortMatrix The unsigned short data buffer to save
   * @param colStart The column position in the grid to start writing to
   * @param rowStart The row position in the grid to start writing to
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void setUShorts(int[] shortMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Get a matrix of floats from the specified location in the grid.
   * @param floatMatrix The float data buffer to fill with data
   * @param colStart The column position in the grid to start reading from
   * @param rowStart The row position in the grid to start reading from
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void getFloats(float[] floatMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Save a matrix of floats to the specified location in the grid.
   * @param floatMatrix The float data buffer to save
   * @param colStart The column position in the grid to start writing to
   * @param rowStart The row position in the grid to start writing to
   * @param numCols The number of columns to copy
   * @param numRows The number of rows to copy
   * @param origScanlineStride the number of elements to skip to next scanline in original matrix
   */
  public void setFloats(float[] floatMatrix, int colStart, int rowStart, int numCols, int numRows, int origScanlineStride) throws GridException;

  /**
   * Get a byte value directly corresponding to a map DoublePoint.
   * @param point The DoublePoint in world coordinates
   * @return The data from the grid at the specified point
   */
  public byte  getByteAtPoint(DoublePoint point) throws GridException;

  /**
   * Get a short value directly corresponding to a map DoublePoint.
   * @param point The DoublePoint in world coordinates
   * @return The data from the grid at the specified point
   */
  public short getShortAtPoint(DoublePoint point) throws GridException;

  /**
   * Get a float value directly corresponding to a map DoublePoint.
   * @param point The DoublePoint in world coordinates
   * @return The data from the grid at the specified point
   */
  public float getFloatAtPoint(DoublePoint point) throws GridException;

  /**
   * Return true if this grid may be divided into tiles
   */
  public boolean isTilable();
  

  /**
   * @return The number of columns per tile
   */
  public int getColsPerTile() throws GridException;

  /**
   * @param colsPerTile The number of columns per tile
   */
  public void setColsPerTile(int colsPerTile) throws GridException;
  
  /**
   * @return The number of rows per tile
   */
  public int getRowsPerTile() throws GridException;

  /**
   * @param rowsPerTile The number of rows per tile
   */
  public void setRowsPerTile(int rowsPerTile) throws GridException;
  
}
