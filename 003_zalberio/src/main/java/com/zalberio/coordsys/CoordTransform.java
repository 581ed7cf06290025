package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * 	This class transforms coordinates from one coordinate system to another,
 * 	using the correct datum ellipses and adjustments, or non-earth type
 * 	affine tranformations.
 */
public class CoordTransform
{
	/**
	 * Both systems are held by reference; the transform reads them on every call and does not copy
	 * them.
	 */
	private CoordSys source, destination;
	/**
	 * Shared scratch space for point and rectangle work; the synchronized helpers keep concurrent
	 * callers from overwriting each other's values.
	 */
	private double[] buffer;
	private boolean affine, linear, identity;
	private AffineTransform affineTransform;
	private GeographicTransform geographicTransform;

	/**
	 * 	Initialize transform.
	 */
	public CoordTransform(CoordSys src, CoordSys dest)
	{
		this(src, dest, true);
	}

	/**
	 * 	Construct transform from source to destination.
	 */
	public CoordTransform(CoordSys src, CoordSys dest, boolean useNadcon)
	{
		source = src;
		destination = dest;

		// Eight doubles hold four corner points (x,y each), which is the most the affine rectangle
		// path uses.
		buffer = new double[8];

		boolean sameref = false;
		AffineTransform unitChange = null;

		// If either side is non-earth, no datum shift applies; only the unit scale and the two
		// affine transforms relate the systems.
		if (source.isNonEarth() || destination.isNonEarth())
		{
			sameref = true;
			// Ratio of destination units per one source unit, e.g. 1000 when going from kilometres
			// to metres.
			double unitRatio = destination.getUnit().convert(1.0, source.getUnit());
			unitChange = new AffineTransform(unitRatio, 0, unitRatio, 0);
		}
		else
		{
			sameref =
				source.getReferenceSystem().equals(destination.getReferenceSystem());
		}

		if (sameref)
		{
			affine = true;
			//	use affine transforms
			AffineTransform srcAff = source.getAffineTransform();
			AffineTransform destAff = destination.getAffineTransform();
			if (unitChange != null)
				destAff = new AffineTransform(unitChange, destAff);

			// Identical affine transforms give an exact identity instead of multiplying by a
			// computed inverse.
			if (srcAff.equals(destAff))
			{
				//	circumvent rounding resulting from
				//	invert/multiply, make identity transform
				affineTransform = AffineTransform.identity;
				identity = true;
				linear = true;
			}
			else
			{
				try
				{
					// Maps source coordinates back through the inverse of the source affine, then
					// forward through the destination affine.
					affineTransform = new AffineTransform(srcAff.createInverse(), destAff);
					linear = affineTransform.isLinear();
					identity = affineTransform.isIdentity();
				}
				catch (Exception exc)
				{
					//	whoops don't support transform
				}
			}
		}
		else
		{
			identity = false;
			linear = false;
			affine = false;
			GeographicCoordinateSystem srcGeo =
				source.getGeographicCoordinateSystem();
			GeographicCoordinateSystem destGeo =
				destination.getGeographicCoordinateSystem();

			if (!srcGeo.equals(destGeo))
			{
				// Falls back to the datum shift when Nadcon is not chosen or when Nadcon
				// construction throws.
				if (useNadcon && Nadcon.isInitialized() &&
					Nadcon.isSuitable(srcGeo, destGeo))
				{
					try
					{
						geographicTransform = new Nadcon(srcGeo, destGeo);
					}
					catch (Exception exc)
					{
						geographicTransform = new GeographicDatumTransform(srcGeo, destGeo);
					}
				}
				else
					geographicTransform = new GeographicDatumTransform(srcGeo, destGeo);
			}
		}
	}

	/**
	 *	Return true if transformation can be represented as an affine transformation.
	 */
	public boolean isAffine()
	{
		return affine;
	}

	/**
	 * 	Return true if transformation is linear.
	 */
	public boolean isLinear()
	{
		return linear;
	}

