package com.zalberio.dp.jdbc;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.GeoUtilities;

/**
 * Passes on only the features of a source set (usually the result of a search by the region's
 * bounding rectangle) whose geometry lies in the region as the search type of the query
 * parameters asks: entirely, partially, or by centroid. Features without geometry are rejected.
 */
public class RegionFilterFeatureSet implements FeatureSet
{
  private FeatureSet source;
  private Geometry region;
  private QueryParams queryParams;

  public RegionFilterFeatureSet(FeatureSet source, QueryParams queryParams, Geometry region)
  {
    this.source = source;
    // With null parameters, the search type is the default of a new QueryParams.
    this.queryParams = queryParams == null ? new QueryParams() : queryParams;
    this.region = region;
  }

  public Feature getNextFeature() throws Exception
  {
    Feature feature = source.getNextFeature();
    // Rejected features are skipped; null is returned once the source is exhausted.
    while (feature != null)
    {
      Geometry geometry = feature.getGeometry();
      if (geometry != null)
      {
        // The region is rewound before each test so every comparison reads it from its start.
        region.rewind();
        if (GeoUtilities.isGeometryInFeature(geometry, region, queryParams.getSearchType().getValue()))
        {
          return feature;
        }
      }
      feature = source.getNextFeature();
    }
    return null;
  }

  public TableInfo getTableInfo() throws Exception
  {
    return source.getTableInfo();
  }

  public void dispose() throws Exception
  {
    source.dispose();
  }

  public Rendition getRendition() throws Exception
  {
    return source.getRendition();
  }

  public boolean isRewindable()
  {
    return source.isRewindable();
  }

  /**
   * The filter keeps no state of its own, so rewinding the source restarts the filtering.
   */
  public void rewind() throws Exception
  {
    source.rewind();
  }
}
