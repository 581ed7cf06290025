package com.zalberio.unit;

import java.io.Serializable;

/**
 * serialVersionUID keeps instances written earlier readable after compatible changes to the
 * fields.
 */
public class MeasuredQuantity implements Serializable {
	
	/** serial version ID */
	static final long serialVersionUID = 1629025653804283563L;

	/**
	 * The unit may stay null only if a caller passes null, and then any conversion would throw.
	 */
	protected double scalarValue = 0;
	
	
	protected Unit unit = null;
	
	
	public MeasuredQuantity( final double scalarValue, final Unit unit ) {
		this.scalarValue = scalarValue;
		this.unit = unit;
	}
	
	
    /**
     * Returns the measured quantity's value, expressed in the measured quantity's own measurement unit.
     * @return double the measured quantity's value, expressed in the measured quantity's 
     * own measurement unit.
     */
	public double getScalarValue() {
		return scalarValue;
	}
	
	
    /**
     * Returns the measured quantity's value, expressed in the given measurement unit.
     * @param measurementUnit the measurement unit in which the measured quantity 
     * will be expressed.
     * @return double the measured quantity's value, expressed in the given
     * measurement unit.
     */   
	public double getScalarValue( Unit measurementUnit ) {
		// Converts from this quantity's own unit into measurementUnit. It throws
		// UnsupportedOperationException when the two unit kinds cannot be converted.
		return measurementUnit.convert( scalarValue, unit );
	}
	
	
    /**
     * Returns the measured quantity's currently applied measurement unit.
     * @return Unit the measured quantity's currently applied measurement unit.
     */
	public Unit getUnit() {
		return unit;
	}
}