	/**
	 * 	Return true if transformation is the identity transformation.
	 */
	public boolean isIdentity()
	{
		return identity;
	}

	/**
	 * 	Transform a single point forward.
	 */
	public void forward(DoublePoint point)
	{
		transformPoint(point, point, true);
	}

	/**
	 * 	Transform a single point forward.
	 */
	public void forward(DoublePoint src, DoublePoint dest)
	{
		transformPoint(src, dest, true);
	}

	/**
	 * 	Transform a single point in reverse.
	 */
	public void inverse(DoublePoint point)
	{
		transformPoint(point, point, false);
	}

	/**
	 * 	Transform a single point in reverse.
	 */
	public void inverse(DoublePoint src, DoublePoint dest)
	{
		transformPoint(src, dest, false);
	}

	/**
	 * Synchronized because buffer is a shared field.
	 */
	private synchronized void transformPoint(
		DoublePoint src, DoublePoint dest, boolean forward)
	{
		src.get(buffer);
		transform(buffer, 0, buffer, 0, 1, forward);
		dest.set(buffer);
	}

	/**
	 * 	Transform a single rectangle forward.
	 */
	public void forward(DoubleRect rect)
	{
		transformRect(rect, rect, true);
	}

	/**
	 * 	Transform a single rectangle forward.
	 */
	public void forward(DoubleRect src, DoubleRect dest)
	{
		transformRect(src, dest, true);
	}

	/**
	 * 	Transform a single rectangle in reverse.
	 */
	public void inverse(DoubleRect rect)
	{
		transformRect(rect, rect, false);
	}

	/**
	 * 	Transform a single rectangle in reverse.
	 */
	public void inverse(DoubleRect src, DoubleRect dest)
	{
		transformRect(src, dest, false);
	}

	private synchronized void transformRect(
		DoubleRect src, DoubleRect dest, boolean forward)
	{
		int pts = 0;

		//	No need to process more than 2 points for linear transforms
		if (linear)
		{
			// Two corners define a linearly transformed rectangle exactly.
			pts = 2;
			src.get(buffer, pts);
		}
		else if (!affine)
		{
			// A non-affine transform bends edges, so the rectangle is sampled densely; two extra
			// slots are reserved for the poles.
			pts = 400;
			if (buffer.length < (pts+2)*2)
				buffer = new double[(pts+2)*2];
			src.get(buffer, pts);
			CoordSys cs = forward ? source :  destination;

			// A pole inside the source rectangle is added as an extra sample, since the extreme
			// latitude may lie inside the rectangle rather than on its edge.
			for (int pole = 0; pole < 2; pole++)
			{
				int index = pts*2;
				buffer[index] = 0;
				buffer[index+1] = (pole == 0) ? 90 : -90;
				cs.getGeographicCoordinateSystem().getAngularUnit().convert(
					buffer, index, 1, AngularUnit.degree);
				// The pole is converted into the projected coordinates of the system being read so
				// it can be tested against the rectangle.
				cs.fromGeographic(buffer, index, buffer, index, 1);	//	from lat/long

				if (src.contains(buffer[index], buffer[index+1]))
					pts++;
			}
		}
		else	//	affine
		{
			// Rotation or shear can move any corner to the extreme, so all four corners are
			// transformed.
			pts = 4;
			src.get(buffer, pts);
		}

		this.transform(buffer, 0, buffer, 0, pts, forward);
		dest.set(buffer, pts);
	}

