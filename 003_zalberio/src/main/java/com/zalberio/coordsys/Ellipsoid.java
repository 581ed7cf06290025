/*
 * Describes a reference ellipsoid by its semi-major axis and inverse flattening, from which
 * initialize derives the flattening, semi-minor axis and eccentricity once, at construction.
 * Predefined shapes are stored as value pairs in a static table addressed by the INDEX constants.
 * initFromIndex, getIndex and the static instances all read that table. An ellipsoid can also be
 * built from or written to a ParamList, and one flagged as ignored compares equal to any other
 * ellipsoid.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

/**
 * A class describing the shape of the Earth derived from its semi-major axis and
 * inverse flattening.  Common ellipsoids are contained as static members.
 */
public class Ellipsoid extends SpatialReferenceInfo
{
	private double semiMajorAxis;
	private double semiMinorAxis;
	private double flattening;
	private double inverseFlattening;
	private double eccentricity;
	private double eccentricitySquared;
	private LinearUnit axisUnit;
	/**
	 * True only when built from INDEX_IGNORE or from a setup with ignore set. It makes equals
	 * return true against any ellipsoid and makes getIndex return INDEX_IGNORE.
	 */
	private boolean ignored;

	/**
	 * Each INDEX value i selects the pair at parameters[2i] and parameters[2i+1]. Some pairs
	 * repeat, such as INDEX_INTERNATIONAL and INDEX_HAYFORD, or INDEX_WGS84 and INDEX_IGNORE.
	 */
	public final static short INDEX_GRS80 = 0;
	public final static short INDEX_WGS72 = 1;
	public final static short INDEX_AUSTRALIAN = 2;
	public final static short INDEX_KRASSOVSKY = 3;
	public final static short INDEX_INTERNATIONAL = 4;
	public final static short INDEX_HAYFORD = 5;
	public final static short INDEX_CLARKE80 = 6;
	public final static short INDEX_CLARKE66 = 7;
	public final static short INDEX_MOD_CLARKE66 = 8;
	public final static short INDEX_AIRY = 9;
	public final static short INDEX_BESSEL = 10;
	public final static short INDEX_EVEREST = 11;
	public final static short INDEX_SPHERE = 12;
	public final static short INDEX_MOD_AIRY = 13;
	public final static short INDEX_MOD1_BESSEL = 14;
	public final static short INDEX_MOD1_CLARKE80 = 15;
	public final static short INDEX_MOD2_CLARKE80 = 16;
	public final static short INDEX_MOD1_EVEREST = 17;
	public final static short INDEX_FISCHER60 = 18;
	public final static short INDEX_MOD_FISCHER60 = 19;
	public final static short INDEX_FISCHER68 = 20;
	public final static short INDEX_GRS67 = 21;
	public final static short INDEX_HELMERT = 22;
	public final static short INDEX_HOUGH = 23;
	public final static short INDEX_SOUTH_AMERICAN = 24;
	public final static short INDEX_WAR_OFFICE = 25;
	public final static short INDEX_WGS60 = 26;
	public final static short INDEX_WGS66 = 27;
	public final static short INDEX_WGS84 = 28;
	public final static short INDEX_IGNORE = 29;
	public final static short INDEX_CLARKE80_IGN = 30;
	public final static short INDEX_IAG75 = 31;
	public final static short INDEX_MERIT83 = 32;
	public final static short INDEX_NEW_INTL67 = 33;
	public final static short INDEX_WALBECK = 34;
	public final static short INDEX_MOD2_BESSEL = 35;
	public final static short INDEX_CLARKE58 = 36;
	public final static short INDEX_MOD3_CLARKE80 = 37;
	public final static short INDEX_MOD4_CLARKE80 = 38;
	public final static short INDEX_MOD2_EVEREST = 39;
	public final static short INDEX_MOD3_EVEREST = 40;
	public final static short INDEX_INDONESIAN = 41;
	public final static short INDEX_NWL_9D = 42;
	public final static short INDEX_NWL_10D = 43;
	public final static short INDEX_OSU86F = 44;
	public final static short INDEX_OSU91A = 45;
	public final static short INDEX_PLESSIS = 46;
	public final static short INDEX_STRUVE = 47;
	public final static short INDEX_MOD4_EVEREST = 48;

