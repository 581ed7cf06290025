package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.GridData;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.rf.grid.Grid;

import java.awt.Color;

public class GridMetadata extends GridData {

  /**
   * Number of color entries found in the grid.
   */
  private int entryCount;
  
  private boolean usingFallbackTable = false;

  public boolean isHillshade() {
    return false;
  }

  /**
   * Retrieve the number of inflections found within the grid
   * metadata.  This number reflects the overall inflections found
   * for the grid.
   */
  public int getNumberOfInflections() {
    return m_inflectionTable.getNumberOfInflections();
  }

  /**
   * Object constructor that will process the grid metadata passed into
   * it, and build up an Inflection table as a member of this object.
   *
   * @param metadata a set of Grid metadata (NW dependent) to be read
   */

  public GridMetadata(Grid metadata) throws Exception {
    // These settings are static on GridData, so every new GridMetadata resets them for all
    // instances.
    GridData.flagValue = false;
    GridData.byteValue = 0;
    GridData.shortValue = 0;
    // No-data float marker; it lies below the -1E37 threshold GridRaster uses for null float
    // cells.
    GridData.floatValue = (float)-2e+37;

    String description = metadata.getDescription();
    boundingRect = metadata.getExtent();

    // NW Grid-specific getNumberOfColumns()/Rows()
    numberOfColumns = metadata.getCols();
    numberOfRows = metadata.getRows();

    // classified grids carry color classifications, the others carry color points
    java.util.Vector colorClassifications = null;
    try {
      // Classified grids carry color classifications, the others carry color points; the loop
      // below casts each element to match the list.
      if (metadata.isClassified()) {
        colorClassifications = metadata.getGridColorClassifications();
      } else {
        colorClassifications = metadata.getGridColorPoints();
      }
    } catch(Exception e) {
      // if it failed to get the colors back, use the fallback colors instead of failing
      this.usingFallbackTable = true;  
    }

    if (false == this.usingFallbackTable) {
      // create and process the set of color inflections int a table
      this.entryCount = colorClassifications.size();
      m_inflectionTable = new InflectionTable(this.entryCount);
  
      // NW Grid-specific getGridColorClassifications/Points()
      for (int i = 0; i < this.entryCount; i++) {
        // The element cast follows the classification, as the choice of list above does.
        if (metadata.isClassified() && metadata.isCellTypeByte()) {
          com.zalberio.rf.grid.GridColorClassification classification = 
            (com.zalberio.rf.grid.GridColorClassification) colorClassifications.elementAt(i);
          this.m_inflectionTable.insertInflection(new Inflection(classification.getValue(), 
                                                                 classification.getColor(),
                                                                 classification.getText()));
        }
        else if (metadata.isClassified())
        {
          com.zalberio.rf.grid.GridColorClassification classification = 
            (com.zalberio.rf.grid.GridColorClassification) colorClassifications.elementAt(i);
          this.m_inflectionTable.insertInflection(new Inflection(classification.getValue(), 
                classification.getColor(),
                classification.getText()));
        }
        else {
          com.zalberio.rf.grid.GridColorPoint colorPoint = 
            (com.zalberio.rf.grid.GridColorPoint) colorClassifications.elementAt(i);
          this.m_inflectionTable.insertInflection(new Inflection(colorPoint.getValue(), 
                colorPoint.getColor(),
                null)); 
        }
      }
    }
    else {
      // we can't get to the displays color - create a fall back
      this.m_inflectionTable = new InflectionTable(3);
      m_inflectionTable.insertInflection(new Inflection(0.0, Color.blue, null));
      m_inflectionTable.insertInflection(new Inflection(250.0, Color.red, null));
      m_inflectionTable.insertInflection(new Inflection(500.0, Color.white, null));
    }

    try {
      coordSys = CoordSys.createFromMapBasic(metadata.getCoordSys());
    } catch (Exception e) {
      // Coordinate system parse failures are rethrown unchecked, so construction fails instead of
      // leaving coordSys unset.
      throw new RuntimeException(e);
    }

    // flagValue was set to false above, so the dump only runs if that assignment is changed.
    if (this.flagValue) {
      dump(metadata);
    }
  }

  public void dump(Grid metadata) {
    super.dump();
    if (metadata.isCellTypeByte()) {
      System.out.println("Cell type is Byte");
    } else if (metadata.isCellTypeShort()) {
      System.out.println("Cell type is Short");
    } else if (metadata.isCellTypeFloat()) {
      System.out.println("Cell type is Float");
    } else if (metadata.isCellTypeFloatAsShort()) {
      System.out.println("Cell type is FloatAsShort");
    }
    if (metadata.isClassified()) {
      System.out.println("table is classified");
    }
    System.out.println("coordsys string is " + metadata.getCoordSys());
  }
}
