package com.zalberio.unit;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.io.Serializable;

/**
The Unit class holds a name, which helps to identify the Unit,
and it serves as the base for various Units (such as linear and angular Units).
<p>

If no name is identified, the class defaults to an empty string.
*/

public abstract class Unit implements Serializable {
	
	/** serial version ID */
	static final long serialVersionUID = -3050214289448399938L;
	
	/**
	 * name is "" when no name is given or the ParamList lacks "name".
	 */
	protected String name;
	protected String abbreviation;
	
	/**
	@param name the name of this Unit
	*/
	public Unit(String name) {
		this.name = name;
	}

		
	/**
	Use the default constructor to create an unnamed unit.
	*/
	public Unit() {
		this("");
	}
		
		
	/**
	@param parameters ParamList to initialize this Unit from.
	*/
	public Unit(ParamList parameters) {
		this(parameters.getString("name",""));
	}
	
	
	/**
	@return the name of this Unit in String format.
	*/
	public String getName() {
		return name;
	}
	
	
	/**
	* Sets the name, used by subclasses
	*@param name The new name
	*/
	protected void setName( String name ) {
		this.name = name;
	}
	
	
	/**
	Method to retrieve this unit's abbreviation.
	@return this unit's abbreviation.
	*/
	public String getAbbreviation() {
		return abbreviation;
	}

		
	/**
	@param parameters ParamList to initialize this Unit from.
	@exception Exception a ParamList exception occurred.
	*/
	public void init(ParamList parameters) throws Exception{
	   this.name = parameters.getString("name","");
	}
	
	
	/**
	@return a ParamList which represents the state of this Unit.
	*/
	public ParamList getParamList() {
		ParamList parameters = new ParamList();
		parameters.put("name",name);
		return parameters;
	}
	
	
	/**
	* Gets this Unit's predefined index value.
	* @return The index value.
	*/
	public abstract int getIndex();
	
	
	/** 
	Converts a value expressed in a given Unit to an equivalent
	value expressed in this Unit.
	@param value The value to be converted.
	@param unit The Unit in which the given value is expressed.
	*/
	public abstract double convert( final double value, final Unit unit );
	
	/**
	Conveniently converts a DoublePoint expressed in a given Unit to an equivalent
	DoublePoint expressed in this Unit, in place.
	@param dp The DoublePoint to be converted.
	@param unit The Unit in which the DoublePoint is expressed.
	*/
	public void convert( final DoublePoint dp, final Unit unit ) {
		convert( dp, dp, unit );
	}
	
	
	/**
	Conveniently converts a DoublePoint expressed in a given Unit to an equivalent
	DoublePoint expressed in this Unit.
	@param dp The DoublePoint to be converted.
	@param result The DoublePoint receiving the result.
	@param units The Unit in which the DoublePoint is expressed.
	*/
	public void convert( final DoublePoint dp, final DoublePoint result, final Unit units ) {
		// Each coordinate is read before it is written, so passing the same point as source and
		// destination works.
		result.x = convert( dp.x, units );
		result.y = convert( dp.y, units );
	}
	
	
	/**
	Conveniently converts a DoubleRect expressed in a given Unit to an equivalent
	DoubleRect expressed in this Unit, in place.
	@param dr The DoubleRect to be converted.
	@param unit The Unit in which the DoubleRect is expressed.
	*/
	public void convert( final DoubleRect dr, final Unit unit ) {
		convert( dr, dr, unit );
	}
	
	
	/**
	Conveniently converts a DoubleRect expressed in a given Unit to an equivalent
	DoubleRect expressed in this Unit.
	@param dr The DoubleRect to be converted.
	@param result The DoubleRect receiving the result.
	@param units The Unit in which the DoubleRect is expressed.
	*/
	public void convert( final DoubleRect dr, final DoubleRect result, final Unit units ) {
		// Each field is converted on its own, so an in-place call is correct. No reordering of min
		// and max is done.
		result.xmin = convert( dr.xmin, units );
		result.ymin = convert( dr.ymin, units );
		result.xmax = convert( dr.xmax, units );
		result.ymax = convert( dr.ymax, units );
	}	
	
	
	/**
	Conveniently converts an array of X,Y coordinate pairs expressed in a given Unit to an equivalent
	array of X,Y coordinate pairs expressed in this Unit, in place.
	@param c The array of X,Y coordinate pairs to be converted.
	@param i The index of the first coordinate.
	@param n The number of coordinate pairs in c to convert.
	@param units The Unit in which the coordinates are expressed.
	*/
	public void convert( final double[] c, final int i, final int n, final Unit units ) {
	    convert( c, i, c, i, n, units );
	}
	
	
	/**
	Conveniently converts an array of X,Y coordinate pairs expressed in a given Unit to an equivalent
	array of X,Y coordinate pairs expressed in this Unit.
	@param sourceC The array of X,Y coordinate pairs to be converted.
	@param sourceI The index of the first source coordinate.
	@param c The array receiving the converted coordinate pairs.
	@param i The index of the first destination coordinate.
	@param n The number of coordinate pairs to convert.
	@param units The Unit in which the source coordinates are expressed.
	*/
	public void convert( final double[] sourceC, final int sourceI, final double[] c, final int i, final int n, final Unit units ) {
		final int ns;
		int  cs;
		int  ci;
		int  nT;
		
		// n counts X,Y pairs, so 2n array slots are converted, starting at sourceI. For example,
		// n=3 and sourceI=4 convert slots 4..9.
		nT = 2*n; 
		
		ns = sourceI+nT; 
		
		cs = sourceI; 
		ci = i;
		
		while (cs<ns) { 
			// Each slot is read before the matching destination slot is written, so same-array,
			// same-offset calls work in place. Overlapping calls with a different offset may read
			// values that were already converted.
			c[ci++]=convert(sourceC[cs++],units);
			c[ci++]=convert(sourceC[cs++],units);
		}
	}
}