	/**
	 * Holds 49 pairs of semi-major axis in meters and inverse flattening, 98 doubles in all, so
	 * valid indexes run from 0 to 48. It must stay declared above the static instances, because
	 * static fields initialize in text order and those constructors read this array.
	 */
	private final static double[] parameters =
	{
		6378137, 298.257222101,							// 0:	GRS80
		6378135, 298.26,								// 1:	WGS72
		6378160, 298.25,								// 2:	Australian
		6378245, 298.30,								// 3:	Krassovsky
		6378388, 297,									// 4:	International
		6378388, 297,									// 5:	Hayford
		6378249.145, 293.465,							// 6:	Clarke 1880
		6378206.4, 294.9786982,							// 7:	Clarke 1866
		6378450.047484481, 294.9786982,					// 8:	Modified Clarke 1866
		6377563.396, 299.3249646,						// 9:	Airy
		6377397.155, 299.1528128,						// 10:	Bessel
		6377276.345, 300.8017,							// 11:	Everest
		6370997, 0,										// 12:	Spherical
		6377340.189, 299.3249646,						// 13:	Modified Airy
		6377483.865, 299.1528128,						// 14:	Modified Bessel
		6378249.145326, 293.4663076,					// 15:	Modified Clarke 1880
		6378249.2, 293.46598,							// 16:	Modified Clarke 1880
		6377304.063, 300.8017,							// 17:	Modified Everest
		6378166, 298.3,									// 18:	Fischer 1960
		6378155, 298.3,									// 19:	Modified Fischer 1960
		6378150, 298.3,									// 20:	Fischer 1968
		6378160, 298.247167427,							// 21:	GRS67
		6378200, 298.3,									// 22:	Helmert
		6378270, 297,									// 23:	Hough
		6378160, 298.25,								// 24:	South American
		6378300.583, 296,								// 25:	War Office
		6378165, 298.3,									// 26:	WGS60
		6378145, 298.25,								// 27:	WGS66
		6378137, 298.257223563,							// 28:	WGS84
		6378137, 298.257223563,							// 29:	Ignore
		6378249.2, 293.4660213,							// 30:	Clarke 1880 (IGN)
		6378140, 298.257222,							// 31:	IAG 1975
		6378137, 298.257,									// 32:	MERIT 1983
		6378157.5, 298.25,								// 33:	New International 1967
		6376896, 302.78,								// 34:	Walbeck
		6377492.0176, 299.15281,						// 35:  Modified Bessel
		6378293.639, 294.26068,							// 36:  Clarke58
		6378249.136, 293.46631,							// 37:  Modified Clarke80
		6378300.79, 293.46623,							// 38:  Modified Clarke80
		6377298.556, 300.8017,							// 39:  Modified Everest
		6377301.243, 300.80174,							// 40:  Modified Everest
		6378160, 298.247,								// 41:  Indonesian
		6378145, 298.25,								// 42:  NWL_9D
		6378135, 298.26,								// 43:	NWL_10D
		6378136.2, 298.25722,							// 44:	OSU86F
		6378136.3, 298.25722,							// 45:	OSU91A
		6376523, 308.64,								// 46:	Plessis
		6378297, 294.73,								// 47:	Struve
		6377295.664, 300.8017							// 48:	Modified Everest
	};

	/**
	 * Built from INDEX_IGNORE, so its ignored flag is set and it equals every ellipsoid, even
	 * though its axis values are the WGS84 pair.
	 */
	public final static Ellipsoid none = new Ellipsoid("none", INDEX_IGNORE);
	public final static Ellipsoid GRS80 = new Ellipsoid("GRS80", INDEX_GRS80);
	public final static Ellipsoid WGS84 = new Ellipsoid("WGS84", INDEX_WGS84);
	public final static Ellipsoid clarke66 = new Ellipsoid("Clarke 1866", INDEX_CLARKE66);
	public final static Ellipsoid modClarke66 = new Ellipsoid("Modified Clarke 1866", INDEX_MOD_CLARKE66);
	public final static Ellipsoid sphere = new Ellipsoid("Sphere", INDEX_SPHERE);

	public Ellipsoid(String name, double major, double invFlat, LinearUnit axisUnit)
	{
		super(name);
		initialize(major, invFlat, axisUnit, false);
	}

	public Ellipsoid(double semiMajorAxis, double inverseFlattening, LinearUnit axisUnit)
	{
		initialize(semiMajorAxis, inverseFlattening, axisUnit, false);
	}

	public Ellipsoid(double semiMajorAxis, double inverseFlattening)
	{
		initialize(semiMajorAxis, inverseFlattening, LinearUnit.meter, false);
	}

	public Ellipsoid(String name, int index)
	{
		super(name);
		initFromIndex(index);
	}

	public Ellipsoid(int index)
	{
		initFromIndex(index);
	}

