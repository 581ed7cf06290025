/*
 * Presents a raster table as a record set with a single record and no attribute columns. The first
 * nextRecord call builds a RasterGeometry from the table's metadata, and after that hasNext turns
 * false.
 */
package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.RasterGeometry;
import com.zalberio.tab.geom.TABGeometry;

import java.io.File;
import java.io.IOException;

public class RasterRecordSet implements RecordSet {
   
  private RasterGeometry m_geom = null;
  private MITable m_table = null;
  
  RasterRecordSet(MITable table) {
    m_table = table;
  }
  
  public void dispose()
              throws TABException,
                     IOException,
                     IllegalAccessException
  {
  }
  
  public Attribute getColumnValue(String colName) {
    return null;
  }
  
  public TABGeometry getGeometry() {
    return m_geom;
  }
  
  /**
   * True only until nextRecord has built the geometry, so the set yields exactly one record.
   */
  public boolean hasNext() {
    return m_geom == null;
  }
  
  public void nextRecord()
         throws IOException,
                TABException,
                IllegalAccessException
  {
  	if (this.hasNext()) {
  	  TABMetaDataImpl meta = (TABMetaDataImpl) m_table.getMetaData();
  	  // The raster file name from the metadata is resolved against the table's directory.
  	  m_geom = new RasterGeometry(new File(m_table.getDirectory(), meta.getRasterFile()),
  	                              meta.getRasterScreenPoints(),
  	                              meta.getRasterMapPoints());
    } else {
      // A second nextRecord call lands here.
      throw new TABException("No more records available.");
    }
  }
  
  public int getRowId() {
  	return 0;
  }
  
}
