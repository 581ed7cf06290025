/*
 * Builds the header for an opened Grid. It sets the null markers on GridHeader's static fields and
 * copies the grid's extent, column count and row count. It then fills the inflection table from
 * the grid's color classifications or color points. If reading that color list throws, it falls
 * back to a fixed three-stop table. Last, it converts the grid's coordsys string into a CoordSys.
 */
package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.GridHeader;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridColorClassification;
import com.zalberio.rf.grid.GridColorPoint;

import java.awt.Color;
import java.util.Vector;

public class NWGridHeader
    extends GridHeader
{
    /**
     * Size of the grid's color list; it stays 0 when the default inflections are used.
     */
    private int m_numInflections;

    /**
     * Set to true only when the grid's color list cannot be read.
     */
    private boolean m_bUseDefaultInflections = false;

    public NWGridHeader (Grid aGrid)
        throws Exception
    {
        // These are static, so every GridHeader sees the values set here.
        GridHeader.m_debug = false;
        GridHeader.m_byteNullValue = 0;
        GridHeader.m_shortNullValue = 0;
        // NWGridImageProducer treats any float cell at or below -1e37 as null, and this marker
        // falls in that range.
        GridHeader.m_floatNullValue = (float) -2e37;
        // Grid Info
        aGrid.getDescription();
        m_boundingRect = aGrid.getExtent();
        m_columns = aGrid.getCols();
        m_rows   = aGrid.getRows();
        Vector pointList = null;

        try {
            if (aGrid.isClassified ()) 
                pointList = aGrid.getGridColorClassifications ();
            else 
                pointList = aGrid.getGridColorPoints ();
        }
        catch (Exception e) {
            // pointList stays null on this path, so the branch below must not read it.
            m_bUseDefaultInflections = true;
        }

        if (m_bUseDefaultInflections == false) {
            // Classified grids supply GridColorClassification items with text
            // names; unclassified grids supply GridColorPoint items without names.
            m_numInflections = pointList.size ();
            //Create the inflection table
            m_inflectionTable = new InflectionTable (m_numInflections);
            for (int i = 0; i < m_numInflections; i++) {
                if (aGrid.isClassified () && aGrid.isCellTypeByte ()) {
                    GridColorClassification classInfo = (GridColorClassification) pointList.elementAt(i);
                    // The classification text becomes the inflection name, which
                    // NWGridImageProducer.getCellValue returns for byte and short grids.
                    m_inflectionTable.insertInflection (new Inflection ((double)classInfo.getValue(), classInfo.getColor(), classInfo.getText()));
                }
                else if (aGrid.isClassified ()) {
                    GridColorClassification classInfo = (GridColorClassification) pointList.elementAt(i);
                    m_inflectionTable.insertInflection (new Inflection ((double)classInfo.getValue(), 
                                                                        classInfo.getColor(), 
                                                                        classInfo.getText()));
                }
                else {
                    GridColorPoint gcp = (GridColorPoint) pointList.elementAt (i);
                    // Color points carry no text, so the name is null.
                    m_inflectionTable.insertInflection (new Inflection ((double) gcp.getValue(),
                                                                        gcp.getColor(),
                                                                        null));
                }
            }
        }
        else {
            // For float grids, colors are interpolated between these stops. For example, 125 is
            // halfway from blue to red and gives (127, 0, 127).
            m_inflectionTable = new InflectionTable (3);
            m_inflectionTable.insertInflection (new Inflection (0.0, Color.blue, null));
            m_inflectionTable.insertInflection (new Inflection (250.0, Color.red, null));
            m_inflectionTable.insertInflection (new Inflection (500.0, Color.white, null));
        }
        try {
            m_coordSys = CoordSys.createFromMapBasic(aGrid.getCoordSys());
        }
        catch (Exception ce) {
            // A coordsys conversion failure aborts the constructor as an unchecked exception.
            throw new RuntimeException (ce);
        }
        if (m_debug) 
            dump (aGrid);
    }

    public boolean isHillshade ()
    {
        return false;
    }

    public int getNumberOfInflections ()
    {
        // Reads the count from the table rather than m_numInflections, so the default table
        // reports 3.
        return m_inflectionTable.getNumberOfInflections();
    }

    public void dump (Grid g)
    {
        // Prints the base header first, then the grid's cell type, whether it is classified, and
        // its coordsys string.
        super.dump();
        if (g.isCellTypeByte())
            System.out.println ("Cell type is Byte");
        else if (g.isCellTypeShort())
            System.out.println("Cell type is Short");
        else if (g.isCellTypeFloat())
            System.out.println("Cell type is Float");
        else if (g.isCellTypeFloatAsShort())
            System.out.println("Cell type is FloatAsShort");
        if (g.isClassified())
            System.out.println("table is classified");
        System.out.println("coordsys string is " + g.getCoordSys());
    }
}
