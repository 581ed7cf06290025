package com.zalberio.coordsys;

import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Hashtable;

/**
 * 	Creates coordinate systems from authority codes such as "EPSG:4326".
 * 	The geographic WGS 84, NAD 83 and NAD 27 systems and the WGS 84 UTM zones are known
 * 	here; other EPSG codes are looked up in the projection file table of CoordSysXMLCreator.
 */
public class CoordSysFactory
{
	/**
	 * Must match the code space case-insensitively. setCode stores this exact spelling, and
	 * OracleSRID compares with "EPSG" ignoring case.
	 */
	public static final String EPSG = "EPSG";

	/** The codes known here by the projection file form of their systems; filled on first use. */
	private static Hashtable codes;

	private CoordSysFactory()
	{
	}

	/**
	 * 	Creates a coordinate system from a name of the form "codespace:code".
	 *
	 *	@return the coordinate system, or null if the name is not supported
	 */
	public static CoordSys createCoordSys(String srsName)
	{
		if (srsName == null)
			return null;
		// The code is whatever follows the last colon, and both parts are trimmed. For example, "
		// EPSG : 32631" gives code "32631" in code space "EPSG".
		int colon = srsName.lastIndexOf(':');
		if (colon < 0)
			return null;
		return createCoordSys(srsName.substring(colon + 1).trim(), srsName.substring(0, colon).trim());
	}

	/**
	 * 	Creates a coordinate system from a code and its code space.
	 *
	 *	@return the coordinate system, or null if the code is not supported
	 */
	public static CoordSys createCoordSys(String code, String codeSpace)
	{
		if (code == null || codeSpace == null || !EPSG.equalsIgnoreCase(codeSpace))
			return null;
		String prj = getPRJ(code);
		if (prj == null)
			return null;
		try
		{
			CoordSys cs = CoordSys.createFromPRJ(prj);
			cs.setCode(EPSG, code);
			return cs;
		}
		catch (Exception e)
		{
			// Any failure to build the system from its projection file form is reported as null,
			// never as an exception.
			return null;
		}
	}

	/**
	 * 	The EPSG code of a system given in the projection file form, or null if it has none
	 * 	known here or in the projection file table.
	 */
	static synchronized String getCode(String prj)
	{
		// Filled lazily under the class lock with 123 entries: the three geographic systems and
		// 120 UTM zones. Keys are toMapBasicString2 output, so callers must pass that same form.
		if (codes == null)
		{
			codes = new Hashtable();
			String[] known = {"4326", "4269", "4267"};
			for (int i = 0; i < known.length; i++)
				codes.put(createCoordSys(known[i], EPSG).toMapBasicString2(), known[i]);
			for (int zone = 1; zone <= 60; zone++)
			{
				codes.put(createCoordSys(String.valueOf(32600 + zone), EPSG).toMapBasicString2(), String.valueOf(32600 + zone));
				codes.put(createCoordSys(String.valueOf(32700 + zone), EPSG).toMapBasicString2(), String.valueOf(32700 + zone));
			}
		}
		String code = (String) codes.get(prj);
		// The built-in table is consulted before CoordSysXMLCreator.
		return code != null ? code : CoordSysXMLCreator.getEpsg(prj);
	}

	/**
	 * 	The projection file form of an EPSG code, or null if it is unknown.
	 */
	private static String getPRJ(String code)
	{
		int epsg;
		try
		{
			epsg = Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric codes are unsupported rather than an error.
			return null;
		}
		switch (epsg)
		{
			case 4326:
				return "1, 104";
			case 4269:
				return "1, 74";
			case 4267:
				return "1, 62";
		}
		// WGS 84 / UTM zones: 32601..32660 north, 32701..32760 south
		int zone = epsg % 100;
		// The central meridian is zone * 6 - 183, so zone 1 gives -177 and zone 31 gives 3. For
		// example, 32731 gives "8, 104, 7, 3, 0, 0.9996, 500000, 10000000", with a false northing
		// of 10000000 for the south.
		if ((epsg / 100 == 326 || epsg / 100 == 327) && zone >= 1 && zone <= 60)
			return "8, 104, 7, " + (zone * 6 - 183) + ", 0, 0.9996, 500000, " + (epsg / 100 == 327 ? "10000000" : "0");
		return CoordSysXMLCreator.getMapBasic(code);
	}
}
