package com.zalberio.unit;

import com.zalberio.util.ParamList;
import com.zalberio.util.MathUtil;

/**
Describes and provides immutable values for named angular units 
of measurement.
<p>
Conversion between units of measurement is performed by starting 
with a floating point value to be converted, specifying its units 
of measurement, and specifying the floating point value in terms 
of a specified target units of measurement.
<p>
Although the class could theoretically describe any angular unit, 
it provides values only for the following convenient units of measurement:
<ul>
	<li>degree (360&deg; = 2&pi; radians)
	<li>gon (400 gon = 2&pi; radians)
	<li>Gradian (400 grad = 2&pi; radians)
	<li>minute (21600&prime; = 2&pi; radians)
	<li>radian (2&pi; radians = 2&pi; radians)
	<li>second (1296000&Prime; = 2&pi; radians)
</ul>
<p>
By composing AngularUnit with LinearUnit, units of measure can also be used 
to express differences between positions or angles by a single scalar quantity;
the bearing of one position as seen from another position, for example, or the
azimuth reference of a geodetic coordinate system or the central meridian 
of a projected coordinate system.
*/
public class AngularUnit extends Unit {
	/**
	 * unitsPerRadian is kept as the reciprocal so conversions multiply instead of divide. Every
	 * write to radiansPerUnit must refresh it and the four clip bounds, which setRadiansPerUnit
	 * does.
	 */
	protected double radiansPerUnit;
	protected double unitsPerRadian;
	/**
	 * These are the clip bounds in this unit: one full turn for longitude and one quarter turn for
	 * latitude. For degree they are -360..360 and -90..90.
	 */
	protected double minLongitude;
	protected double maxLongitude;
	protected double minLatitude;
	protected double maxLatitude;
	
// a few constants for better readability
	public static final short INDEX_DEGREE = 13;

	/*
	 * Sets the radians per unit and derives the clipping ranges:
	 * plus or minus one full turn for longitudes, one quarter turn for latitudes.
	 */
	private void setRadiansPerUnit( double radiansPerUnit ) {
       // A radiansPerUnit of zero makes unitsPerRadian and all four bounds infinite. A negative
       // value swaps the sign of min and max.
       this.radiansPerUnit = radiansPerUnit;
       this.unitsPerRadian = 1.0 / this.radiansPerUnit;

       // For example, with degree, 2*PI*(180/PI) gives 360, and PI*(180/PI)/2 gives 90.
       maxLongitude = 2 * Math.PI * unitsPerRadian;
       minLongitude = -maxLongitude;
       maxLatitude = Math.PI * unitsPerRadian/2;
       minLatitude = -maxLatitude;
 	}

	/**
	Constructor to create a named AngularUnit object with given radians per unit.
	Other units are associated with radians through the radiansPerUnit quantity.
	For example, use Math.PI / 180 to define a degree.
	@param name name of this measurement unit.
	@param radiansPerUnit radians per unit of measure for this AngularUnit object.
	*/
	public AngularUnit(String name, double radiansPerUnit) {
		super(name);
		setRadiansPerUnit( radiansPerUnit );
	}

	
	/**
	Constructor specifying the index of a common unit to create.
	Every index yields a unit of degree.
	@param index index of the AngularUnit to construct.
	 */
	public AngularUnit(int index) {
		// The index argument is not read, so every index yields a degree unit. This needs degree
		// to be already assigned, which the static block does.
		this(degree.getName(), degree.getRadiansPerUnit());
	}

	
	/**
	Use the default constructor to create a unit of degree.
	 */
	public AngularUnit() {
		this(INDEX_DEGREE);
	}

