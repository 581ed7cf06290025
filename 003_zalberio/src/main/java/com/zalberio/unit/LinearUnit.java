package com.zalberio.unit;

import com.zalberio.util.ParamList;

/**
 Describes and provides immutable values for named linear units 
 of measurement.
 <p>
 Conversion between units of measurement is performed by starting 
 with a floating point value to be converted, specifying its units 
 of measurement, and specifying the floating point value in terms 
 of a specified target units of measurement.
 <p>Although this class could theoretically describe any linear unit, 
 it provides values only for the following convenient units of measurement:
 <ul>
	<li>meter 
	<li>centimeter 
	<li>millimeter 
	<li>surveyFoot 
	<li>mile 
	<li>foot 
	<li>inch 
	<li>yard 
	<li>kilometer 
	<li>nauticalMile 
  <li>twip 
  <li>point 
  <li>pica 
  <li>link 
  <li>chain 
  <li>rod 
</ul>
	<p>
 By composing AngularUnit with LinearUnit, units of measure can also be used 
 to express differences between positions or angles by a single scalar quantity;
 the bearing of one position as seen from another position, for example, or the
 azimuth reference of a geodetic coordinate system or the central meridian 
 of a projected coordinate system.
*/
public class LinearUnit extends Unit {
  
	/**
	 * unitsPerMeter is kept as the reciprocal of metersPerUnit; every write to metersPerUnit must
	 * also refresh it.
	 */
	protected double metersPerUnit;
	protected double unitsPerMeter;
	
	
	/* A few constants for better readability, particularly in switch statements,
	 the following constants may be used interchangeably with the numeric index
	 values: INDEX_MILE, INDEX_KILOMETER, INDEX_INCH, INDEX_FOOT, INDEX_YARD, 
	 INDEX_MILLIMETER, INDEX_CENTIMETER, INDEX_METER, INDEX_SURVEY_FOOT, 
	 INDEX_NAUTICAL_MILE, INDEX_TWIP, INDEX_POINT, INDEX_PICA, INDEX_LINK,
	 INDEX_CHAIN, INDEX_ROD.
	 */
	public final static short INDEX_MILE				= 0;
	public final static short INDEX_KILOMETER			= 1;
	public final static short INDEX_INCH				= 2;
	public final static short INDEX_FOOT				= 3;
	public final static short INDEX_YARD				= 4;
	public final static short INDEX_MILLIMETER			= 5;
	public final static short INDEX_CENTIMETER			= 6;
	public final static short INDEX_METER				= 7;
	public final static short INDEX_SURVEY_FOOT		 	= 8;
	public final static short INDEX_NAUTICAL_MILE		= 9;
	public final static short INDEX_TWIP				= 10;
	public final static short INDEX_POINT				= 11;
	public final static short INDEX_PICA				= 12;
	/**
	 * These indices are not contiguous with 0..12. Table slots 13..15 hold them, mapped by
	 * subtracting 17; see setIndex and getIndex.
	 */
	public final static short INDEX_LINK				= 30;
	public final static short INDEX_CHAIN				= 31;
	public final static short INDEX_ROD				= 32;
	
	/*
		 Names, abbreviations and conversion factors for the 16 predefined 
		 units of measurement.
	 */
	
	private static final String linearUnitsKey = 
		"linear_units";
	
	/**
	 * The three tables are parallel and indexed by table slot, not by INDEX value, so an entry
	 * added or moved must change all three. They must also be declared before the unit constants
	 * below, because static fields initialize in textual order.
	 */
	private static final double metersPerUnitValues[] = {
		1609.344,	//	mile
		1000,		//	kilometer
		0.0254,		//	inch
		0.3048,		//	feet
		0.9144,		//	yard
		0.001,		//	millimeter
		0.01,		//	centimeter
		1,			//	meter
		0.30480060960121924,		//	survey feet
		1852,		//	nautical mile
		17638.88888888889e-09, //	twip
		0.00035277777777777776,	//	pt
		4.233333333333333e-03,	//	pica
		0.201168,   //  link
		20.1168,    //  chain
		5.0292      //  rod
	};
	
	
	private static final String unitNames[] = {
		"mile",	
		"kilometer",	
		"inch",	
		"foot",	
		"yard",	
		"millimeter",	
		"centimeter",	
		"meter",
		"US Survey foot",
		"nautical mile",
		"twip",
		"point",
		"pica",
		"link",
		"chain",
		"rod"};

