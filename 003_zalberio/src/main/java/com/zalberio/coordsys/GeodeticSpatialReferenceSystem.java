/*
 * Abstract base that forwards its name or setup list to SpatialReferenceSystem and requires each
 * subclass to return the geographic coordinate system it rests on.
 */
package com.zalberio.coordsys;

import com.zalberio.util.ParamList;

public abstract class GeodeticSpatialReferenceSystem extends SpatialReferenceSystem
{
	public GeodeticSpatialReferenceSystem(String sysName)
	{
		super(sysName);
	}
	
	public GeodeticSpatialReferenceSystem()
	{
	}

	public GeodeticSpatialReferenceSystem(ParamList setup)
	{
		super(setup);
	}

	public abstract GeographicCoordinateSystem getGeographicCoordinateSystem();
}
