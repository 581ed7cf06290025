package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.sql.ResultSet;

/**
 * Reads geometry from a JDBC result set.
 */

public interface GeometryReader {
    /**
     * reads the given geometry
     * @param rs the resultSet to read geometry from
     * @param geoCol the column to read at
     * @param layerInfo the table to reference layer information from
     * @param transformer transforms the data to the correct projection
     * @return the read geometry
     */
    public Geometry readGeometry(ResultSet rs, int geoCol, DBLayerTableInfo layerInfo, CoordTransform transformer)
      throws Exception;
}
