package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

/* Filters out all the features that don't touch a point */
public class PointFeatureSet implements FeatureSet {
  protected DoublePoint point;
  protected DoubleRect  rect;
  protected FeatureSet  featureSet;

  /*******************************************************************************
   * Instantiates a point feature set
   *
   * @param dataProvider  data provider
   * @param table         table description
   * @param columns       columns to be fetched from the table
   * @param inputCS       coordinate system the point is in
   * @param point         point of query
   * @param table_cs      coordinate system the table is in
   * @param params        query parameters (including whether to get mbr and/or geom)
   *******************************************************************************/
  public PointFeatureSet(DataProvider dataProvider, 
                         TableDescHelper table,
                         String[] columns,
                         CoordSys inputCS, 
                         DoublePoint point,
                         CoordSys table_cs,
                         QueryParams params) throws Exception {
    QueryParams p = new QueryParams(params);
    // Geometry is forced on because getNextFeature needs it for filtering. An mbr search returns
    // only a coarse candidate set, which getNextFeature then narrows to features touching the
    // point.
    p.setGeometry(true);
    p.setSearchType(SearchType.mbr);
    this.point = new DoublePoint(point);
    // rect serves both as the query window and as the tolerance passed to isGeometryAtPoint, so
    // both must use the same box.
    rect = SearchBoxUtil.CreateBoxForPoint(point, inputCS, table_cs, 6);
    featureSet = dataProvider.queryInRect(table, columns, inputCS, rect, p);
  }
  /* PointFeatureSet */

  /*******************************************************************************
   * Disposes of the feature set and its resources
   *******************************************************************************/
  public void dispose() throws Exception {
    if (featureSet != null) {
      featureSet.dispose();
      // Clearing the field makes a second dispose, such as the one from finalize, a no-op.
      featureSet = null;
    }
  }
  /* dispose */

  /*******************************************************************************
   * finalize
   *******************************************************************************/
  protected void finalize() throws Throwable {
    // Releases the underlying set if the caller never called dispose.
    dispose();
    super.finalize();
  }

  /*******************************************************************************
   * Get the feature set rendition
   * @return a rendition
   *******************************************************************************/
  public Rendition getRendition() 
    throws Exception {
      return featureSet.getRendition();
    }
  /* getRendition */

  /*******************************************************************************
   * Get the table info
   * @return a table info
   *******************************************************************************/
  public TableInfo getTableInfo() 
    throws Exception {
      return featureSet.getTableInfo();
    }
  /* getTableInfo */

  /*******************************************************************************
   * Gets the next feature on the set
   *******************************************************************************/
  public Feature getNextFeature() 
    throws Exception {    
    // Skips candidates with no geometry or not at the point. Returns null only when the underlying
    // set is exhausted, so a call may read through many candidates.
    while (true) {
      Feature f = featureSet.getNextFeature();
      if (f == null) {
        break;
      } 
      Geometry g = f.getGeometry();
      if (g == null) continue;
      if (GeoUtilities.isGeometryAtPoint(g, point, rect)) {
        return f;
      }
    }
    return null;
  }
  /* getNextFeature */

  /*******************************************************************************
   * Tells whether the feature set is rewindable
   * @return whether the underlying feature set is rewindable
   *******************************************************************************/
  public boolean isRewindable() {
    return featureSet.isRewindable();
  }
  /* isRewindable */

  /*******************************************************************************
   * Rewinds the feature set back to the beginning
   *******************************************************************************/
  public void rewind() 
    throws Exception {
    // Rewinding replays the candidates, and the point filter is applied again on the next pass.
    featureSet.rewind();
  }
  /* rewind */
}
/* PointFeatureSet */
