package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

import java.awt.Color;

/**
 * Base for grid file headers: the cell value range, bounds, size, null color, coordinate system
 * and color inflection table that a grid header reads.
 */
public abstract class GridHeaderBase
{
  /** prints the header fields after they are read */
  public static boolean debug = false;
  /** cell value that marks a null cell in integer grids */
  public static int intNullValue = Integer.MIN_VALUE;
  /** cell value that marks a null cell in floating point grids */
  public static double doubleNullValue = -Double.MAX_VALUE;

  /**
   * The static null values and the debug flag are shared by every header, so changing one affects
   * all grids.
   */
  protected double m_minCellValue;
  protected double m_maxCellValue;
  protected DoubleRect m_bounds;
  protected int m_columns;
  protected int m_rows;
  protected Color m_nullColor;
  /**
   * Set by the subclass that reads the header; each getter returns whatever was read, unchecked.
   */
  protected CoordSys m_coordSys;

  /**
   * Public, like getInflectionTable, so readers may use it directly.
   */
  public InflectionTable m_inflectionTable;

  public double getMinCellValue() { return m_minCellValue; }
  public double getMaxCellValue() { return m_maxCellValue; }
  public DoubleRect getBounds() { return m_bounds; }
  public int getNumberOfColumns() { return m_columns; }
  public int getNumberOfRows() { return m_rows; }

  /**
   * A null color means null cells are drawn transparent.
   */
  public Color getNullColor() { return m_nullColor; }
  public CoordSys getCoordSys() { return m_coordSys; }
  public InflectionTable getInflectionTable() { return m_inflectionTable; }

  /** Prints the fields for debugging information. */
  public void dump()
  {
    // The inflection table is not printed.
    System.out.println("m_minCellValue=" + m_minCellValue);
    System.out.println("m_maxCellValue=" + m_maxCellValue);
    System.out.println("m_bounds=" + m_bounds);
    System.out.println("m_columns=" + m_columns);
    System.out.println("m_rows=" + m_rows);
    System.out.println("m_nullColor=" + m_nullColor);
    System.out.println("m_coordSys=" + m_coordSys);
  }
}
