package com.zalberio.coordsys.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.unit.AngularUnit;

/**
 * 	Maps coordinate systems to Oracle Spatial SRIDs. Oracle numbers the geodetic
 * 	longitude/latitude systems 8307 (WGS 84), 8265 (NAD 83) and 8260 (NAD 27), and also accepts
 * 	their EPSG numbers 4326, 4269 and 4267. Projected systems get their EPSG code where one is
 * 	known. Non-earth and unknown systems have SRID 0 (no SRID).
 */
public class OracleSRID
{
	public static final int WGS84 = 8307;
	public static final int NAD83 = 8265;
	public static final int NAD27 = 8260;

	/**
	 * Each pair is the Oracle number first, then the EPSG number. areSRIDsEquivalent accepts
	 * either order.
	 */
	private static final int[][] EQUIVALENT = {
		{WGS84, 4326},
		{NAD83, 4269},
		{NAD27, 4267},
	};

	private OracleSRID()
	{
	}

	/**
	 * 	True if the coordinate system is a longitude/latitude system, which Oracle treats as
	 * 	geodetic.
	 */
	public static boolean isGeodetic(CoordSys cs)
	{
		return cs != null && cs.isLongLat();
	}

	/**
	 * 	The Oracle SRID of a coordinate system, or 0 if it has none.
	 */
	public static int getSRIDFromCS(CoordSys cs)
	{
		if (cs == null || cs.isNonEarth())
			return 0;
		// Only untransformed long/lat systems in degrees on Greenwich get Oracle's own numbers. A
		// long/lat system in other units falls through to its EPSG code, or to 0.
		if (cs.isLongLat() && cs.getAffineTransform().isIdentity())
		{
			GeographicCoordinateSystem gcs = cs.getGeographicCoordinateSystem();
			if (gcs.getAngularUnit().equals(AngularUnit.degree) && gcs.getPrimeMeridian().equals(PrimeMeridian.greenwich))
			{
				HorizontalDatum datum = gcs.getHorizontalDatum();
				// The first datum test that matches decides, so keep this order.
				if (datum.isNAD83())
					return NAD83;
				if (datum.isNAD27())
					return NAD27;
				if (datum.equals(HorizontalDatum.WGS84))
					return WGS84;
			}
		}
		String code = cs.getCode();
		if (code != null && "EPSG".equalsIgnoreCase(cs.getCodeSpace()))
		{
			try
			{
				// A numeric EPSG code is returned unchanged; for example, a UTM zone gives 32631.
				return Integer.parseInt(code);
			}
			catch (NumberFormatException e)
			{
				// no numeric code
			}
		}
		return 0;
	}

	/**
	 * 	True if both SRIDs name the same coordinate system.
	 */
	public static boolean areSRIDsEquivalent(int srid1, int srid2)
	{
		// Identical SRIDs are always equivalent, including 0 with 0.
		if (srid1 == srid2)
			return true;
		for (int i = 0; i < EQUIVALENT.length; i++)
		{
			int[] pair = EQUIVALENT[i];
			if ((pair[0] == srid1 && pair[1] == srid2) || (pair[0] == srid2 && pair[1] == srid1))
				return true;
		}
		return false;
	}
}
