package com.zalberio.coordsys;

import com.zalberio.util.MathUtil;

/**
 * GeographicDatumTransform is the implementation of the Bursa-Wolfe spatial transform, and converts geographic coordinates to and from geographic coordinates on different datums.
 */
public class GeographicDatumTransform extends GeographicTransform
{
	
	//--------------------------------------------------------------------------
	//	Constructor
	//--------------------------------------------------------------------------

	/**
	 * Constructs a Bursa-Wolfe transform based on the datum parameters.
	 * @param fromGeographicCoordinateSystem The geographic coordinate system to convert from.
	 * @param toGeographicCoordinateSystem The geographic coordinate system to convert to.
	 */
    public GeographicDatumTransform
	(
		GeographicCoordinateSystem fromGeographicCoordinateSystem,
		GeographicCoordinateSystem toGeographicCoordinateSystem
	)
	{
		super("Bursa-Wolfe", fromGeographicCoordinateSystem, toGeographicCoordinateSystem);
		
		// Both directions are precomputed once. The inverse swaps the systems, so every shift,
		// rotation and scale difference flips sign. For example, a from shiftX of 100 and a to
		// shiftX of 0 give 100 forward and -100 inverse.
		forwardParams = new TransformParameters(fromGeographicCoordinateSystem, toGeographicCoordinateSystem);
		inverseParams = new TransformParameters(toGeographicCoordinateSystem, fromGeographicCoordinateSystem);
	}

	/**
	 * Transforms geographic coordinates from the <code>from</code> datum to the <code>to</code> datum.
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 */
	public void forward(double[] source, int sourceOffset, double[] destination, int destinationOffset, int count)
	{
		transform(source, sourceOffset, destination, destinationOffset, count, true);
	}

	/**
	 * Transforms geographic coordinates from the <code>to</code> datum to the <code>from</code> datum.
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 */
	public void inverse(double[] source, int sourceOffset, double[] destination, int destinationOffset, int count)
	{
		transform(source, sourceOffset, destination, destinationOffset, count, false);
	}

