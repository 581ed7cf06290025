/*
 * Yields features for a caller-supplied list of record numbers, in list order. Attributes come
 * from the DAT reader, and geometry is read from the byte offset that the shape index gives for
 * each record. A single DATFeature is filled and returned on every call, so each call overwrites
 * the previous result. The set makes one pass: once the list runs out it disposes the table and
 * returns null, and rewind throws.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DATReader;
import com.zalberio.dp.dat.DATTableInfo;
import com.zalberio.dp.dat.DATFeature;
import com.zalberio.graphics.Rendition;

public class ShapeIndexFeatureSet implements FeatureSet
{
  protected ShapeTable source;
  protected ShapeFile shapeFile;
  protected DATReader datReader;
  protected ShapeIndex shxReader;
  protected DATFeature feature;
  protected ShapeRecordReader recordReader;
  protected ShapeGeometryReader geometryReader;
  /**
   * Record numbers, counted from 1. Entries outside 1..record count are skipped, and a duplicate
   * entry yields the same record again.
   */
  protected int[] recordIndexes;
  protected DATTableInfo tableInfo;
  protected boolean includeGeometry = true;
  protected final boolean scanOnly = false;
  protected final boolean sortedOnly = false;
  protected boolean includeLabels = true;
  /**
   * The position in recordIndexes of the next entry to try.
   */
  protected int cursor = 0;

  public ShapeIndexFeatureSet(ShapeTable source, String[] columns, CoordSys cs, QueryParams params, int[] recordIndexes)
    throws Exception
  {
    this.source = source;
    shapeFile = this.source.getShapeFile();
    datReader = this.source.getDATReader();
    shxReader = this.source.getSHXReader();

    // Without params, both geometry and label renditions are included.
    if (params != null)
    {
      includeGeometry = params.getGeometry();
      includeLabels = params.getLabelRendition();
    }

    tableInfo = new DATTableInfo(this.source.getTableInfo(), cs, columns, params);
    feature = new DATFeature(datReader, tableInfo);

    this.recordIndexes = recordIndexes;
    // The record and geometry readers exist only when geometry is wanted; getNextFeature never
    // reaches them otherwise, because includeGeometry short-circuits the test.
    if (includeGeometry)
    {
      recordReader = new ShapeRecordReader(shapeFile);
      geometryReader = new ShapeGeometryReader(shapeFile, cs);
    }
  }

  public void dispose() throws Exception
  {
    // Clearing source after the first call makes later calls from getNextFeature, the caller, or
    // finalize do nothing.
    if (source != null)
    {
      source.dispose();
      source = null;
    }
  }

  protected void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  public Rendition getRendition()
  {
    return source.getDefaultRendition();
  }

  public TableInfo getTableInfo()
  {
    return tableInfo;
  }

  public Feature getNextFeature() throws Exception
  {
    if (cursor < recordIndexes.length)
    {
      int geomOffset = 0;
      int numDatRecord = datReader.getRecordCount();
      int recordIndex;

      // Skip record indexes outside the valid range
      do
      {
        // The list ran out while invalid entries were being skipped. For example, with 5 records
        // and entries {0, 7}, both are skipped and the set ends here.
        if (cursor >= recordIndexes.length)
        {
          dispose();
          return null;
        }
        recordIndex = recordIndexes[cursor++];
      }
      while (recordIndex < 1 || recordIndex > numDatRecord);

      feature.setRecordIndex(recordIndex);

      // An index offset of zero or less means the record has no stored geometry, so the feature
      // gets neither geometry nor a label rendition. The offset is read only when includeGeometry
      // is true.
      if (!includeGeometry || (geomOffset = shxReader.getOffset(recordIndex)) <= 0)
      {
        feature.setGeometry(null);
        feature.setLabelRendition(null);
      }
      else
      {
        // This positions the stream past the record header. A null filter is then passed, so no
        // geometry is rejected on its bounds.
        recordReader.seekRecord(geomOffset);
        ShapeGeometry geometry = geometryReader.readGeometry(recordReader, null);
        feature.setGeometry(includeGeometry ? geometry : null);
        feature.setLabelRendition(includeLabels ? feature.computeLabelRendition() : null);
      }

      return feature;
    }

    // This is reached when an earlier call already used up the list.
    dispose();
    return null;
  }

  public boolean isRewindable()
  {
    return false;
  }

  public void rewind() throws Exception
  {
    throw new Exception("FeatureSet is not rewindable");
  }

}