	/**
	 * 	Transform a series of points forward.
	 *
	 *	@param buffer buffer of points to be overwritten with transformed points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void forward(double[] buffer, int pointCount)
	{
		transform(buffer, 0, buffer, 0, pointCount, true);
	}

	/**
	 * 	Transform a series of points forward with an offset.
	 *
	 *	@param buffer buffer of points to be overwritten with transformed points
	 *	@param bufferOffset offset into source buffer to start transforming points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void forward(double[] buffer, int bufferOffset, int pointCount)
	{
		transform(buffer, bufferOffset, buffer, bufferOffset, pointCount, true);
	}

	/**
	 * 	Transform points forward into a different destination buffer.
	 *
	 *	@param src source buffer containing points to transform
	 *	@param dest buffer to receive transformed points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void forward(double[] src, double[] dest, int pointCount)
	{
		transform(src, 0, dest, 0, pointCount, true);
	}

	/**
	 *	Transform points forward into a different destination buffer.
	 *
	 *	@param src source buffer containing points to transform
	 *	@param srcOffset offset into source buffer to start transforming points
	 *	@param dest buffer to receive transformed points
	 *	@param destOffset offset into destination to store first transformed point
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void forward(double[] src, int srcOffset,
		double[] dest, int destOffset, int pointCount)
	{
		transform(src, srcOffset, dest, destOffset, pointCount, true);
	}

	/**
	 * 	Transform a series of points in reverse.
	 *
	 *	@param buffer buffer of points to be overwritten with transformed points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void inverse(double[] buffer, int pointCount)
	{
		transform(buffer, 0, buffer, 0, pointCount, false);
	}

	/**
	 * 	Transform a series of points in reverse, with an offset.
	 *
	 *	@param buffer buffer of points to be overwritten with transformed points
	 *	@param bufferOffset offset into source buffer to start transforming points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void inverse(double[] buffer, int bufferOffset, int pointCount)
	{
		transform(buffer, bufferOffset, buffer, bufferOffset, pointCount, false);
	}

	/**
	 * 	Transform points in reverse into a different destination buffer.
	 *
	 *	@param src source buffer containing points to transform
	 *	@param dest buffer to receive transformed points
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void inverse(double[] src, double[] dest, int pointCount)
	{
		transform(src, 0, dest, 0, pointCount, false);
	}

	/**
	 *	Transform points in reverse into a different destination buffer.
	 *
	 *	@param src source buffer containing points to transform
	 *	@param srcOffset offset into source buffer to start transforming points
	 *	@param dest buffer to receive transformed points
	 *	@param destOffset offset into destination buffer to store first transformed point
	 *	@param pointCount number of points (not double values) to transform
	 */
	public void inverse(double[] src, int srcOffset,
		double[] dest, int destOffset, int pointCount)
	{
		transform(src, srcOffset, dest, destOffset, pointCount, false);
	}

	/**
	 *	Transform points into a different destination buffer.
	 *
	 *	@param src source buffer containing points to transform
	 *	@param srcOffset offset into source buffer to start transforming points
	 *	@param dest buffer to receive transformed points
	 *	@param destOffset offset into destination buffer to store first transformed point
	 *	@param pointCount number of points (not double values) to transform
	 *	@param forward if true, transform from the source to the destination system;
	 *					if false, transform from the destination to the source system
	 */
	public void transform(double[] src, int srcOffset,
		double[] dest, int destOffset, int pointCount, boolean forward)
	{
		// A non-null affineTransform means the systems share a reference; exceptions are
		// swallowed, leaving dest unchanged or partly written.
		if (affineTransform != null)
		{
			try
			{
				affineTransform.transform(src, srcOffset, dest, destOffset, pointCount, forward);
			}
			catch (Exception exc)
			{
				//	ignore
			}
		}
		else
		{
			CoordSys srcSys = forward ? source : destination;
			CoordSys destSys = forward ? destination : source;
			// Works in place in dest from here, so dest must hold pointCount points from
			// destOffset.
			srcSys.toGeographic(src, srcOffset, dest, destOffset, pointCount);

			// A null geographicTransform means equal geographic systems.
			if (geographicTransform != null)
				geographicTransform.transform(
					dest, destOffset, dest, destOffset, pointCount, forward);
			destSys.fromGeographic(dest, destOffset, dest, destOffset, pointCount);
		}
	}

	/**
	 * 	Get destination coordinate system of this transform.
	 */
	public CoordSys getDestCoordSys()
	{
		return destination;
	}

	/**
	 * 	Get source coordinate system of this transform.
	 */
	public CoordSys getSrcCoordSys()
	{
		return source;
	}

}
