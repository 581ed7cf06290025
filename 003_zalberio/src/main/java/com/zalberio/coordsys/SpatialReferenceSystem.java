package com.zalberio.coordsys;

import com.zalberio.unit.Unit;
import com.zalberio.util.ParamList;

/**
 * SpatialReferenceSystem is the abstract base class for all spatial reference systems.
 * It creates a spatial reference system (coordinate system basis) and provides such a coordinate system with a name.
 */
public abstract class SpatialReferenceSystem extends SpatialReferenceInfo
{
	
	//--------------------------------------------------------------------------
	//	Constructors
	//--------------------------------------------------------------------------

	/**
	 * Constructs a spatial reference system using the given parameters.
	 * @param name Name of this reference system.
	 */
	public SpatialReferenceSystem(String name)
	{
		// Authority, alias, abbreviation and remarks are empty and code is zero after this call.
		super(name);
	}
	
	/**
	 * Constructs a spatial reference system with all its values defaulted.
	 */
	public SpatialReferenceSystem()
	{
	}
	
	/**
	 * Constructs a spatial reference system using the given parameters.
	 * @param init The parameters to use.
	 */
	public SpatialReferenceSystem(ParamList init)
	{
		// Only the "name" key is read at this level, and a missing name becomes an empty string.
		super(init);
	}

	//--------------------------------------------------------------------------
	//	Wrapper methods
	//--------------------------------------------------------------------------

	/**
	 * Returns the space's units.
	 * @return The space's units.
	 */
	public abstract Unit getUnit();
}
