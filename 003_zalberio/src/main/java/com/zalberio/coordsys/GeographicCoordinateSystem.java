package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.ParamList;

/**
 *	This class defines the coordinate system used to describe
 *	locations on the Earth's surface.
 */
public class GeographicCoordinateSystem extends GeodeticSpatialReferenceSystem
{
	protected HorizontalDatum datum;
	protected AngularUnit angularUnit;
	protected PrimeMeridian primeMeridian;

	// Predefined geographic coordinate systems
	public final static GeographicCoordinateSystem datumless =
		new GeographicCoordinateSystem(HorizontalDatum.none);
	public final static GeographicCoordinateSystem NAD27 =
		new GeographicCoordinateSystem(HorizontalDatum.NAD27);
	public final static GeographicCoordinateSystem NAD83 =
		new GeographicCoordinateSystem(HorizontalDatum.NAD83);
	public final static GeographicCoordinateSystem WGS84 =
		new GeographicCoordinateSystem(HorizontalDatum.WGS84);

	public GeographicCoordinateSystem(String system, HorizontalDatum datum,
												AngularUnit units, PrimeMeridian meridian)
	{
		super(system);
		this.datum = datum;
		angularUnit = units;
		primeMeridian = meridian;
	}

	public GeographicCoordinateSystem(HorizontalDatum datum, AngularUnit units, PrimeMeridian meridian)
	{
		this("", datum, units, meridian);
	}

	public GeographicCoordinateSystem(HorizontalDatum datum)
	{
		this(datum, AngularUnit.degree, PrimeMeridian.greenwich);
	}

	public GeographicCoordinateSystem()
	{
		this(HorizontalDatum.none);
	}

	/**
	 * All fields come from init, so a missing key uses the same defaults as the no-argument
	 * constructor.
	 */
	public GeographicCoordinateSystem(ParamList setup) throws Exception
	{
		init(setup);
	}

	public void init(ParamList setup) throws Exception
	{
		super.init(setup);

		//	check for and read datum
		if (setup.containsKey("datum"))
			datum = new HorizontalDatum(setup.getParamList("datum"));
		else
			datum = HorizontalDatum.none;

		//	check for and read angularunit
		if (setup.containsKey("angularunit"))
			angularUnit = new AngularUnit(setup.getParamList("angularunit"));
		else
			angularUnit = AngularUnit.degree;

		//	check for and read primemeridian
		if (setup.containsKey("primemeridian"))
			primeMeridian = new PrimeMeridian(setup.getParamList("primemeridian"));
		else
			primeMeridian = PrimeMeridian.greenwich;
	}

	public ParamList getParamList()
	{
		ParamList pl = super.getParamList();

		//	write horizontal datum
		pl.put("datum", datum.getParamList());

		//	write angular unit
		pl.put("angularunit", angularUnit.getParamList());

		//	write prime meridian
		pl.put("primemeridian", primeMeridian.getParamList());

		return pl;
	}

	/**
	 *	Return the geographic coordinate system in which this coordinate
	 *	system is based.
	 */
	public GeographicCoordinateSystem getGeographicCoordinateSystem()
	{
		// A geographic system is its own base, so CoordTransform can treat it like a projected
		// one.
		return this;
	}

	/**
	 *	Return the horizontal datum on which this geographic coordinate system
	 *	is based.
	 */
	public HorizontalDatum getHorizontalDatum()
	{
		return datum;
	}

	/**
	 *	Return the angular unit of degree values stored as
	 *	components of coordinate definitions in this coordinate system.
	 */
	public AngularUnit getAngularUnit()
	{
		return angularUnit;
	}

	/**
	 * 	Return the unit of this coordinate system.
	 */
	public Unit getUnit()
	{
		// Its unit is angular, which CoordTransform uses for unit ratios between non-earth
		// systems.
		return angularUnit;
	}

	/**
	 * 	Return the prime meridian of this coordinate system.
	 */
	public PrimeMeridian getPrimeMeridian()
	{
		return primeMeridian;
	}

	public String getWellKnownText()
	{
		return "GEOGCS[\"" + super.name + "\"," + datum.getWellKnownText() +
			"," + primeMeridian.getWellKnownText() + "," +
			angularUnit.getWellKnownText() + "]";
	}

	public boolean equals(GeographicCoordinateSystem cs)
	{
		// The name is not compared; two systems with different names but the same datum, unit and
		// meridian are equal.
		return (datum.equals(cs.datum) &&
			angularUnit.equals(cs.angularUnit) &&
			primeMeridian.equals(cs.primeMeridian));
	}

	public int hashCode()
	{
		// Only the unit's factor: the datum and prime meridian have no hashCode of their own, and
		// an ignored datum equals any datum.
		return new Double(angularUnit.getRadiansPerUnit()).hashCode();
	}

	public boolean equals(Object obj)
	{
		// Delegates to the typed overload so collections and Object-typed calls use the same rule.
		return (obj instanceof GeographicCoordinateSystem &&
				equals((GeographicCoordinateSystem)obj));
	}
}
