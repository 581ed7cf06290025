package com.zalberio.coordsys;

import com.zalberio.util.ParamList;

/**
 * Projection is an abstract class for implementing projections.
 */
public abstract class Projection extends SpatialReferenceInfo
{
	
	//--------------------------------------------------------------------------
	//	Constructors and initialization
	//--------------------------------------------------------------------------

	/**
	 * Constructs a projection using the given parameters.
	 * @param name The projection name.
	 * @param usage The projection usage string.
	 * @param classification The projection classification string.
	 * @param angularUnit The angular units of the projection's geographic coordinate system.
	 * @param linearUnit The linear units of the projection's projected coordinate system.
	 * @param ellipsoid The ellipsoid to which the projection is fitted.
	 */
	public Projection
	(
		String name,
		String usage,
		String classification,
		com.zalberio.unit.AngularUnit angularUnit,
		com.zalberio.unit.LinearUnit linearUnit,
		Ellipsoid ellipsoid
	)
	{
		// The other info fields come from SpatialReferenceInfo(String): authority, alias,
		// abbreviation and remarks are empty, and code is zero.
		super(name);
		
		this.usage = usage;
		this.classification = classification;
		
		// Units and ellipsoid go through setUnits so that axisUnit is derived in one place.
		setUnits(angularUnit, linearUnit, ellipsoid);
	}
	
	/**
	 * Constructs a projection using the given parameters.
	 * The usage and classification strings are set to empty strings.
	 * @param name The projection name.
	 * @param angularUnit The angular units of the projection's geographic coordinate system.
	 * @param linearUnit The linear units of the projection's projected coordinate system.
	 * @param ellipsoid The ellipsoid to which the projection is fitted.
	 */
	public Projection
	(
		String name,
		com.zalberio.unit.AngularUnit angularUnit,
		com.zalberio.unit.LinearUnit linearUnit,
		Ellipsoid ellipsoid
	)
	{
		this(name, "", "", angularUnit, linearUnit, ellipsoid);
	}
	
	/**
	 * Constructs a projection using the given parameters.
	 * The usage and classification strings are set to empty strings.
	 * The angular units are set to null.
	 * The linear units are set to null.
	 * The ellipsoid is set to null.
	 * The projection may not be valid when using this constructor.
	 * @param name The projection name.
	 */
	public Projection(String name)
	{
		// Units and ellipsoid start null and axisUnit stays null. sameUnitsAndEllipsoid throws
		// NullPointerException on such a projection until setUnits is called with non-null values.
		this(name, "", "", null, null, null);
	}
	
	/**
	 * Initializes a projection with the given parameters.
	 * @param angularUnit The angular units of the projection's geographic coordinate system.
	 * @param linearUnit The linear units of the projection's projected coordinate system.
	 * @param ellipsoid The ellipsoid to which the projection is fitted.
	 * @param init The initialization parameters for a particular projection.
	 */
	public abstract void init
	(
		com.zalberio.unit.AngularUnit angularUnit,
		com.zalberio.unit.LinearUnit linearUnit,
		Ellipsoid ellipsoid,
		ParamList init
	) throws Exception;

	//--------------------------------------------------------------------------
	//	Unit and ellipsoid methods
	//--------------------------------------------------------------------------

	/**
	 * Sets the units and the ellipsoid of the projection.
	 * The axis unit is taken from the ellipsoid when it is not null.
	 * @param angularUnit The angular units of the projection's geographic coordinate system.
	 * @param linearUnit The linear units of the projection's projected coordinate system.
	 * @param ellipsoid The ellipsoid to which the projection is fitted.
	 */
	protected void setUnits
	(
		com.zalberio.unit.AngularUnit angularUnit,
		com.zalberio.unit.LinearUnit linearUnit,
		Ellipsoid ellipsoid
	)
	{
		// Null arguments are stored as given, and none is checked.
		this.angularUnit = angularUnit;
		this.linearUnit = linearUnit;
		this.ellipsoid = ellipsoid;
		
		// With a null ellipsoid, axisUnit keeps its previous value instead of being cleared, so it
		// can still refer to an ellipsoid that is no longer set.
		if (this.ellipsoid != null)
			axisUnit = this.ellipsoid.getAxisUnit();
	}
	
	/**
	 * Returns the usage string of this projection.
	 * @return The usage string of this projection.
	 */
	public String getUsage()
	{
		return usage;
	}
	
	/**
	 * Returns the classification string of this projection.
	 * @return The classification string of this projection.
	 */
	public String getClassification()
	{
		return classification;
	}
	
	/**
	 * Returns the angular unit type used by this projection.
	 * @return The angular unit type used by this projection.
	 */
	public com.zalberio.unit.AngularUnit getAngularUnit()
	{
		return angularUnit;
	}
	
	/**
	 * Returns the linear unit type used by this projection.
	 * @return The linear unit type used by this projection.
	 */
	public com.zalberio.unit.LinearUnit getLinearUnit()
	{
		return linearUnit;
	}
	