	private void initialize(double major, double invFlat, LinearUnit axisUnit, boolean ignored)
	{
		semiMajorAxis = major;
		inverseFlattening = invFlat;

		// An inverse flattening of 0 marks a sphere: flattening becomes 0 instead of dividing by
		// zero, so the semi-minor axis equals the semi-major axis and eccentricity is 0, as for
		// INDEX_SPHERE. For WGS84, f = 1/298.257223563 ≈ 0.0033528, which gives b ≈ 6356752.3.
		flattening = (inverseFlattening == 0) ? 0 : 1/inverseFlattening;
		semiMinorAxis = semiMajorAxis * (1-flattening);

		// Uses e² = f(2 − f), which equals (a² − b²)/a² when b = a(1 − f); for WGS84 this comes to
		// about 0.0066944.
		eccentricitySquared = flattening * (2 - flattening);
		eccentricity = Math.sqrt(eccentricitySquared);

		this.axisUnit = axisUnit;
		this.ignored = ignored;
	}

	private void initFromIndex(int index)
	{
		// An out-of-range index is not rejected but falls back to WGS84, so new Ellipsoid(49)
		// yields the WGS84 values.
		if (!isValidIndex(index))
			index = INDEX_WGS84;
		initialize(parameters[index*2], parameters[index*2+1], LinearUnit.meter, index == INDEX_IGNORE);
	}

	public static boolean isValidIndex(int index)
	{
		// With 98 entries, index 48 passes because 96 < 98, while 49 fails because 98 is not below
		// 98.
		return (index >= 0) && (index*2 < parameters.length);
	}

	public int getIndex()
	{
		if (ignored)
			return INDEX_IGNORE;
		else
		{
			// Returns the first table pair that matches both values exactly, so duplicates resolve
			// to the lower index: a WGS84 pair gives 28, not 29, and the International pair gives
			// 4, not 5. The axis unit is not checked, and if no pair matches the result is
			// INDEX_IGNORE.
			for (int index = 0; index < parameters.length; index += 2)
			{
				if (semiMajorAxis == parameters[index] && inverseFlattening == parameters[index+1])
				{
					return index/2;
				}
			}
		}

		return INDEX_IGNORE;
	}

	public Ellipsoid(ParamList setup) throws Exception
	{
		super(setup.getString("name", ""));

		// An index key takes precedence, and the other keys are then not read; ignored is set only
		// when that index is INDEX_IGNORE.
		if (setup.containsKey("index"))
			initFromIndex(setup.getInt("index"));
		else
		{
			LinearUnit axisUnit;
			if (setup.containsKey("axisunit"))
				axisUnit = new LinearUnit(setup.getParamList("axisunit"));
			else
				axisUnit = LinearUnit.meter;

			initialize(setup.getDouble("semimajoraxis"),
				setup.getDouble("inverseflattening"),
				axisUnit,
				setup.getBoolean("ignore", false));
		}
	}

	public ParamList getParamList()
	{
		// Writes the explicit axis values and unit rather than an index, so rebuilding from this
		// list takes the semimajoraxis branch of the ParamList constructor.
		ParamList pl = new ParamList();
		pl.put("name", super.name);
		pl.put("semimajoraxis", semiMajorAxis);
		pl.put("inverseflattening", inverseFlattening);
		pl.put("axisunit", axisUnit.getParamList());
		if (ignored)
			pl.put("ignore");
		return pl;
	}

	public double a()
	{
		return semiMajorAxis;
	}

	public double b()
	{
		return semiMinorAxis;
	}

	public double e()
	{
		return eccentricity;
	}

	public double e2()
	{
		return eccentricitySquared;
	}

	public double f()
	{
		return flattening;
	}

	public double getSemiMajorAxis()
	{
		return semiMajorAxis;
	}

	public double getSemiMinorAxis()
	{
		return semiMinorAxis;
	}

	public double getFlattening()
	{
		return flattening;
	}

	public double getInverseFlattening()
	{
		return inverseFlattening;
	}

	public double getEccentricity()
	{
		return eccentricity;
	}

	public double getEccentricitySquared()
	{
		return eccentricitySquared;
	}

	public LinearUnit getAxisUnit()
	{
		return axisUnit;
	}

	public boolean isIgnored()
	{
		return ignored;
	}

	public boolean equals(Ellipsoid e)
	{
		// If either side is ignored the two are equal, so this relation is not transitive: none
		// equals both GRS80 and WGS84, which differ from each other. It compares flattening rather
		// than inverse flattening and needs the same axis unit. Because it is an overload taking
		// Ellipsoid, a call through an Object reference does not reach it.
		if (ignored || e.ignored)
			return true;
		else
			return (semiMajorAxis == e.semiMajorAxis &&
				flattening == e.flattening &&
				axisUnit.equals(e.axisUnit));
	}

	public String getWellKnownText()
	{
		// The axis is converted to meters from axisUnit for the text, while inverse flattening is
		// written as stored, which is 0 for a sphere.
		return "SPHEROID[\"" + super.name + "\"," +
			LinearUnit.meter.convert(semiMajorAxis, axisUnit) + "," +
			inverseFlattening + "]";
	}
}