	/**
	Constructor using a ParamList to initialize this AngularUnit.
	@param parameters ParamList used to initialize this AngularUnit.
	@throws Exception a ParamList exception occurred.
	*/
	public AngularUnit(ParamList parameters) throws Exception {
		// The implicit Unit() call sets the name to "" first; init then replaces the name and sets
		// radiansPerUnit.
		init(parameters);
	}
	
	
	/**
	Method using a ParamList to initialize this AngularUnit.
	@param parameters ParamList used to initialize this AngularUnit.
	@throws Exception a ParamList exception occurred.
	*/
	public void init(ParamList parameters) throws Exception {
		super.init(parameters);
		// Replaces radiansPerUnit and also rebuilds the clip bounds. A ParamList without
		// "radiansperunit" fails as getDouble does.
		setRadiansPerUnit( parameters.getDouble("radiansperunit") );
	}
	
	
	/**
	Method to return the ParamList for this AngularUnit.
	@return ParamList for this AngularUnit.
	*/
	public ParamList getParamList() {
		ParamList parameters = super.getParamList();
		parameters.put("radiansperunit",radiansPerUnit);
		return parameters;
	}

	
	/**
	Returns true if the given index is valid.
	@param index index to check for validity.
	@return true if the given index is valid, i.e. associated with a non-null unit.
	*/
	public static boolean isValidIndex(final int index) {
		// Only INDEX_DEGREE is accepted, matching getIndex, which reports degree for every angular
		// unit.
		switch(index) { 
			case INDEX_DEGREE: return true;
			default: return false;
		} 
	} 

	/**
	Method to return the canonical index associated with this AngularUnit.
	@return canonical index for this AngularUnit.
	*/
	public int getIndex() {
		return INDEX_DEGREE;
	}
	
	
	/**
	Method to return the radians per unit for this AngularUnit.
	@return radians per unit for this AngularUnit.
	*/
 	public double getRadiansPerUnit() { return radiansPerUnit; }
    
    
	/**
	Method to return the well-known text for this AngularUnit.
	@return well-known text for this unit.
	*/
	public String getWellKnownText() {
		return "UNIT[\"" + super.name + "\"," + radiansPerUnit + "]";
	}
	
	
	/** 
	 Converts a value expressed in $units units of measurement to an 
	 equivalent angle expressed in $this units of measurement.
	 @param angle value to convert, expressed in the angular or linear unit $units.
	 @param units angular or linear unit in which the given value is expressed.
	 @return an equivalent angle expressed in $this units of measurement.
	*/
	public double convert(double angle, Unit units) { 
		// Linear input goes through the spherical-earth conversion. Any other Unit subtype throws
		// UnsupportedOperationException.
		if (units instanceof AngularUnit)
			return convert(angle,(AngularUnit)units); 
		else if (units instanceof LinearUnit) 
			return convert(angle,(LinearUnit)units); // assumes 'spherical' earth model
			else throw new UnsupportedOperationException("Conversion not allowed: AngularUnit to " + units.getName());
	}
	
    
    	/** 
	 Converts an angle expressed in $targetUnits units of measurement to an 
	 equivalent angle expressed in $this units of measurement.
	 @param sourceValue $double; the value to convert
	 @param targetUnits $AngularUnit; the units of measurement of the given value; may not be null.
	 @return $double; an equivalent angle expressed in $this units of measurement.
	*/
	public double convert(double sourceValue, AngularUnit targetUnits) {
		// targetUnits is the unit the value is in, and the result is in this unit. An exact factor
		// match returns the value untouched, with no rounding. Example: degree.convert(1.0,
		// radian) gives 1 * 1.0 * 57.29578, about 57.29578.
		return targetUnits.radiansPerUnit == radiansPerUnit? sourceValue : sourceValue * targetUnits.radiansPerUnit * unitsPerRadian;
	}
    
    	/** 
	 Converts a distance expressed in $targetUnits units of measurement to an 
	 equivalent angle expressed in $this units of measurement,
	 assuming a 'spherical' earth model of radius 6370997 meters.
	 @param sourceValue $double; the value to convert
	 @param targetUnits $LinearUnit; the units of measurement of the given value; may not be null.
	 @return $double; an equivalent angle expressed in $this units of measurement.
	*/
	public double convert(double sourceValue, LinearUnit targetUnits) {
		// assuming a 'spherical' earth model of radius 6370997...
		return convert(LinearUnit.meter.convert(sourceValue, targetUnits) / 6370997.0, radian);
	}
    
