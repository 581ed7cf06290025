package com.zalberio.unit;

/**
 * The unit is held as the base Unit, so getAngularUnit casts it back; only this constructor sets
 * it, which keeps that cast valid.
 */
public class Angle extends MeasuredQuantity {
	public Angle( double value, AngularUnit u ) {
		super( value, u );
	}
	
	public double getScalarValue( AngularUnit toUnit ) {
		// Converts from this angle's own unit into toUnit. For example, 180 degrees asked for in
		// radian gives about 3.14159.
		return toUnit.convert( scalarValue, unit );
	}
	
	
	public AngularUnit getAngularUnit() {
		return (AngularUnit)unit;
	}
	
	/**
	 * Returns true if this Angle and the given Object are equal.
	 * @param obj The Object to compare to.
	 * @return true if this Angle and the given Object are equal.
	 */
	public boolean equals( final Object obj ) {
		// identity
		if ( obj == this ) {
			return true;
		}
		
		// wrong type
		if ( !( obj instanceof Angle ) ) {
			return false;
		}
		
		// Bit patterns are compared so that two NaN values count as equal and 0.0 differs from
		// -0.0. This matches Double.equals.
		final Angle a = (Angle)obj;
		
		// different scalar values 
		if ( Double.doubleToLongBits( scalarValue ) != 
			Double.doubleToLongBits( a.scalarValue ) ) {
			return false;
		}
		
		// different units
		if ( !unit.equals( a.unit ) ) {
			return false;
		}
		
		// all tests passed, so equal
		return true;
	}	
}
