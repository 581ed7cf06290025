/*
 * Abstract base for feature sets read from a TAB file group. The constructor takes the map file
 * and the DAT reader from the group, copies the query's flags, and builds the column-filtered
 * table info and a single DATFeature for subclasses to fill. Subclasses supply getNextFeature. The
 * set is forward-only, so rewind always throws.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DATFeature;
import com.zalberio.dp.dat.DATRecordSource;
import com.zalberio.dp.dat.QueryTableInfo;
import com.zalberio.dp.tab.TABFileGroup;
import com.zalberio.graphics.Rendition;

public abstract class MapFeatureSet implements FeatureSet {

  public MapFeatureSet(TABFileGroup tabFileGroup,
                       String[] columns,
                       CoordSys crsXForm,
                       QueryParams queryParams) throws Exception {
    m_fileGroup = tabFileGroup;
    m_fileMAP = m_fileGroup.getMapFile();
    m_fileDAT = m_fileGroup.getDATReader();

    // A null queryParams leaves all four flags at their initial value of true.
    if(queryParams != null) {
      m_bRendition = queryParams.getRendition();
      m_bGeometry = queryParams.getGeometry();
      m_bLabelPoint = queryParams.getLabelPoint();
      m_bLabelRendition = queryParams.getLabelRendition();
    }
    // A missing map file is an error only when geometry is requested.
    if(m_bGeometry && !m_fileMAP.hasFile()){
      throw new Exception("No levels found in .map file.");
    }

    m_tableInfo = new QueryTableInfo(tabFileGroup.getTableInfo(), crsXForm, columns, queryParams);

    m_feature = new DATFeature(m_fileDAT, m_tableInfo);
}

  public void dispose() throws Exception {
    // Nulling the group makes dispose repeatable, so a finalize call after an explicit dispose
    // does nothing more.
    if( m_fileGroup != null) {
      m_fileGroup.dispose();
      m_fileGroup = null;
    }
  }

  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  public Rendition getRendition() {
    return null;
  }

  public TableInfo getTableInfo() {
    return m_tableInfo;
  }

  public abstract Feature getNextFeature() throws Exception;

  public boolean isRewindable() {
    return false;
  }

  public void rewind() throws Exception {
    throw new Exception("FeatureSet is not rewindable");
  }

  protected TABFileGroup         m_fileGroup;
  protected MapFile              m_fileMAP;
  protected DATRecordSource            m_fileDAT;

  protected DATFeature             m_feature;
  protected MapGeometryReader    m_geometryReader;
  protected boolean              m_bGeometry         = true;
  protected boolean              m_bRendition        = true;
  protected boolean              m_bLabelRendition   = true;
  protected boolean              m_bLabelPoint       = true;

  protected QueryTableInfo       m_tableInfo;
}
