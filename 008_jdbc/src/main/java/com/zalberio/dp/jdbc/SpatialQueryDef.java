package com.zalberio.dp.jdbc;

import java.io.Serializable;

/**
 * A pass-through SQL query together with the metadata describing its spatial, key and rendition
 * columns. A QueryBuilder takes one and returns one holding the query for a particular search.
 */
public class SpatialQueryDef implements Serializable
{
  /**
   * Both fields are set only at construction, so a query for a different search needs a new
   * object.
   */
  private String query;
  private SpatialQueryMetaData metaData;

  public SpatialQueryDef(String query, SpatialQueryMetaData metaData)
  {
    this.query = query;
    this.metaData = metaData;
  }

  public String getQuery()
  {
    return query;
  }

  public SpatialQueryMetaData getMetaData()
  {
    return metaData;
  }
}