    	/** 
	 Converts an angle expressed in $targetUnits units of measurement to an 
	 equivalent angle expressed in $this units of measurement, 
	 and clips the result to a range bounded by $clipMin and $clipMax, 
	 where $clipMin and $clipMax are expressed in degrees.
	 @param sourceValue $double; the value to convert
	 @param targetUnits $AngularUnit; the units of measurement of the given value; may not be null.
	 @param clipMin  minimum allowed value of the converted angle, expressed as degrees
	 @param clipMax  maximum allowed value of the converted angle, expressed as degrees
	 @return $double; an equivalent angle expressed in $this units of measurement,
	 limited to the range bounded by $clipMin and $clipMax.
	 @see #convert
	 @see #clip
	*/
	public double convertClip(double sourceValue, AngularUnit targetUnits, double clipMin, double clipMax) {
		// The value is converted first and then clipped, so the clip bounds must be in degrees,
		// while the result is in this unit.
		return clip(convert(sourceValue,targetUnits),clipMin,clipMax);
	}

    	/** 
	 Converts an angle expressed in $targetUnits units of measurement to an 
	 equivalent angle expressed in $this units of measurement, 
	 and clips the result to a range bounded by minus one full turn and plus 
	 one full turn, respectively.
	 @param sourceValue $double; the value to convert
	 @param targetUnits $AngularUnit; the units of measurement of the given value.
	 @return $double; an equivalent angle expressed in $this units of measurement,
	 limited to plus or minus one full turn.
	 @see #convert
	*/
	public double convertClipX(double sourceValue, AngularUnit targetUnits) {
		return clipX(convert(sourceValue,targetUnits));
	}
    
    	/** 
	 Converts an angle expressed in $targetUnits units of measurement to an 
	 equivalent angle expressed in $this units of measurement, 
	 and clips the result to a range bounded by minus one quarter turn and plus 
	 one quarter turn, respectively.
	 @param sourceValue $double; the value to convert
	 @param targetUnits $AngularUnit; the units of measurement of the given value.
	 @return $double; an equivalent angle expressed in $this units of measurement,
	 limited to plus or minus one quarter turn.
	 @see #convert
	*/
	public double convertClipY(double sourceValue, AngularUnit targetUnits) {
		return clipY(convert(sourceValue,targetUnits));
	}
	/**
	* Clips an angular value; the bounds are given in degrees.
	*/
	public double clip(double angle, double clipMin, double clipMax) {
		// The degree bounds are converted into this unit before clipping. For example,
		// radian.clip(x, -180, 180) clips to -PI..PI.
		return MathUtil.clip(angle,convert(clipMin,degree),convert(clipMax,degree));
	}

	/**
	* Clips an angular value in this unit to plus or minus one full turn.
	*/
	public double clipX(double u) { 
       return MathUtil.clip(u,minLongitude,maxLongitude);
	}

	/**
	* Clips an angular value in this unit to plus or minus one quarter turn.
	*/
	public double clipY(double v) { 
	   return MathUtil.clip(v,minLatitude,maxLatitude);
	}

	/** 
	Overrides Object.equals() to compare AngularUnit objects; returns a 
	boolean indicating whether this object and the $theOther AngularUnit 
	have the same radians per unit.
	@param theOther the Object to compare with this one
	@return $boolean; indicates whether or not our measurement 
	unit are equal
  */
public boolean equals(Object theOther) {
   // Only radiansPerUnit is compared, so gon and grad, which share a factor, are equal despite
   // their different names.
   return (this == theOther) || (theOther instanceof AngularUnit) && 
	radiansPerUnit == ((AngularUnit)theOther).radiansPerUnit;
 }    
    
    
    	/* Java AngularUnit constants; these are immutable predefined units. */
	
	public static final AngularUnit radian;
	public static final AngularUnit degree;
	public static final AngularUnit minute;
	public static final AngularUnit second;
	public static final AngularUnit gon;
	public static final AngularUnit grad;

static {
   	// The order matters: degree must exist before any AngularUnit(int) or no-argument constructor
   	// runs.
   	radian = new AngularUnit("radian",1.0);
	degree = new AngularUnit("degree",0.017453292519943295);
	minute = new AngularUnit("minute",0.0002908882086657216);
	second = new AngularUnit("second",0.000004848136811095360);
	gon = new AngularUnit("gon",0.015707963267948967);
	grad = new AngularUnit("grad",0.015707963267948967);
}
}