	/**
	 * Transforms geographic coordinates in either direction.  If the <code>forward</code> parameter is <code>true</code>, then
	 * the transformation is the forward transformation for converting from the <code>from</code> datum to the <code>to</code>
	 * datum.  If <code>forward</code> is <code>false</code>, then the transformation is the inverse transformation for
	 * converting from the <code>to</code> datum to the <code>from</code> datum.  The geographic coordinate arrays are of the
	 * form <code>longitude0, latitude0, longitude1, latitude1, ...</code>.
	 * @param source The source coordinate array.
	 * @param sourceOffset The source coordinate array index.
	 * @param destination The destination coordinate array.
	 * @param destinationOffset The destination coordinate array index.
	 * @param count The number of points to transform.
	 * @param forward The transformation direction.
	 */
	public void transform
	(
		double[] source,
		int sourceOffset,
		double[] destination,
		int destinationOffset,
		int count,
		boolean forward
    )
	{
		// All trigonometry and deltas work in radians. Input is converted from the source unit,
		// and output is converted back to the destination unit.
		com.zalberio.unit.AngularUnit angularUnit = com.zalberio.unit.AngularUnit.radian;
		
		TransformParameters params = forward ? forwardParams : inverseParams;
		
		com.zalberio.unit.AngularUnit fromUnit = params.fromUnit;
		com.zalberio.unit.AngularUnit toUnit = params.toUnit;

		double fromMeridianRadians = params.fromMeridianRadians;
		double toMeridianRadians = params.toMeridianRadians;

		double semiMajorAxis = params.semiMajorAxis;
		// The e² used below is scaled by scaleDelta, so that term is zero whenever both datums
		// have the same scale adjustment.
		double eccentricitySquared = params.scaleDelta * params.eccentricitySquared;
		double shiftX = params.shiftX;
		double shiftY = params.shiftY;
		double shiftZ = params.shiftZ;
		double rotationX = params.rotationX;
		double rotationY = params.rotationY;
		double rotationZ = params.rotationZ;
		double crossTerm = params.crossTerm;

		boolean noRotation = params.noRotation;


		//  Transform the points.
		for (; count-- > 0; sourceOffset += 2, destinationOffset += 2)
		{
			//  Convert to radians.
			double longitude = angularUnit.convert(source[sourceOffset], fromUnit) + fromMeridianRadians;
			// Longitude gains the source prime meridian in radians and loses the destination one
			// on output. Latitude goes through convertClip with bounds -89.9 and 89.9.
			// latitudeCosine divides longitudeDelta below and is zero at ±90 degrees.
			double latitude = angularUnit.convertClip(source[sourceOffset + 1], fromUnit, -89.9, 89.9);

			//  Compute sines and cosines.
			double latitudeSine = Math.sin(latitude);
			double latitudeCosine = Math.cos(latitude);
			double longitudeSine = Math.sin(longitude);
			double longitudeCosine = Math.cos(longitude);

			//  Compute deltas.
			double latitudeDelta;
			double longitudeDelta;
			
			// This branch is only a shortcut. With all rotations and scaleDelta exactly zero, the
			// full formulas below reduce to these, since each rotation term and the scaled e²
			// vanish.
			if (noRotation)
			{
				latitudeDelta = (-shiftX * latitudeSine * longitudeCosine - shiftY * latitudeSine * longitudeSine + shiftZ * latitudeCosine) / semiMajorAxis;
				// Dividing by semiMajorAxis·latitudeCosine turns a linear shift into radians of
				// longitude. For example, shiftY 100 at longitude 0 on the equator with a
				// semi-major axis of 6378137 gives 100 / 6378137 ≈ 1.57e-5 radians.
				longitudeDelta = (-shiftX * longitudeSine + shiftY * longitudeCosine) / (semiMajorAxis * latitudeCosine);
			}
			
			else
			{
				latitudeDelta =
					(
						- shiftX * latitudeSine * longitudeCosine
						- shiftY * latitudeSine * longitudeSine + shiftZ * latitudeCosine
						+ 
						(
							rotationY * longitudeCosine
							- rotationX * longitudeSine
							- eccentricitySquared * latitudeSine * latitudeCosine
						) * semiMajorAxis
					)
					/ semiMajorAxis
				;
				
				longitudeDelta =
					(
						- shiftX * longitudeSine + shiftY * longitudeCosine
						+ 
						(
							- rotationZ * latitudeCosine
							+ rotationY * latitudeSine * longitudeSine
							+ rotationX * latitudeSine * longitudeCosine
						) * semiMajorAxis
					)
					/ (semiMajorAxis * latitudeCosine)
				;
			}
			
			//	Assign the result.
			destination[destinationOffset] = toUnit.convertClipX(longitude + longitudeDelta - toMeridianRadians, angularUnit);
			
			// crossTerm is added in both branches. It scales with sinφ·cosφ, so it is zero at the
			// equator and largest at 45 degrees.
			destination[destinationOffset + 1] = toUnit.convertClipY(latitude + latitudeDelta + latitudeSine * latitudeCosine * crossTerm, angularUnit);
		}
	}

	//--------------------------------------------------------------------------
	//	Transform parameters
	//--------------------------------------------------------------------------

	/**
	 * Precomputed parameters for one direction of the transform.
	 */
	private static class TransformParameters
	{
		com.zalberio.unit.AngularUnit fromUnit;
		com.zalberio.unit.AngularUnit toUnit;
		
		double fromMeridianRadians;
		double toMeridianRadians;

		double semiMajorAxis;
		double eccentricitySquared;
		double semiMajorDelta;
		double flatteningDelta;
		
		double shiftX;
		double shiftY;
		double shiftZ;
		double rotationX;
		double rotationY;
		double rotationZ;
		double scaleDelta;
		
