package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;

/**
 * MIProProjection is the base class of the projections that have an MI projection type number
 * and an MI parameter list, so that they can be written as, and read from, a MapBasic
 * CoordSys clause.
 */
public abstract class MIProProjection extends Projection
{
	/**
	 * Constructs a projection with the given name; the units and ellipsoid are set later by
	 * setUnits.
	 * @param name The projection name.
	 */
	public MIProProjection(String name)
	{
		// Only the name is passed on. Subclasses supply getType and getParamArray, which a
		// MapBasic CoordSys clause is written from.
		super(name);
	}

	/**
	 * Returns the MI projection type number, e.g. 8 for Transverse Mercator.
	 */
	public abstract int getType();

	/**
	 * Returns the projection parameters in MI order, with angles in the given angular unit
	 * and distances in the given linear unit.
	 */
	public abstract double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit);
}
