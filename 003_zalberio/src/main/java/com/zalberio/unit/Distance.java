package com.zalberio.unit;

public class Distance extends MeasuredQuantity {
	/**
	Distance constructor; 
	@param scalarValue The value of the measured distance
	@param unit The LinearUnit in which the measured distance is expressed
	*/
	public Distance( final double scalarValue, final LinearUnit unit ) {
		// The LinearUnit type here keeps the cast in getLinearUnit valid.
		super( scalarValue, unit );
	}
	
	
	/**
	Copy constructor.
	@param d The Distance to copy.
	*/
	public Distance( final Distance d ) {
		// Builds a new LinearUnit with the same name and factor instead of sharing d's unit
		// instance. The copy is equal to d because equals compares metersPerUnit.
		super( d.getScalarValue(), new LinearUnit( d.getLinearUnit().getName(), d.getLinearUnit().getMetersPerUnit() ) );
	}
	
	
	/*
	* Methods to expose the Distance's properties. 
    */
    	public double getScalarValue( final LinearUnit toUnits ) { return toUnits.convert( scalarValue, unit ); }

    	/**
    	 * The unit is set only by constructors that take a LinearUnit, so this cast holds.
    	 */
    	public LinearUnit getLinearUnit() { return (LinearUnit) unit; }
    
    
    	/**
	Overrides Object.toString() to generate debugging text.
	@return String; string that represents (describes) this Object.
	*/
    	public String toString() { return "[Distance: " + scalarValue + " " + unit.getName() + "]"; }


	/**
	Returns true if this Distance and the given Object are equal.
	@param obj The Object to compare to.
	@return true if this Distance and the given Object are equal.
	*/
	public boolean equals( final Object obj ) {
		// identity
		if ( obj == this ) {
			return true;
		}
		
		// wrong type
		if ( !( obj instanceof Distance ) ) {
			return false;
		}
		
		final Distance d = (Distance)obj;
		
		// different scalar values 
		if ( Double.doubleToLongBits( scalarValue ) != Double.doubleToLongBits( d.scalarValue ) ) {
			return false;
		}
		
		// different units
		if ( !unit.equals( d.unit ) ) {
			return false;
		}
		
		// all tests passed, so equal
		return true;
    	}


}
