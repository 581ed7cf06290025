package com.zalberio.coordsys;

import java.io.Serializable;

/**
 * 	An affine transformation of plane coordinates:
 * 	<pre>
 * 	x' = a*x + b*y + c
 * 	y' = d*x + e*y + f
 * 	</pre>
 * 	The coefficients are held in the order a, b, c, d, e, f, the order of the
 * 	Affine clause of a MapBasic CoordSys string.
 */
public class AffineTransform implements Serializable
{
	/**
	 * No method changes the coefficients after construction, so one identity instance is shared,
	 * for example by CoordSys in place of a null transform.
	 */
	public static final AffineTransform identity = new AffineTransform();

	private double a, b, c, d, e, f;

	/**
	 * 	Identity transform.
	 */
	public AffineTransform()
	{
		this(1, 0, 0, 0, 1, 0);
	}

	/**
	 * 	Transform from its six coefficients.
	 */
	public AffineTransform(double a, double b, double c, double d, double e, double f)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}

	/**
	 * 	Scale and offset on each axis: x' = xScale*x + xOffset, y' = yScale*y + yOffset.
	 */
	public AffineTransform(double xScale, double xOffset, double yScale, double yOffset)
	{
		// The argument order is scale then offset for each axis, unlike the a..f order of the
		// six-coefficient constructor.
		this(xScale, 0, xOffset, 0, yScale, yOffset);
	}

	/**
	 * 	Transform from an array holding a, b, c, d, e, f.
	 */
	public AffineTransform(double[] coefficients)
	{
		// Only the first six entries are read; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		this(coefficients[0], coefficients[1], coefficients[2],
			coefficients[3], coefficients[4], coefficients[5]);
	}

	/**
	 * 	Transform that applies first, then second.
	 */
	public AffineTransform(AffineTransform first, AffineTransform second)
	{
		// The product of second's matrix with first's, so second works on first's output. For
		// example, first x' = 2x and second x' = x + 5 give x' = 2x + 5.
		this(second.a * first.a + second.b * first.d,
			second.a * first.b + second.b * first.e,
			second.a * first.c + second.b * first.f + second.c,
			second.d * first.a + second.e * first.d,
			second.d * first.b + second.e * first.e,
			second.d * first.c + second.e * first.f + second.f);
	}

	/**
	 * 	Transform fitted to map the source points onto the destination points,
	 * 	exactly for three points and by least squares for more.
	 *
	 *	@param source source points x0, y0, x1, y1, ...
	 *	@param destination destination points x0, y0, x1, y1, ...
	 *	@param pointCount number of points, at least three not on one line
	 */
	public AffineTransform(double[] source, double[] destination, int pointCount)
	{
		// normal equations of x' = a*x + b*y + c (and likewise y'), solved by Cramer's rule
		double sxx = 0, sxy = 0, syy = 0, sx = 0, sy = 0, n = pointCount;
		double sxu = 0, syu = 0, su = 0, sxv = 0, syv = 0, sv = 0;
		for (int i = 0; i < pointCount; i++)
		{
			double x = source[2 * i], y = source[2 * i + 1];
			double u = destination[2 * i], v = destination[2 * i + 1];
			sxx += x * x;
			sxy += x * y;
			syy += y * y;
			sx += x;
			sy += y;
			sxu += x * u;
			syu += y * u;
			su += u;
			sxv += x * v;
			syv += y * v;
			sv += v;
		}
		// Determinant of the normal matrix shared by the x' and y' systems; it is zero when all
		// points lie on one line or coincide.
		double det = det3(sxx, sxy, sx, sxy, syy, sy, sx, sy, n);
		if (pointCount < 3 || det == 0)
			throw new IllegalArgumentException("Registration points do not define an affine transform");
		// Cramer's rule: each coefficient replaces one column of the normal matrix with the sums
		// against u (for a, b, c) or v (for d, e, f).
		a = det3(sxu, sxy, sx, syu, syy, sy, su, sy, n) / det;
		b = det3(sxx, sxu, sx, sxy, syu, sy, sx, su, n) / det;
		c = det3(sxx, sxy, sxu, sxy, syy, syu, sx, sy, su) / det;
		d = det3(sxv, sxy, sx, syv, syy, sy, sv, sy, n) / det;
		e = det3(sxx, sxv, sx, sxy, syv, sy, sx, sv, n) / det;
		f = det3(sxx, sxy, sxv, sxy, syy, syv, sx, sy, sv) / det;
	}

	private static double det3(double m00, double m01, double m02,
		double m10, double m11, double m12, double m20, double m21, double m22)
	{
		return m00 * (m11 * m22 - m12 * m21)
			- m01 * (m10 * m22 - m12 * m20)
			+ m02 * (m10 * m21 - m11 * m20);
	}

	/**
	 * 	Copies the coefficients a, b, c, d, e, f into the first six values of the array.
	 */
	public void getCoefficients(double[] coefficients)
	{
		coefficients[0] = a;
		coefficients[1] = b;
		coefficients[2] = c;
		coefficients[3] = d;
		coefficients[4] = e;
		coefficients[5] = f;
	}

	/**
	 * 	Returns the inverse transform.
	 *
	 *	@throws IllegalStateException if the transform is singular
	 */
	public AffineTransform createInverse()
	{
		double det = a * e - b * d;
		if (det == 0)
			throw new IllegalStateException("Affine transform is not invertible");
		// For x' = 2x + 4, y' = 2y the inverse is x = 0.5x' - 2, y = 0.5y'.
		return new AffineTransform(e / det, -b / det, (b * f - c * e) / det,
			-d / det, a / det, (c * d - a * f) / det);
	}

	/**
	 * 	True if the transform only scales and offsets each axis, so that it maps
	 * 	an axis-parallel rectangle onto an axis-parallel rectangle.
	 */
	public boolean isLinear()
	{
		// With b and d zero, each output axis depends on its own input axis only.
		return b == 0 && d == 0;
	}

	public boolean isIdentity()
	{
		return a == 1 && b == 0 && c == 0 && d == 0 && e == 1 && f == 0;
	}

	/**
	 * 	Transform points forward.
	 */
	public void forward(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount)
	{
		// Both values of a point are read before either is written, so src and dest may be the
		// same array at the same offset.
		for (int i = 0; i < pointCount; i++, srcOffset += 2, destOffset += 2)
		{
			double x = src[srcOffset], y = src[srcOffset + 1];
			dest[destOffset] = a * x + b * y + c;
			dest[destOffset + 1] = d * x + e * y + f;
		}
	}

	/**
	 * 	Transform points in reverse.
	 *
	 *	@throws IllegalStateException if the transform is singular
	 */
	public void inverse(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount)
	{
		// The inverse is rebuilt on every call.
		createInverse().forward(src, srcOffset, dest, destOffset, pointCount);
	}

	/**
	 * 	Transform points in reverse; a singular transform leaves the points unchanged
	 * 	instead of failing.
	 */
	public void safeInverse(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount)
	{
		// The same determinant test createInverse makes, checked first so that a singular
		// transform copies the points instead of throwing.
		if (a * e - b * d == 0)
			System.arraycopy(src, srcOffset, dest, destOffset, pointCount * 2);
		else
			inverse(src, srcOffset, dest, destOffset, pointCount);
	}

	public void transform(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount, boolean forward)
	{
		if (forward)
			forward(src, srcOffset, dest, destOffset, pointCount);
		else
			inverse(src, srcOffset, dest, destOffset, pointCount);
	}

	public boolean equals(AffineTransform t)
	{
		return t != null && a == t.a && b == t.b && c == t.c && d == t.d && e == t.e && f == t.f;
	}

	public boolean equals(Object o)
	{
		return o instanceof AffineTransform && equals((AffineTransform) o);
	}

	public int hashCode()
	{
		long bits = Double.doubleToLongBits(a) + 31 * Double.doubleToLongBits(b) + 37 * Double.doubleToLongBits(c)
			+ 41 * Double.doubleToLongBits(d) + 43 * Double.doubleToLongBits(e) + 47 * Double.doubleToLongBits(f);
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString()
	{
		return a + ", " + b + ", " + c + ", " + d + ", " + e + ", " + f;
	}
}