	private static final String unitAbbreviations[] = {
		"mi",	
		"km",	
		"in",	
		"ft",	
		"yd",	
		"mm",	
		"cm",	
		"m",
		"survey ft",
		"nmi",
		"twip",
		"pt",
		"pica",	
		"li",	
		"ch",	
		"rd"};
	
	
	/**
	LinearUnit with units of miles.
	*/
	public final static LinearUnit mile 		= new LinearUnit(INDEX_MILE);
	
	
	/**
	LinearUnit with units of kilometers.
	*/
	public final static LinearUnit kilometer 	= new LinearUnit(INDEX_KILOMETER);
	
	
	/**
	LinearUnit with units of inches.
	*/
	public final static LinearUnit inch 		= new LinearUnit(INDEX_INCH);
	
	
	/**
	LinearUnit with units of feet.
	*/
	public final static LinearUnit foot 			= new LinearUnit(INDEX_FOOT);
	
	
	/**
	LinearUnit with units of yards.
	*/
	public final static LinearUnit yard 			= new LinearUnit(INDEX_YARD);


	/**
	LinearUnit with units of millimeters.
	*/
	public final static LinearUnit millimeter 	= new LinearUnit(INDEX_MILLIMETER);
	
	
	/**
	LinearUnit with units of centimeters.
	*/
	public final static LinearUnit centimeter 	= new LinearUnit(INDEX_CENTIMETER);
	
	
	/**
	LinearUnit with units of meters.
	*/
	public final static LinearUnit meter 		= new LinearUnit(INDEX_METER);
	
	
	/**
	LinearUnit with units of feet as measured on US surveys.
	*/
	public final static LinearUnit surveyFoot 	= new LinearUnit(INDEX_SURVEY_FOOT);
	
	
	/**
	LinearUnit with units of nautical miles.
	*/
	public final static LinearUnit nauticalMile 	= new LinearUnit(INDEX_NAUTICAL_MILE);
	
	/**
	LinearUnit with units measured in twentieth of a printer's point = 1/1440 inch
	 */
	public static final LinearUnit twip = new LinearUnit(INDEX_TWIP); 
	
	/**
	LinearUnit with units measured in printer's points = 1/72 inch
	 */
	public static final LinearUnit point = new LinearUnit(INDEX_POINT); 

	/**
	LinearUnit with units measured in printer's pica (1/6th of an inch) = 12 points
	 */
	public static final LinearUnit pica = new LinearUnit(INDEX_PICA); 
	
	public static final LinearUnit link = new LinearUnit(INDEX_LINK); 
	
	public static final LinearUnit chain = new LinearUnit(INDEX_CHAIN); 
	
	public static final LinearUnit rod = new LinearUnit(INDEX_ROD); 
	
	
	/**
	Constructor to create a named LinearUnit object with given meters per unit.
	Other units are associated with meters through the metersPerUnit quantity.
	For example, use 1000 to define a kilometer.
	
	@param name name of this unit of measurement.
	@param metersPerUnit meters per unit of measure for this LinearUnit object.
	*/
	public LinearUnit(String name, double metersPerUnit) {
		// The implicit Unit() call sets the name to "" first, and setName then overwrites it. A
		// metersPerUnit of zero makes unitsPerMeter infinite.
		setNameAndMetersPerUnit(name,metersPerUnit);
	}

	
	/**
	Constructor to create a LinearUnit from the indexed SDK constants.
	@param index index of the LinearUnit to construct from the LinearUnit linearUnit constants.
	*/
	public LinearUnit(int index) {
		// An invalid index falls back to meter rather than throwing.
		setIndex(index);
	}

	
	/**
	Constructor to create a LinearUnit from the indexed SDK constants.
	@param abbreviation abbreviation value to construct from the LinearUnit constant values.
	*/
	public LinearUnit(String abbreviation) {
		// The match ignores case, and an unknown abbreviation yields meter. A null abbreviation
		// throws NullPointerException.
		setFromAbbreviation(abbreviation);
	}

	
	/**
	Use the default constructor to create a unit of meters.
	*/
	public LinearUnit() {
		this(INDEX_METER);
	}


