/*
 * Holds the descriptive state of a grid as protected fields that subclasses fill in and public
 * getters expose: the cell value range, bounds, two coordinate systems, row and column counts,
 * null color and inflection table. No setters are declared here, so these values come only from
 * subclass code or from direct writes to the public inflection-table field. dump prints the same
 * fields to standard output.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

import java.awt.Color;

/**
 * 
 * Base for grid objects: holds the cell value range, bounds, coordinate
 * systems, size, null color and inflection table of a grid.
 *
 */
public abstract class GridBase {
  /*****************************************************************************
   *
   * Property accessors and mutators
   *
   *****************************************************************************/
   public double getMinCellValue() { return minCellValue; }
   public double getMaxCellValue() { return maxCellValue; }
   public DoubleRect getBoundingRect() { return boundingRect; }
   public CoordSys getCoordSys() { return coordSys; }
   public CoordSys getBasicCoordSys() { return basicCoordSys; }
   public int getNumberOfRows() { return numberOfRows; }
   public int getNumberOfColumns() { return numberOfColumns; }
   /**
    * A null nullColor is the only case that counts as transparent, and getNullColor then returns
    * null too.
    */
   public boolean isNullTransparent() { return ((nullColor == null) ? true : false); }
   public Color getNullColor() { return nullColor; }
   
   public InflectionTable getInflectionTable() { 
     return m_inflectionTable; 
   }

   /*****************************************************************************
   *
   * Diagnostics
   *
   *****************************************************************************/
  protected void dump() {
  	// boundingRect and coordSys must be set before calling, because their members are read
  	// directly and a null field would throw.
  	System.out.println("m_minCellValue="+minCellValue);
  	System.out.println("m_maxCellValue="+maxCellValue);
  	System.out.println("m_boundingRect.xmin="+boundingRect.xmin);
  	System.out.println("m_boundingRect.ymin="+boundingRect.ymin);
  	System.out.println("m_boundingRect.xmax="+boundingRect.xmax);
  	System.out.println("m_boundingRect.ymax="+boundingRect.ymax);
  	System.out.println("m_columns="+numberOfColumns);
  	System.out.println("m_rows="+numberOfRows);
  	System.out.println("m_nullColor="+nullColor);
  	System.out.println("m_coordSys="+coordSys.getParamList());
  }
  /* dump */


  /*****************************************************************************
   *
   * Private implementation
   *
   *****************************************************************************/
  protected static boolean sharedFlag;
  /**
   * These are static, so each holds one value shared by every instance of every subclass, not one
   * per grid.
   */
  protected static byte    sharedByte;
  protected static short   sharedShort;
  protected static int     sharedInt;
  protected static double  sharedDouble;
  protected static float   sharedFloat;
  
  protected double minCellValue;
  protected double maxCellValue;
  protected DoubleRect boundingRect;
  protected CoordSys coordSys;
  protected CoordSys basicCoordSys;
  protected int numberOfRows;
  protected int numberOfColumns;
  protected Color nullColor;

  /**
   * The field is public and mutable, so callers may replace it directly; getInflectionTable
   * returns null until something assigns it.
   */
  public InflectionTable m_inflectionTable;
} 
/* GridBase */
