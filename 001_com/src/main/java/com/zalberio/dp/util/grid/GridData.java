package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Color;

/**
 * abstract grid dataset: cell value range, bounds, size, null color,
 * coordinate system and inflection table.
 */
public abstract class GridData
{
  /**
   * Set by subclasses; this class only stores and returns the values.
   */
  protected double         minCellValue;
  protected double         maxCellValue;
  protected DoubleRect     boundingRect;
  protected int            numberOfRows, numberOfColumns;
  /**
   * Null means null cells are drawn transparent.
   */
  protected Color          nullColor;
  public InflectionTable   m_inflectionTable;
  protected CoordSys       coordSys;
  /**
   * Static, so these values are shared by every instance and subclass.
   */
  protected static boolean flagValue;
  protected static byte    byteValue;
  protected static short   shortValue;
  protected static int     intValue;
  protected static double  doubleValue;
  protected static float   floatValue;

  /**
   * smallest value in field.
   * @return minCellValue
   */
  public double getMinCellValue()
  {
    return minCellValue;
  }

  /**
   * returns largest value found in field.
   * @return maxCellValue
   */
  public double getMaxCellValue()
  {
    return maxCellValue;
  }

  /**
   * returns bounding rectangular represented by this DoubleRect.
   * @return boundingRect
   */
  public DoubleRect getBoundingRect()
  {
    return boundingRect;
  }

  /**
   * returns the coordinate system in which the geometry is defined.
   * @return coordSys
   */
  public CoordSys getCoordSys()
  {
    return coordSys;
  }

  /**
   * returns the basic coordinate system in which the geometry is defined.
   * @return coordSys
   */
  public CoordSys getBasicCoordSys()
  {
    // Returns the same object as getCoordSys.
    return coordSys;
  }

  /**
   * gets the number of rows (aka "lines" or "y-axis frequency") in grid field.
   * @return numberOfRows
   */
  public int getNumberOfRows()
  {
    return numberOfRows;
  }

  /**
   * get the number of columns (aka "pixels per line" or "x-axis frequency") in
   * grid field.
   * @return numberOfColumns
   */
  public int getNumberOfColumns()
  {
    return numberOfColumns;
  }

  /**
   * tests whether null color is transparent.
   * @return true if null color is transparent
   */
  public boolean isNullTransparent()
  {
    return (nullColor == null);
  }

  /**
   * returns color used for null cells. if this method returns null (a value
   * for which isNullTransparent returns true) then null cells are transparent.
   * @return nullColor
   */
  public Color getNullColor()
  {
    return nullColor;
  }

  /**
   * returns inflection table, if one exists.
   * @return inflectionTable
   */
  public InflectionTable getInflectionTable()
  {
    return m_inflectionTable;
  }

  /**
   * boundingRect must be set before calling, or this fails on the xmin line.
   */
  protected void dump()
  {
    System.out.println("m_minCellValue=" + minCellValue);
    System.out.println("m_maxCellValue=" + maxCellValue);
    System.out.println("m_boundingRect.xmin=" + boundingRect.xmin);
    System.out.println("m_boundingRect.ymin=" + boundingRect.ymin);
    System.out.println("m_boundingRect.xmax=" + boundingRect.xmax);
    System.out.println("m_boundingRect.ymax=" + boundingRect.ymax);
    System.out.println("m_columns=" + numberOfColumns);
    System.out.println("m_rows=" + numberOfRows);
    System.out.println("m_nullColor=" + nullColor);
    System.out.println("m_coordSys="
        + CoordSysXMLCreator.getMapInfoString(coordSys));
  }
}
