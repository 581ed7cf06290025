package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;

import java.sql.ResultSet;

/**
 *  Reads geometries stored in DB2 SpatialWare tables.
 */
public class Db2SpwGeometryReader implements GeometryReader
{
	/**
	 * reads the geometry from the given column of the current row of the resultSet
	 */
	public Geometry readGeometry(ResultSet rs, int index, DBLayerTableInfo tableInfo, CoordTransform coordTransform) throws Exception
	{
		Geometry g = null;
		final byte[] geom = rs.getBytes(index);
		if(geom != null)
		    g = HGBlobConverter.createGeometry(geom, tableInfo.getCoordSys(), coordTransform);
		return g;
	}
}