	/**
	Constructor using a ParamList to initialize this LinearUnit.
	@param parameters ParamList used to initialize this LinearUnit.
	@throws Exception a ParamList exception occurred.
	*/
	public LinearUnit(ParamList parameters) throws Exception{
		init(parameters);
	}
	
	
	/*
	 * Set the metersPerUnit and name for this LinearUnit
	 * To be used by convenience constructors for predefined LinearUnits
	 * @param theName the name of this LinearUnit
	 * @param theMetersPerUnit the distance in meters per unit
	 */
	
	private void setNameAndMetersPerUnit( String theName, double theMetersPerUnit) {
		setName(theName);
		metersPerUnit = theMetersPerUnit;
		unitsPerMeter = 1.0 / metersPerUnit;
	}
	
	/*
	 * Setup the LinearUnit by looking up values given its index;
	 * invalid indices fall back to meter.
	 * @param index the index of the LinearUnit, from the table in use
	 */
	
	private void setIndex( int index ) {
		// This fallback runs before the offset is applied, so the table lookup below stays within
		// bounds.
		if ( !isValidIndex( index ) ) {
			index = INDEX_METER;
		}
		// Maps INDEX_LINK..INDEX_ROD (30..32) onto table slots 13..15. For example, 31 minus 17
		// gives 13+1, the chain slot 14.
		if ( index >= INDEX_LINK ) index -= 17;
		setNameAndMetersPerUnit( unitNames[ index ], metersPerUnitValues[ index ] );
	}
	
	
	/**
	Method using a ParamList to initialize this LinearUnit.
	@param parameters ParamList used to initialize this LinearUnit.
	@throws Exception a ParamList exception occurred.
	*/
	public void init(ParamList parameters) throws Exception {
		super.init(parameters);
		// Sets the fields directly, not through setNameAndMetersPerUnit, so that super.init's name
		// is kept.
		metersPerUnit = parameters.getDouble("metersperunit");
		unitsPerMeter = 1.0 / metersPerUnit;
	}
	
	
	private void setFromAbbreviation( String abbreviation ) {
		for ( int i = 0; i < unitAbbreviations.length; i++ ) {
			// The first match wins, and the abbreviations are unique in the table.
			if ( abbreviation.equalsIgnoreCase( unitAbbreviations[ i ] ) ) {
				setNameAndMetersPerUnit( unitNames[ i ], metersPerUnitValues[ i ] );
				return;
			}
		}
		// default to meter if not found
		setIndex( INDEX_METER );
	}
	/**
	Method to return the ParamList for this LinearUnit.
	@return ParamList for this LinearUnit.
	*/
	public ParamList getParamList() {
		ParamList parameters = super.getParamList();
		parameters.put("metersperunit",metersPerUnit);
		return parameters;
	}

	
	/**
	Returns true if the given index is valid.
	@param index index to check for validity.
	@return true if the given index is valid, i.e. associated with a non-null unit.
	*/
	public static boolean isValidIndex(final int index) {
		// 13..29 are rejected because those values have no table slot.
		return ((index >= INDEX_MILE) && (index <= INDEX_PICA)) || ((index >= INDEX_LINK) && (index <= INDEX_ROD));
	}

	
	/**
	Method to retrieve this unit's abbreviation.
	@return this unit's abbreviation.
	*/
	public String getAbbreviation() {
		// Search for the index of this metersPerUnit, return its abbreviation or null
		for (int i=0;i<metersPerUnitValues.length;i++) if (metersPerUnit==metersPerUnitValues[i]) return unitAbbreviations[i];
		// The lookup matches the factor exactly, so a unit built with a custom metersPerUnit
		// returns null even when its name matches a predefined unit.
		return null;
	}

	
	/**
	Method to return the canonical index associated with this LinearUnit.
	@return canonical index for this LinearUnit.
	*/
	public int getIndex() {
		// Search for the index of this metersPerUnit, return it or INDEX_METER
		for (int i=0;i<metersPerUnitValues.length;i++) 
			if (metersPerUnit==metersPerUnitValues[i]) 
				return ((i <= INDEX_PICA) ? i : i + 17);
		// This reverses the offset in setIndex: slots after INDEX_PICA map back to 30..32. Any
		// factor not found in the table reports meter.
		return INDEX_METER; 
	}
	

