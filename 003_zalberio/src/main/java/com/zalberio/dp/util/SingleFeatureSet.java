package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/* Contains one feature */
public class SingleFeatureSet implements FeatureSet { 
  /**
   * Set once the feature has been handed out. rewind clears it, so the same feature can be
   * returned again.
   */
  private boolean  consumed;
  private Feature  feature;
  private Rendition rendition;
  private TableInfo tableInfo;

  /*******************************************************************************
   * Instantiates a feature set containing no feature
   *
   * @param tableInfo   table info
   * @param rendition   feature set rendition
   *******************************************************************************/
  public SingleFeatureSet(TableInfo tableInfo, Rendition rendition) {
    // With no feature, the first getNextFeature call returns null, exactly like a set that has
    // been read to the end.
    this(tableInfo, rendition, null);
  }
  /* SingleFeatureSet */

  /*******************************************************************************
   * Instantiates a feature set containing a feature
   *
   * @param tableInfo   table info
   * @param rendition   feature set rendition
   * @param feature     feature 
   *******************************************************************************/
  public SingleFeatureSet(TableInfo tableInfo, Rendition rendition, Feature feature) {
    this.tableInfo = tableInfo;
    this.rendition = rendition;
    this.feature   = feature; 
  }
  /* SingleFeatureSet */

  /*******************************************************************************
   * Disposes of the feature set and its resources
   *******************************************************************************/
  public void dispose() {
  }
  /* dispose() */

  /*******************************************************************************
   * Gets the next feature in the set
   * @return a feature
   *******************************************************************************/
  public Feature getNextFeature() {
    // The first call returns the feature, which may be null. Every later call returns null until
    // rewind.
    Feature f = null;
    if (!consumed) {
      f = feature;
      consumed = true;
    }
    return f;
  }
  /* getNextFeature */

  /*******************************************************************************
   * Get the feature set rendition
   * @return a rendition
   *******************************************************************************/
  public Rendition getRendition() {
    return rendition;
  }
  /* getRendition */

  /*******************************************************************************
   * Get the table info
   * @return a table info
   *******************************************************************************/
  public TableInfo getTableInfo() {
    return tableInfo;
  }
  /* getTableInfo */

  /*******************************************************************************
   * Tells feature set is rewindable
   * @return true
   *******************************************************************************/
  public boolean isRewindable() {
    // The only iteration state is the consumed flag, so rewinding costs nothing and always works.
    return true;
  }
  /* isRewindable */

  /*******************************************************************************
   * Rewinds the feature set back to the beginning
   *******************************************************************************/
  public void rewind() {
    // After this call the next getNextFeature hands back the same feature object again.
    consumed = false;
  }
  /* rewind */
}
/* SingleFeatureSet */
