/*
 * Holds the descriptive values of a grid: the range of cell values, the bounding rectangle and
 * coordinate system, the row and column counts, the colour used for null cells and an inflection
 * table. Subclasses fill the protected fields and callers read them through the getters; nothing
 * here computes or checks them. The null values are static, so every header in the process shares
 * one set of them. dump writes each field to standard output for debugging.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Color;

/**
* Abstract base for GridHeaders.
*
*/
public abstract class GridHeader
{
    //----------------------------------------------------------------------
    //--- Member variables
    //----------------------------------------------------------------------

    // debugging
    protected static boolean m_debug;

    // null values
    protected static byte   m_byteNullValue;
    protected static short  m_shortNullValue;
    protected static int    m_intNullValue;
    protected static double m_doubleNullValue;
    protected static float  m_floatNullValue;

    // min and max values
    protected double m_minCellValue;
    protected double m_maxCellValue;

    // coordsys
    protected DoubleRect m_boundingRect;
    protected CoordSys m_coordSys;

    // dimensions
    protected int m_rows;
    protected int m_columns;

    // null color
    protected Color m_nullColor;

    // inflection table
    public InflectionTable m_inflectionTable;

    //----------------------------------------------------------------------
    //--- Methods (public)
    //----------------------------------------------------------------------
    public double getMinCellValue() { return m_minCellValue; }
    public double getMaxCellValue() { return m_maxCellValue; }
    public DoubleRect getBoundingRect() { return m_boundingRect; }
    public CoordSys getCoordSys() { return m_coordSys; }
    /**
     * Returns the same field as getCoordSys; no other coordinate system is kept.
     */
    public CoordSys getBasicCoordSys() { return m_coordSys; }
    public int getNumberOfRows() { return m_rows; }
    public int getNumberOfColumns() { return m_columns; }
    /**
     * A header with no null colour reports its null cells as transparent, so getNullColor returns
     * null exactly when this returns true.
     */
    public boolean isNullTransparent() { return m_nullColor == null; }
    public Color getNullColor() { return m_nullColor; }
    public InflectionTable getInflectionTable() { return m_inflectionTable; }

    //----------------------------------------------------------------------
    //--- Methods (protected)
    //----------------------------------------------------------------------
    protected void dump()
    {
        System.out.println( "m_minCellValue=" +  m_minCellValue );
        System.out.println( "m_maxCellValue=" +  m_maxCellValue );

        // Requires m_boundingRect to be set, since each corner is read directly.
        System.out.println( "m_boundingRect.xmin=" + m_boundingRect.xmin );
        System.out.println( "m_boundingRect.ymin=" + m_boundingRect.ymin );
        System.out.println( "m_boundingRect.xmax=" + m_boundingRect.xmax );
        System.out.println( "m_boundingRect.ymax=" + m_boundingRect.ymax );

        System.out.println( "m_columns=" + m_columns );
        System.out.println( "m_rows=" + m_rows );

        System.out.println( "m_nullColor=" + m_nullColor );

        System.out.println( "m_coordSys=" + CoordSysXMLCreator.getMapInfoString(m_coordSys) );
    }
} // GridHeader
