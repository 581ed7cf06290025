package com.zalberio.util;

/** A representation of a complex number a + bi
*/
public class ComplexNumber
{
	/** The real part. */
	protected double a;
	/** The imaginary part. */
	protected double b;

	/** Construct an empty complex number */
	public ComplexNumber()
	{
		// Both parts start at zero, so the default value is the complex zero.
		this(0.0, 0.0);
	}

	/** Construct a complex number from the constituent parts */
	public ComplexNumber(double real, double imaginary)
	{
		this.a = real;
		this.b = imaginary;
	}

	public void set(double real, double imaginary)
	{
		this.a = real;
		this.b = imaginary;
	}

	/**
	 * Copies the other value's parts; the two objects stay independent afterwards.
	 */
	public void set(ComplexNumber other)
	{
		this.a = other.a;
		this.b = other.b;
	}

	/** Test for equality of two complex numbers */
	public boolean equals(ComplexNumber other)
	{
		// Exact double comparison: values that differ only by rounding are not equal.
		return (a == other.a) && (b == other.b);
	}

	public Object clone()
	{
		return new ComplexNumber(a, b);
	}

	public double getReal()
	{
		return a;
	}

	public double getImaginary()
	{
		return b;
	}

	public boolean isReal()
	{
		return b == 0.0;
	}

	/** Add a real double to this complex number */
	public ComplexNumber add(double arg)
	{
		a += arg;
		return this;
	}

	/** Add a complex number to this complex number */
	public ComplexNumber add(ComplexNumber arg)
	{
		a += arg.a;
		b += arg.b;
		return this;
	}

	/** Multiply this complex number by a real double */
	public ComplexNumber mult(double arg)
	{
		a *= arg;
		b *= arg;
		return this;
	}

	/** Multiply with another ComplexNumber */
	public ComplexNumber mult(ComplexNumber other)
	{
		// The old real part is kept because the next line overwrites it before the imaginary part
		// is computed.
		double tempReal = a;
		a = a * other.a - b * other.b;
		b = tempReal * other.b + b * other.a;
		return this;
	}

	/** Divide with another ComplexNumber */
	public ComplexNumber div(ComplexNumber other)
	{
		double tempReal = a;
		double ratio;
		// Scales by the larger of the divisor's parts, so neither part is squared and very large
		// or small values keep their range. Example: (1+2i)/(3+4i) takes the else branch, ratio
		// 0.75, denominator 6.25, giving 0.44+0.08i.
		if (Math.abs(other.b) < Math.abs(other.a))
		{
			ratio = other.b / other.a;
			double tempDenominator = other.a + other.b * ratio;
			a = (a + b * ratio) / tempDenominator;
			b = (b - tempReal * ratio) / tempDenominator;
		}
		else
		{
			ratio = other.a / other.b;
			double tempDenominator = other.b + other.a * ratio;
			a = (a * ratio + b) / tempDenominator;
			b = (b * ratio - tempReal) / tempDenominator;
		}
		return this;
	}

	public double norm()
	{
		return Math.sqrt(a * a + b * b);
	}
}