	/**
	Method to return the meters per unit for this LinearUnit.
	@return meters per unit for this LinearUnit.
	*/	
	public double getMetersPerUnit() { return metersPerUnit; }
    	
    
    	public String getWellKnownText() { return "UNIT[\"" + super.name + "\"," + metersPerUnit + "]"; }
    
    
    	/** Converts a value expressed in $units units of measurement to an 
		 equivalent distance expressed in $this units of measurement.
		 @param distance $double; the value to convert
		 @param units the linear or angular unit in which the given value is expressed; may not be null.
		 @return $double; an equivalent distance expressed in $this units of measurement.
	*/
    public double convert(double distance, Unit units) { 
	   	// Angular input goes through the spherical-earth conversion. Any other Unit subtype throws
	   	// UnsupportedOperationException.
	   	if (units instanceof LinearUnit) 
		   		return convert(distance,(LinearUnit)units); 
		   		else if (units instanceof AngularUnit) 
		   		   	return convert(distance,(AngularUnit)units); // assumes 'spherical' earth model
		   		   			else throw new UnsupportedOperationException("Conversion not allowed: LinearUnit to " + units.getName());
		}
		   		   		
    	/** Converts a linear distance expressed in $res units of measurement to an 
		 equivalent linear distance expressed in $this units of measurement.
		 @param distanceIn $double; the value to convert
		 @param res the units of measurement of the given value; may not be null.
		 @return $double; an equivalent distance expressed in $this units of measurement.
	*/
	public double convert(double distanceIn,LinearUnit res) {
   		// res is the unit the value is in, and the result is in this unit. Example:
   		// meter.convert(1, foot) gives 1 * 0.3048 * 1 = 0.3048. Equal factors return the input
   		// unchanged.
   		return res.metersPerUnit == metersPerUnit? distanceIn : distanceIn * res.metersPerUnit * unitsPerMeter;
	}
	
	/** Converts an angular distance expressed in $res units of measurement to an 
		 equivalent linear distance expressed in $this units of measurement, assuming a 'spherical' 
		 model of the earth with a radius of 6370997 meters.
		 @param distanceIn $double; the value to convert
		 @param res the angular units of measurement of the given value; may not be null.
		 @return $double; an equivalent distance expressed in $this units of measurement.
	*/
	public double convert(double distanceIn,AngularUnit res) {
		// assuming a 'spherical' earth model of radius 6370997...
		return convert(6370997 * AngularUnit.radian.convert(distanceIn,res),LinearUnit.meter);
	}

/**
 * Only metersPerUnit is compared, so units with different names but the same factor are equal.
 */
public boolean equals( final Object obj ) {
	return this == obj || 
	 (obj instanceof LinearUnit) &&
	metersPerUnit == ((LinearUnit)obj).metersPerUnit;
}
}