		double crossTerm;
		
		boolean noRotation;

		TransformParameters
		(
			GeographicCoordinateSystem fromGeographicCoordinateSystem,
			GeographicCoordinateSystem toGeographicCoordinateSystem
		)
		{
			this.fromUnit = fromGeographicCoordinateSystem.getAngularUnit();
			this.toUnit = toGeographicCoordinateSystem.getAngularUnit();
			
			PrimeMeridian fromPrimeMeridian = fromGeographicCoordinateSystem.getPrimeMeridian();
			PrimeMeridian toPrimeMeridian = toGeographicCoordinateSystem.getPrimeMeridian();
			
			this.fromMeridianRadians = com.zalberio.unit.AngularUnit.radian.convert(fromPrimeMeridian.getLongitude(), fromPrimeMeridian.getAngularUnit());
			this.toMeridianRadians = com.zalberio.unit.AngularUnit.radian.convert(toPrimeMeridian.getLongitude(), toPrimeMeridian.getAngularUnit());

			HorizontalDatum fromHorizontalDatum = fromGeographicCoordinateSystem.getHorizontalDatum();
			HorizontalDatum toHorizontalDatum = toGeographicCoordinateSystem.getHorizontalDatum();
			
			Ellipsoid fromEllipsoid = fromHorizontalDatum.getEllipsoid();
			Ellipsoid toEllipsoid = toHorizontalDatum.getEllipsoid();

			// The semi-major axis is converted to metres so that the delta below compares both
			// ellipsoids in the same unit.
			this.semiMajorAxis = com.zalberio.unit.LinearUnit.meter.convert(fromEllipsoid.getSemiMajorAxis(), fromEllipsoid.getAxisUnit());

			this.eccentricitySquared = fromEllipsoid.e2();

			this.semiMajorDelta = com.zalberio.unit.LinearUnit.meter.convert(toEllipsoid.getSemiMajorAxis(), toEllipsoid.getAxisUnit()) - semiMajorAxis;

			this.flatteningDelta = toEllipsoid.getFlattening() - fromEllipsoid.getFlattening();

			this.shiftX = fromHorizontalDatum.getShiftX() - toHorizontalDatum.getShiftX();
			this.shiftY = fromHorizontalDatum.getShiftY() - toHorizontalDatum.getShiftY();
			this.shiftZ = fromHorizontalDatum.getShiftZ() - toHorizontalDatum.getShiftZ();
			// Rotations are differences in arc-seconds: dividing by 3600 gives degrees, which are
			// then converted to radians. A difference of 1 gives about 4.848e-6 radians.
			this.rotationX = MathUtil.degreesToRadians((fromHorizontalDatum.getRotateX() - toHorizontalDatum.getRotateX()) / 3600.0);
			this.rotationY = MathUtil.degreesToRadians((fromHorizontalDatum.getRotateY() - toHorizontalDatum.getRotateY()) / 3600.0);
			this.rotationZ = MathUtil.degreesToRadians((fromHorizontalDatum.getRotateZ() - toHorizontalDatum.getRotateZ()) / 3600.0);
			// The scale difference is in parts per million, so a difference of 1 gives 1e-6.
			this.scaleDelta = (fromHorizontalDatum.getScaleAdjust() - toHorizontalDatum.getScaleAdjust()) * 1e-6;
		
			// This is an exact comparison: any nonzero rotation or scale difference, however
			// small, takes the full branch.
			this.noRotation = rotationX == 0.0 && rotationY == 0.0 && rotationZ == 0.0 && scaleDelta == 0.0;

			// For example, equal ellipsoids give semiMajorDelta 0 and flatteningDelta 0, so
			// crossTerm is 0 and only the shifts and rotations move the point.
			this.crossTerm = eccentricitySquared * semiMajorDelta / semiMajorAxis + 2.0 * flatteningDelta;
		}
	}

	private TransformParameters forwardParams;
	private TransformParameters inverseParams;
}
