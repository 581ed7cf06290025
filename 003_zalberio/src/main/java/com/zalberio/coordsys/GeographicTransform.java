package com.zalberio.coordsys;

/**
 * GeographicTransform is the abstract base class of the transforms that convert geographic
 * coordinates from one geographic coordinate system (datum) to another. The coordinate arrays are
 * of the form <code>longitude0, latitude0, longitude1, latitude1, ...</code>, in the angular units
 * of the respective geographic coordinate system.
 */
public abstract class GeographicTransform
{
	/**
	 * Constructs a transform between two geographic coordinate systems.
	 * @param name The name of the transform method.
	 * @param fromGeographicCoordinateSystem The geographic coordinate system to convert from.
	 * @param toGeographicCoordinateSystem The geographic coordinate system to convert to.
	 */
	public GeographicTransform
	(
		String name,
		GeographicCoordinateSystem fromGeographicCoordinateSystem,
		GeographicCoordinateSystem toGeographicCoordinateSystem
	)
	{
		// The references are stored as given, without a copy or null check. Subclasses read them
		// through the protected fields below.
		this.name = name;
		this.fromGeographicCoordinateSystem = fromGeographicCoordinateSystem;
		this.toGeographicCoordinateSystem = toGeographicCoordinateSystem;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Transforms geographic coordinates from the <code>from</code> system to the <code>to</code> system.
	 */
	public abstract void forward(double[] source, int sourceOffset, double[] destination, int destinationOffset, int count);

	/**
	 * Transforms geographic coordinates from the <code>to</code> system to the <code>from</code> system.
	 */
	public abstract void inverse(double[] source, int sourceOffset, double[] destination, int destinationOffset, int count);

	/**
	 * Transforms geographic coordinates forward if <code>forward</code> is true, else in reverse.
	 */
	public abstract void transform(double[] source, int sourceOffset, double[] destination, int destinationOffset, int count, boolean forward);

	/**
	 * forward reads coordinates in fromGeographicCoordinateSystem and writes them in
	 * toGeographicCoordinateSystem; inverse swaps the two roles.
	 */
	protected String name;
	protected GeographicCoordinateSystem fromGeographicCoordinateSystem;
	protected GeographicCoordinateSystem toGeographicCoordinateSystem;
}