	/**
	 * Returns the ellipsoid to which this projection is fitted.
	 * @return The ellipsoid to which this projection is fitted.
	 */
	public Ellipsoid getEllipsoid()
	{
		return ellipsoid;
	}
	
	/**
	 * Returns whether the given projection has the same angular, linear, and defining ellipsoid as this.
	 * @param projection The projection to compare this projection with. Cannot be null.
	 * @return <code>true</code> if the given projection has the same angular, linear, and defining ellipsoid;
	 * <code>false</code> otherwise.
	 */
	protected boolean sameUnitsAndEllipsoid(Projection projection)
	{
		// This projection's angular unit, linear unit and ellipsoid must be non-null, or this
		// throws NullPointerException. The argument must not be null either.
		return
			angularUnit.equals(projection.angularUnit)
			&&
			linearUnit.equals(projection.linearUnit)
			&&
			ellipsoid.equals(projection.ellipsoid)
		;
	}
	
	/**
	 * Returns a <code>ParamList</code> containing initialization parameters.
	 * @return The initialization parameters.
	 */
	public abstract ParamList getParamList();
	
	/**
	 * Returns whether the given projection is equal to this projection.
	 * @param projection The projection to compare this projection with.
	 * @return <code>true</code> if the given projection equals this projection;
	 * <code>false</code> otherwise.
	 */
	public abstract boolean equals(Projection projection);

	
	/**
	 * Returns the projection scale factor at a point.
	 * @param longitude The longitude of the point.
	 * @param latitude The latitude of the point.
	 * @return The scale factor at the given point.
	 */
	public abstract double getScaleFactor(double longitude, double latitude);

	/**
	 * Transforms geographic coordinates to projected coordinates.
	 * <p>
	 * The source array is of the form <code>longitude0, latitude0, longitude1, latitude1, ...</code>,
	 * and the destination array is of the form <code>x0, y0, x1, y1, ...</code>.
	 *
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 */
	public abstract void forward(double[] source, int sourceOffset,
			double[] destination, int destinationOffset, int count);

	/**
	 * Transforms projected coordinates to geographic coordinates.
	 * <p>
	 * The source array is of the form <code>x0, y0, x1, y1, ...</code>,
	 * and the destination array is of the form <code>longitude0, latitude0, longitude1, latitude1, ...</code>.
	 *
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 */
	public abstract void inverse(double[] source, int sourceOffset,
			double[] destination, int destinationOffset, int count);

	/**
	 * Transforms coordinates in either direction.
	 * <p>
	 * If the <code>forward</code> parameter is <code>true</code>, then
	 * the transformation is from geographic to plane coordinates.
	 * <p>
	 * If the <code>forward</code> parameter is <code>false</code>, then
	 * the transformation is from plane to geographic coordinates.
	 * <p>
	 * The geographic coordinate arrays are of the form
	 * <code>longitude0, latitude0, longitude1, latitude1, ...</code>,
	 * and the plane coordinate arrays are of the form
	 * <code>x0, y0, x1, y1, ...</code>.
	 * <p>
	 * This convenience routine calls <code>forward()</code> or <code>inverse()</code>
	 * depending on the <code>forward</code> parameter.
	 *
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 * @param forward The transformation direction.
	 */
	public void transform(double[] source, int sourceOffset,
						  double[] destination, int destinationOffset,
						  int count, boolean forward) {
		// No range or length checks happen here. Offsets, count and arrays go unchanged to forward
		// or inverse, which use two values per point. For example, count 3 from offset 4 covers
		// indices 4 to 9.
		if (forward)
			forward(source, sourceOffset, destination, destinationOffset, count);

		else
			inverse(source, sourceOffset, destination, destinationOffset, count);
	}
	
	
	//--------------------------------------------------------------------------
	//	Fields and constants
	//--------------------------------------------------------------------------

	protected String usage;															//	The projection usage.
	/**
	 * Usage and classification are empty strings, not null, when either shorter constructor is
	 * used.
	 */
	protected String classification;												//	The projection classification.

	/**
	 * The units and ellipsoid below are null when the name-only constructor is used.
	 */
	protected com.zalberio.unit.AngularUnit angularUnit;											//	The projection's angular units.
	protected com.zalberio.unit.LinearUnit linearUnit;											//	The projection's linear units.
	protected Ellipsoid ellipsoid;										//	The projection's defining ellipsoid.
	
	/**
	 * This is set only from the ellipsoid in setUnits, and stays null until a non-null ellipsoid
	 * is supplied.
	 */
	protected com.zalberio.unit.LinearUnit axisUnit;											//	The unit attributed to the ellipsoid's axes.
	
	protected static final double lowerBound = -1e9;								//	Lower bound.
	protected static final double upperBound = 1e9;									//	Upper bound.
}
