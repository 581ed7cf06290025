/*
 * Declares one query-building operation per way of selecting features: in a rectangle, in a
 * region, within a radius, at a point, all features, by attribute and by primary key. Each method
 * takes the map, the layer, a SpatialQueryDef, the attribute columns and QueryParams, plus its own
 * selection arguments, and returns a SpatialQueryDef. Every method may throw any Exception.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public interface QueryBuilder
{
  SpatialQueryDef queryInRectangle(MapJ map, Layer layer,
      SpatialQueryDef query, String[] attrColumns,
      QueryParams queryParams, DoubleRect rect) throws Exception;

  SpatialQueryDef queryInRegion(MapJ map, Layer layer, SpatialQueryDef query,
      String[] attrColumns, QueryParams queryParams,
      VectorGeometry region) throws Exception;

  /**
   * The radius is a plain double beside the centre point; this interface does not fix its unit.
   */
  SpatialQueryDef queryInRadius(MapJ map, Layer layer, SpatialQueryDef query,
      String[] attrColumns, QueryParams queryParams,
      DoublePoint point, double radius) throws Exception;

  SpatialQueryDef queryAtPoint(MapJ map, Layer layer,
      SpatialQueryDef query, String[] attrColumns,
      QueryParams queryParams, DoublePoint point)
      throws Exception;

  SpatialQueryDef queryAll(MapJ map, Layer layer, SpatialQueryDef query,
      String[] attrColumns, QueryParams queryParams) throws Exception;

  SpatialQueryDef queryByAttribute(MapJ map, Layer layer,
      SpatialQueryDef query, String[] attrColumns,
      QueryParams queryParams, String whereClause, Attribute attr)
      throws Exception;

  /**
   * Keys arrive both as column names and as PrimaryKey values.
   */
  SpatialQueryDef queryByPrimaryKey(MapJ map, Layer layer,
      SpatialQueryDef query, String[] attrColumns,
      QueryParams queryParams, String[] pkColumns,
      PrimaryKey[] pk) throws Exception;
}
