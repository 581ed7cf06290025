package com.zalberio.coordsys;

import com.zalberio.coordsys.proj.AlbersEqualAreaConic;
import com.zalberio.coordsys.proj.AzimuthalEquidistant;
import com.zalberio.coordsys.proj.CylindricalEqualArea;
import com.zalberio.coordsys.proj.EckertIV;
import com.zalberio.coordsys.proj.EckertVI;
import com.zalberio.coordsys.proj.EquidistantConic;
import com.zalberio.coordsys.proj.Gall;
import com.zalberio.coordsys.proj.HotineObliqueMercator;
import com.zalberio.coordsys.proj.LambertAzimuthalEqualArea;
import com.zalberio.coordsys.proj.LambertConformalConic;
import com.zalberio.coordsys.proj.Mercator;
import com.zalberio.coordsys.proj.Miller;
import com.zalberio.coordsys.proj.Mollweide;
import com.zalberio.coordsys.proj.NewZealandMapGrid;
import com.zalberio.coordsys.proj.Robinson;
import com.zalberio.coordsys.proj.Sinusoidal;
import com.zalberio.coordsys.proj.Stereographic;
import com.zalberio.coordsys.proj.SwissObliqueMercator;
import com.zalberio.coordsys.proj.TransverseMercator;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 	A coordinate system as the program uses it: a spatial reference system (non-earth,
 * 	geographic or projected) whose coordinates are passed through an affine transform.
 * 	The coordinates of this system are the affine transform of the reference system's
 * 	coordinates. The quadrant and precision are carried along for the files
 * 	that store them.
 * 	<p>
 * 	A CoordSys is written and read as a MapBasic CoordSys clause
 * 	(<code>CoordSys Earth Projection 8, 104, "m", -177, 0, 0.9996, 500000, 0</code>) or in the
 * 	projection file form that leaves out the keywords and gives the units as numbers
 * 	(<code>8, 104, 7, -177, 0, 0.9996, 500000, 0</code>).
 */
public class CoordSys implements Serializable, ParamListPersistence
{
	public static final CoordSys longLatWGS84 = new CoordSys(GeographicCoordinateSystem.WGS84);
	public static final CoordSys longLatDatumless = new CoordSys(GeographicCoordinateSystem.datumless);

	private SpatialReferenceSystem referenceSystem;
	private AffineTransform affineTransform;
	/**
	 * Units of the coordinates after the affine transform, when the affine clause names them;
	 * null means the reference system's units.
	 */
	private Unit affineUnit;
	private int quadrant;
	private double precision;
	/** Precision of a system that names none: a millionth of a unit, fine enough for degrees. */
	public static final double DEFAULT_PRECISION = 1.0E-6;
	private String code;
	private String codeSpace;

	//--------------------------------------------------------------------------
	//	Constructors
	//--------------------------------------------------------------------------

	public CoordSys(SpatialReferenceSystem referenceSystem)
	{
		this(referenceSystem, AffineTransform.identity);
	}

	public CoordSys(SpatialReferenceSystem referenceSystem, AffineTransform affineTransform)
	{
		this(referenceSystem, affineTransform, 1);
	}

	public CoordSys(SpatialReferenceSystem referenceSystem, AffineTransform affineTransform, int quadrant)
	{
		this(referenceSystem, affineTransform, quadrant, DEFAULT_PRECISION);
	}

	public CoordSys(SpatialReferenceSystem referenceSystem, AffineTransform affineTransform,
		int quadrant, double precision)
	{
		this.referenceSystem = referenceSystem;
		// A null transform becomes the shared identity, so later code never checks for null.
		this.affineTransform = affineTransform == null ? AffineTransform.identity : affineTransform;
		this.quadrant = quadrant;
		this.precision = precision;
	}

	/**
	 * 	The reference system (and affine units) of the given system with another affine transform.
	 */
	public CoordSys(CoordSys coordSys, AffineTransform affineTransform)
	{
		this(coordSys, affineTransform, coordSys.quadrant, coordSys.precision);
	}

	public CoordSys(CoordSys coordSys, AffineTransform affineTransform, int quadrant)
	{
		this(coordSys, affineTransform, quadrant, coordSys.precision);
	}

	public CoordSys(CoordSys coordSys, AffineTransform affineTransform, int quadrant, double precision)
	{
		this(coordSys.referenceSystem, affineTransform, quadrant, precision);
		// The primary constructor leaves affineUnit null, so the given system's affine units are
		// copied here.
		affineUnit = coordSys.affineUnit;
	}

	/**
	 * 	A device system: the coordinates of the given system inside <code>bounds</code> are
	 * 	mapped onto <code>deviceBounds</code> at one scale on both axes, centred, with the
	 * 	y axis turned downward as on a screen or image.
	 */
	public CoordSys(CoordSys coordSys, DoubleRect bounds, DoubleRect deviceBounds)
	{
		// The fit is composed after this system's own affine transform, so bounds are in this
		// system's coordinates and device coordinates are fit(affine(reference)).
		this(coordSys, new AffineTransform(coordSys.affineTransform,
			fit(bounds, deviceBounds)), coordSys.quadrant, coordSys.precision);
	}

	/**
	 * 	Rebuilds a system from the ParamList written by getParamList.
	 */
	public CoordSys(ParamList init) throws Exception
	{
		init(init);
	}

	public void init(ParamList init) throws Exception
	{
		ParamList srs = init.getParamList("referencesystem");
		// The named class needs a public constructor taking one ParamList; getParamList writes
		// that class name and that ParamList.
		referenceSystem = (SpatialReferenceSystem) Class.forName(srs.getString("class"))
			.getConstructor(new Class[] {ParamList.class})
			.newInstance(new Object[] {srs.getParamList("init")});
		ParamList affine = init.getParamList("affine");
		affineTransform = new AffineTransform(affine.getDouble("a"), affine.getDouble("b"),
			affine.getDouble("c"), affine.getDouble("d"), affine.getDouble("e"), affine.getDouble("f"));
		// When the key is absent, affineUnit keeps its current value, which is null on a system
		// built by CoordSys(ParamList).
		if (init.containsKey("affineunit"))
			affineUnit = new LinearUnit(init.getParamList("affineunit"));
		quadrant = init.getInt("quadrant", 1);
		precision = init.getDouble("precision", DEFAULT_PRECISION);
		code = init.getString("code", null);
		codeSpace = init.getString("codespace", null);
	}

	private static AffineTransform fit(DoubleRect bounds, DoubleRect device)
	{
		double width = bounds.xmax - bounds.xmin, height = bounds.ymax - bounds.ymin;
		double deviceWidth = device.xmax - device.xmin, deviceHeight = device.ymax - device.ymin;
		double scale;
		// With zero width or height, only the other axis sets the scale. A single point keeps
		// scale 1 and lands at the device centre.
		if (width == 0 && height == 0)
			scale = 1;
		else if (width == 0)
			scale = deviceHeight / height;
		else if (height == 0)
			scale = deviceWidth / width;
		else
			scale = Math.min(deviceWidth / width, deviceHeight / height);
		double cx = (bounds.xmin + bounds.xmax) / 2, cy = (bounds.ymin + bounds.ymax) / 2;
		double dx = (device.xmin + device.xmax) / 2, dy = (device.ymin + device.ymax) / 2;
		// Centres are matched and y is negated. For bounds 0..100 by 0..50 onto a 200 by 200
		// device starting at 0, scale = min(2, 4) = 2, x' = 2x and y' = -2y + 150, so y = 0 goes
		// to 150 and y = 50 goes to 50.
		return new AffineTransform(scale, 0, dx - scale * cx, 0, -scale, dy + scale * cy);
	}

	public ParamList getParamList()
	{
		ParamList init = new ParamList();
		ParamList srs = new ParamList();
		srs.put("class", referenceSystem.getClass().getName());
		srs.put("init", referenceSystem.getParamList());
		init.put("referencesystem", srs);
		double[] c = new double[6];
		affineTransform.getCoefficients(c);
		ParamList affine = new ParamList();
		affine.put("a", c[0]);
		affine.put("b", c[1]);
		affine.put("c", c[2]);
		affine.put("d", c[3]);
		affine.put("e", c[4]);
		affine.put("f", c[5]);
		init.put("affine", affine);
		if (affineUnit != null)
			init.put("affineunit", affineUnit.getParamList());
		init.put("quadrant", quadrant);
		init.put("precision", precision);
		if (code != null)
			init.put("code", code);
		if (codeSpace != null)
			init.put("codespace", codeSpace);
		return init;
	}

	//--------------------------------------------------------------------------
	//	Accessors
	//--------------------------------------------------------------------------

	public SpatialReferenceSystem getReferenceSystem()
	{
		return referenceSystem;
	}

	public AffineTransform getAffineTransform()
	{
		return affineTransform;
	}

	public int getQuadrant()
	{
		return quadrant;
	}

	public double getPrecision()
	{
		return precision;
	}

	public boolean isNonEarth()
	{
		return !(referenceSystem instanceof GeodeticSpatialReferenceSystem);
	}

	public boolean isLongLat()
	{
		return referenceSystem instanceof GeographicCoordinateSystem;
	}

	public boolean isProjected()
	{
		return referenceSystem instanceof ProjectedCoordinateSystem;
	}

	/**
	 * 	The geographic system under an earth system, or null for a non-earth system.
	 */
	public GeographicCoordinateSystem getGeographicCoordinateSystem()
	{
		if (referenceSystem instanceof GeodeticSpatialReferenceSystem)
			return ((GeodeticSpatialReferenceSystem) referenceSystem).getGeographicCoordinateSystem();
		return null;
	}

	/**
	 * 	The projection of a projected system, else null.
	 */
	public Projection getProjection()
	{
		if (referenceSystem instanceof ProjectedCoordinateSystem)
			return ((ProjectedCoordinateSystem) referenceSystem).getProjection();
		return null;
	}

	public HorizontalDatum getHorizontalDatum()
	{
		GeographicCoordinateSystem gcs = getGeographicCoordinateSystem();
		return gcs == null ? null : gcs.getHorizontalDatum();
	}

	public PrimeMeridian getPrimeMeridian()
	{
		GeographicCoordinateSystem gcs = getGeographicCoordinateSystem();
		return gcs == null ? null : gcs.getPrimeMeridian();
	}

	/**
	 * 	The angular unit of the geographic system, or null for a non-earth system.
	 */
	public AngularUnit getAngularUnit()
	{
		GeographicCoordinateSystem gcs = getGeographicCoordinateSystem();
		return gcs == null ? null : gcs.getAngularUnit();
	}

	/**
	 * 	The linear unit of the coordinates, or null for a long/lat system.
	 */
	public LinearUnit getLinearUnit()
	{
		Unit unit = getUnit();
		return unit instanceof LinearUnit ? (LinearUnit) unit : null;
	}

	/**
	 * 	The units of this system's coordinates.
	 */
	public Unit getUnit()
	{
		return affineUnit != null ? affineUnit : referenceSystem.getUnit();
	}

	public String getCode()
	{
		return code;
	}

	public String getCodeSpace()
	{
		return codeSpace;
	}

	/**
	 * 	"codespace:code" for a system made from an authority code, "EPSG:code" for a system
	 * 	that CoordSysFactory knows by that code, else "mapinfo:mapbasic:" followed by the
	 * 	projection file form.
	 */
	public String getSrsName()
	{
		if (code != null && codeSpace != null)
			return codeSpace + ":" + code;
		// Without an authority code, the name is looked up by the projection file form.
		String prj = toMapBasicString2();
		String epsg = CoordSysFactory.getCode(prj);
		return epsg != null ? CoordSysFactory.EPSG + ":" + epsg : "mapinfo:mapbasic:" + prj;
	}

	void setCode(String codeSpace, String code)
	{
		this.codeSpace = codeSpace;
		this.code = code;
	}

	//--------------------------------------------------------------------------
	//	Transformations
	//--------------------------------------------------------------------------

	/**
	 * 	Converts coordinates of this system to longitude/latitude of its geographic system.
	 * 	A non-earth system only undoes its affine transform.
	 */
	public void toGeographic(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount)
	{
		// The steps run in the reverse order of fromGeographic: undo the affine transform, convert
		// from the affine units to the reference system's units, then unproject. A singular affine
		// transform throws IllegalStateException here.
		affineTransform.inverse(src, srcOffset, dest, destOffset, pointCount);
		if (affineUnit != null && referenceSystem.getUnit() != null)
			referenceSystem.getUnit().convert(dest, destOffset, pointCount, affineUnit);
		Projection projection = getProjection();
		if (projection != null)
			projection.inverse(dest, destOffset, dest, destOffset, pointCount);
	}

	/**
	 * 	Converts longitude/latitude of this system's geographic system to coordinates of
	 * 	this system.
	 */
	public void fromGeographic(double[] src, int srcOffset, double[] dest, int destOffset, int pointCount)
	{
		Projection projection = getProjection();
		if (projection != null)
			projection.forward(src, srcOffset, dest, destOffset, pointCount);
		else if (src != dest || srcOffset != destOffset)
			System.arraycopy(src, srcOffset, dest, destOffset, pointCount * 2);
		if (affineUnit != null && referenceSystem.getUnit() != null)
			affineUnit.convert(dest, destOffset, pointCount, referenceSystem.getUnit());
		// The affine transform runs last, in place on dest.
		affineTransform.forward(dest, destOffset, dest, destOffset, pointCount);
	}

	//--------------------------------------------------------------------------
	//	Distances
	//--------------------------------------------------------------------------

	/**
	 * 	Straight-line distance in the plane of this system; on a long/lat system the longitude
	 * 	difference counts along the parallel of the mean latitude and the latitude difference
	 * 	along the meridian, on the sphere of sphericalDistance, so a -180 to 180 width measures
	 * 	the whole parallel.
	 */
	public double cartesianDistance(double x1, double y1, double x2, double y2, LinearUnit unit)
	{
		double[] pts = {x1, y1, x2, y2};
		if (isLongLat())
		{
			toGeographic(pts, 0, pts, 0, 2);
			AngularUnit angularUnit = getAngularUnit();
			// Differences are taken in radians on a sphere of the semi-major axis. The longitude
			// difference is not wrapped, so -180 to 180 counts 360 degrees, which at the equator
			// measures 2π times the axis.
			double dLat = AngularUnit.radian.convert(pts[3] - pts[1], angularUnit);
			double dLon = AngularUnit.radian.convert(pts[2] - pts[0], angularUnit)
				* Math.cos(AngularUnit.radian.convert((pts[1] + pts[3]) / 2, angularUnit));
			Ellipsoid ellipsoid = getHorizontalDatum().getEllipsoid();
			return unit.convert(Math.sqrt(dLon * dLon + dLat * dLat) * ellipsoid.getSemiMajorAxis(), ellipsoid.getAxisUnit());
		}
		// On other systems the distance is taken before the affine transform, so an affine scale
		// does not change it.
		affineTransform.inverse(pts, 0, pts, 0, 2);
		double dx = pts[2] - pts[0], dy = pts[3] - pts[1];
		// undoing the affine transform gives values in the affine units, if it names any
		Unit from = affineUnit != null ? affineUnit : referenceSystem.getUnit();
		return unit.convert(Math.sqrt(dx * dx + dy * dy), from);
	}

	public double cartesianDistance(DoublePoint p1, DoublePoint p2, LinearUnit unit)
	{
		return cartesianDistance(p1.x, p1.y, p2.x, p2.y, unit);
	}

	/**
	 * 	Great-circle distance on a sphere with the ellipsoid's semi-major axis; on a
	 * 	non-earth system this is the cartesian distance.
	 */
	public double sphericalDistance(double x1, double y1, double x2, double y2, LinearUnit unit)
	{
		if (isNonEarth())
			return cartesianDistance(x1, y1, x2, y2, unit);
		double[] pts = {x1, y1, x2, y2};
		toGeographic(pts, 0, pts, 0, 2);
		AngularUnit angularUnit = getAngularUnit();
		double lon1 = AngularUnit.radian.convert(pts[0], angularUnit);
		double lat1 = AngularUnit.radian.convert(pts[1], angularUnit);
		double lon2 = AngularUnit.radian.convert(pts[2], angularUnit);
		double lat2 = AngularUnit.radian.convert(pts[3], angularUnit);
		double sinLat = Math.sin((lat2 - lat1) / 2), sinLon = Math.sin((lon2 - lon1) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// Haversine formula; rounding can push sqrt(h) just over 1, where asin would return NaN.
		double angle = 2 * Math.asin(Math.min(1, Math.sqrt(h)));
		Ellipsoid ellipsoid = getHorizontalDatum().getEllipsoid();
		return unit.convert(angle * ellipsoid.getSemiMajorAxis(), ellipsoid.getAxisUnit());
	}

	public double sphericalDistance(DoublePoint p1, DoublePoint p2, LinearUnit unit)
	{
		return sphericalDistance(p1.x, p1.y, p2.x, p2.y, unit);
	}

	/**
	 * 	Moves two points apart so that they lie the given distance from each other.
	 *
	 *	@param p1 first point, moved toward the minimum
	 *	@param p2 second point, moved toward the maximum
	 *	@param distance the distance the points must span
	 *	@param unit the unit of the distance
	 *	@param fromCenter if true, the points are spread around their midpoint; else p2 is
	 *					moved away from p1
	 *	@param horizontal if true, the distance is spanned along x; else along y
	 */
	public void adjustPointsUsingDistance(DoublePoint p1, DoublePoint p2, double distance,
		LinearUnit unit, boolean fromCenter, boolean horizontal)
	{
		double cx = (p1.x + p2.x) / 2, cy = (p1.y + p2.y) / 2;
		// coordinate span of one unit of distance, measured at the centre
		double probe = 1e-3 * (isLongLat() ? 1 : Math.max(1, Math.abs(horizontal ? cx : cy)));
		double measured = horizontal
			? cartesianDistance(cx - probe / 2, cy, cx + probe / 2, cy, unit)
			: cartesianDistance(cx, cy - probe / 2, cx, cy + probe / 2, unit);
		// First estimate by proportion. A zero measurement leaves span equal to the raw distance
		// and skips the refinement.
		double span = measured == 0 ? distance : distance * probe / measured;
		// refine so that the full span measures the distance, as cartesianDistance measures it
		for (int i = 0; i < 20 && measured != 0; i++)
		{
			// At most 20 rescalings, ending once the full span measures within a relative 1e-12 of
			// distance, or measures zero.
			double full = horizontal
				? cartesianDistance(cx - span / 2, cy, cx + span / 2, cy, unit)
				: cartesianDistance(cx, cy - span / 2, cx, cy + span / 2, unit);
			if (full == 0 || Math.abs(full - distance) <= 1e-12 * distance)
				break;
			span *= distance / full;
		}
		// on a long/lat system no width spans more than the whole parallel
		if (isLongLat() && horizontal)
			span = Math.min(span, getAngularUnit().convert(360, AngularUnit.degree));
		// Here both points move around their midpoint. Otherwise p1 stays put and only p2 moves,
		// though the span was measured at the midpoint.
		if (fromCenter)
		{
			if (horizontal)
			{
				p1.x = cx - span / 2;
				p2.x = cx + span / 2;
			}
			else
			{
				p1.y = cy - span / 2;
				p2.y = cy + span / 2;
			}
		}
		else if (horizontal)
			p2.x = p1.x + span;
		else
			p2.y = p1.y + span;
	}

	//--------------------------------------------------------------------------
	//	Comparison
	//--------------------------------------------------------------------------

	/**
	 * 	True if both systems have equal reference systems and affine transforms, without regard
	 * 	to quadrant, precision or codes.
	 */
	public boolean equivalent(CoordSys cs)
	{
		// Affine units count too: the same transform with different affine units is not
		// equivalent.
		return cs != null && referenceSystem.equals(cs.referenceSystem)
			&& affineTransform.equals(cs.affineTransform)
			&& (affineUnit == null ? cs.affineUnit == null : affineUnit.equals(cs.affineUnit));
	}

	public boolean equals(CoordSys cs)
	{
		return equivalent(cs) && quadrant == cs.quadrant;
	}

	public boolean equals(Object o)
	{
		return o instanceof CoordSys && equals((CoordSys) o);
	}

	public int hashCode()
	{
		return affineTransform.hashCode() + 31 * referenceSystem.getClass().hashCode();
	}

	public String toString()
	{
		return toMapBasicString();
	}

	//--------------------------------------------------------------------------
	//	MapBasic strings
	//--------------------------------------------------------------------------

	/**
	 * 	The MapBasic CoordSys clause of this system.
	 */
	public String toMapBasicString()
	{
		StringBuffer buf = new StringBuffer("CoordSys ");
		if (isNonEarth())
		{
			buf.append("NonEarth");
			appendAffine(buf, true);
			// The cast expects a linear unit, which is what the parser gives every non-earth
			// system.
			buf.append(" Units \"").append(((LinearUnit) referenceSystem.getUnit()).getAbbreviation()).append("\"");
		}
		else
		{
			buf.append("Earth Projection ");
			appendProjection(buf, true);
			appendAffine(buf, true);
		}
		return buf.toString();
	}

	/**
	 * 	The same as toMapBasicString.
	 */
	public String createMapBasicString()
	{
		return toMapBasicString();
	}

	/**
	 * 	The projection file form: the CoordSys clause without its keywords, with the units as
	 * 	numbers, and 1000 added to the type when an affine transform follows; readable by
	 * 	createFromPRJ.
	 */
	public String toMapBasicString2()
	{
		StringBuffer buf = new StringBuffer();
		boolean affine = !affineTransform.isIdentity();
		if (isNonEarth())
		{
			// Type 0, or 1000 with an affine transform, followed by the unit index.
			buf.append(affine ? 1000 : 0).append(", ").append(((LinearUnit) referenceSystem.getUnit()).getIndex());
		}
		else
		{
			StringBuffer proj = new StringBuffer();
			int type = appendProjection(proj, false);
			if (affine)
				buf.append(type + 1000).append(proj.substring(proj.indexOf(",")));
			else
				buf.append(proj);
		}
		appendAffine(buf, false);
		return buf.toString();
	}

	private void appendAffine(StringBuffer buf, boolean mapBasic)
	{
		if (affineTransform.isIdentity())
			return;
		double[] c = new double[6];
		affineTransform.getCoefficients(c);
		// Affine units, else the reference system's linear unit, else metres for a long/lat
		// system.
		LinearUnit unit = affineUnit instanceof LinearUnit ? (LinearUnit) affineUnit
			: referenceSystem.getUnit() instanceof LinearUnit ? (LinearUnit) referenceSystem.getUnit() : LinearUnit.meter;
		// The MapBasic form names the units unless a long/lat system has no affine units, where a
		// bare Affine keyword is written. The projection file form always writes a unit index,
		// which createFromPRJ reads after the 1000 flag.
		if (mapBasic && !(affineUnit == null && !(referenceSystem.getUnit() instanceof LinearUnit)))
			buf.append(" Affine Units \"").append(unit.getAbbreviation()).append("\"");
		else if (mapBasic)
			buf.append(" Affine");
		else
			buf.append(", ").append(unit.getIndex());
		for (int i = 0; i < 6; i++)
			buf.append(", ").append(format(c[i]));
	}

	/**
	 * 	Appends "type, datum[, unit, params...]" and returns the type.
	 */
	private int appendProjection(StringBuffer buf, boolean mapBasic)
	{
		GeographicCoordinateSystem gcs = getGeographicCoordinateSystem();
		int type = 1;
		LinearUnit unit = null;
		double[] params = null;
		Projection projection = getProjection();
		if (projection != null)
		{
			// Only an MIProProjection carries a MapInfo type number and parameter array, so no
			// other projection can be written.
			if (!(projection instanceof MIProProjection))
				throw new UnsupportedOperationException("Projection has no MapInfo type: " + projection.getName());
			MIProProjection mi = (MIProProjection) projection;
			type = mi.getType();
			unit = ((ProjectedCoordinateSystem) referenceSystem).getLinearUnit();
			// Angles come out in degrees and lengths in the projection's unit, the unit written
			// just before them.
			params = mi.getParamArray(AngularUnit.degree, unit);
		}
		buf.append(type).append(", ");
		appendDatum(buf, gcs);
		if (unit != null)
		{
			buf.append(", ");
			if (mapBasic)
				buf.append('"').append(unit.getAbbreviation()).append('"');
			else
				buf.append(unit.getIndex());
			for (int i = 0; i < params.length; i++)
				buf.append(", ").append(format(params[i]));
		}
		return type;
	}

	private static void appendDatum(StringBuffer buf, GeographicCoordinateSystem gcs)
	{
		HorizontalDatum datum = gcs.getHorizontalDatum();
		PrimeMeridian pm = gcs.getPrimeMeridian();
		int index = datum.getIndex();
		// A predefined datum is written as its index alone only when the prime meridian matches
		// that index. A custom seven-parameter datum is always written out in full.
		if (index != HorizontalDatum.INDEX_CUSTOM_7PARAM && pm.matchesDatumIndex(index))
		{
			buf.append(index);
			return;
		}
		Ellipsoid e = datum.getEllipsoid();
		// The INDEX_CUSTOM_3PARAM form is written only with no rotation, no scale adjustment and a
		// Greenwich prime meridian. Anything else takes the INDEX_CUSTOM_7PARAM form, which ends
		// with the prime meridian in degrees.
		boolean threeParams = datum.getRotateX() == 0 && datum.getRotateY() == 0
			&& datum.getRotateZ() == 0 && datum.getScaleAdjust() == 0 && pm.equals(PrimeMeridian.greenwich);
		buf.append(threeParams ? HorizontalDatum.INDEX_CUSTOM_3PARAM : HorizontalDatum.INDEX_CUSTOM_7PARAM)
			.append(", ").append(e.getIndex())
			.append(", ").append(format(datum.getShiftX()))
			.append(", ").append(format(datum.getShiftY()))
			.append(", ").append(format(datum.getShiftZ()));
		if (!threeParams)
			buf.append(", ").append(format(datum.getRotateX()))
				.append(", ").append(format(datum.getRotateY()))
				.append(", ").append(format(datum.getRotateZ()))
				.append(", ").append(format(datum.getScaleAdjust()))
				.append(", ").append(format(AngularUnit.degree.convert(pm.getLongitude(), pm.getAngularUnit())));
	}

	private static String format(double value)
	{
		// Any zero, including -0.0, is written as "0".
		if (value == 0)
			return "0";
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		// Plain notation without trailing zeros: 1.0E-6 becomes "0.000001" and 500000.0 becomes
		// "500000".
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * 	Reads a MapBasic CoordSys clause, for example
	 * 	<code>CoordSys Earth Projection 1, 104</code> or
	 * 	<code>CoordSys NonEarth Units "m" Bounds (0, 0) (100, 100)</code>.
	 * 	The CoordSys keyword may be left out.
	 */
	public static CoordSys createFromMapBasic(String mapBasic) throws Exception
	{
		return parse(mapBasic, true);
	}

	/**
	 * 	Reads the projection file form, for example
	 * 	<code>8, 104, 7, -177, 0, 0.9996, 500000, 0</code>, optionally preceded by a quoted name.
	 * 	Adding 1000 to the type means an affine transform (unit, a..f) follows the parameters,
	 * 	adding 2000 means bounds (xmin, ymin, xmax, ymax) follow. A MapBasic clause is also
	 * 	accepted.
	 */
	public static CoordSys createFromPRJ(String prj) throws Exception
	{
		if (prj == null)
			throw new IllegalArgumentException("No coordinate system string");
		String trimmed = prj.trim();
		// The text is trimmed first so that leading whitespace does not hide the keyword, which
		// matches in any case.
		if (trimmed.regionMatches(true, 0, "CoordSys", 0, 8))
			return parse(trimmed, true);
		return parse(trimmed, false);
	}

	private static CoordSys parse(String text, boolean mapBasic) throws Exception
	{
		Tokens t = new Tokens(text);
		if (!mapBasic)
		{
			// An optional quoted name before the type is skipped.
			if (t.peekString())
			{
				t.next();
				t.skipComma();
			}
			int type = (int) t.number();
			// The thousands digit is a set of flags: 1 for affine, 2 for bounds, 3 for both. For
			// 3008, extra is 3 and the type is 8.
			int extra = type / 1000;
			type %= 1000;
			if (type == 0)
			{
				// non-earth: unit, then optional affine and bounds
				SpatialReferenceSystem srs = new NonEarthCoordinateSystem(new LinearUnit((int) t.number()));
				return finishPRJ(t, srs, extra);
			}
			Object[] datum = readDatum(t);
			LinearUnit unit = null;
			// A long/lat system, type 1, has no unit field.
			if (type != 1)
				unit = new LinearUnit((int) t.number());
			// Fewer parameters than paramCount allows are accepted; createReferenceSystem fills
			// the rest with zeros.
			double[] params = readNumbers(t, paramCount(type));
			return finishPRJ(t, createReferenceSystem(type, unit, (HorizontalDatum) datum[0], (PrimeMeridian) datum[1], params), extra);
		}

		if (t.peekWord("CoordSys"))
			t.next();
		SpatialReferenceSystem srs = null;
		AffineTransform affine = null;
		LinearUnit affineUnit = null;
		if (t.peekWord("NonEarth"))
		{
			t.next();
			LinearUnit unit = LinearUnit.meter;
			while (t.hasNext())
			{
				if (t.peekWord("Affine"))
				{
					t.next();
					Object[] a = readAffine(t);
					affineUnit = (LinearUnit) a[0];
					affine = (AffineTransform) a[1];
				}
				else if (t.peekWord("Units"))
				{
					t.next();
					unit = new LinearUnit(t.string());
				}
				else if (t.peekWord("Bounds"))
				{
					t.next();
					readBounds(t);
				}
				else
					throw new IllegalArgumentException("Unexpected " + t.peekText() + " in " + text);
			}
			// The clauses may come in any order and may repeat; the last Units and Affine clauses
			// win.
			srs = new NonEarthCoordinateSystem(unit);
		}
		else if (t.peekWord("Earth"))
		{
			t.next();
			// Earth without a Projection clause gives datumless longitude/latitude.
			srs = GeographicCoordinateSystem.datumless;
			while (t.hasNext())
			{
				if (t.peekWord("Projection"))
				{
					t.next();
					int type = (int) t.number();
					t.skipComma();
					Object[] datum = readDatum(t);
					LinearUnit unit = null;
					if (type != 1)
					{
						// In the MapBasic form the unit is a quoted abbreviation; the projection
						// file form gives an index.
						t.skipComma();
						unit = new LinearUnit(t.string());
					}
					double[] params = readNumbers(t, paramCount(type));
					srs = createReferenceSystem(type, unit, (HorizontalDatum) datum[0], (PrimeMeridian) datum[1], params);
				}
				else if (t.peekWord("Affine"))
				{
					t.next();
					Object[] a = readAffine(t);
					affineUnit = (LinearUnit) a[0];
					affine = (AffineTransform) a[1];
				}
				else if (t.peekWord("Bounds"))
				{
					t.next();
					readBounds(t);
				}
				else
					throw new IllegalArgumentException("Unexpected " + t.peekText() + " in " + text);
			}
		}
		else
			throw new IllegalArgumentException("Unsupported coordinate system: " + text);

		CoordSys cs = new CoordSys(srs, affine);
		// Affine units are kept only when they differ from the reference system's linear unit, so
		// units equal to it, and any units on a long/lat system, are dropped.
		if (affine != null && affineUnit != null && srs.getUnit() instanceof LinearUnit && !affineUnit.equals(srs.getUnit()))
			cs.affineUnit = affineUnit;
		return cs;
	}

	private static CoordSys finishPRJ(Tokens t, SpatialReferenceSystem srs, int extra) throws Exception
	{
		AffineTransform affine = null;
		LinearUnit affineUnit = null;
		// The affine unit index comes before the six coefficients. Fewer than six coefficients
		// fail in the AffineTransform constructor.
		if ((extra & 1) != 0)
		{
			t.skipComma();
			affineUnit = new LinearUnit((int) t.number());
			affine = new AffineTransform(readNumbers(t, 6));
		}
		if ((extra & 2) != 0)
			readNumbers(t, 4);
		CoordSys cs = new CoordSys(srs, affine);
		if (affineUnit != null && srs.getUnit() instanceof LinearUnit && !affineUnit.equals(srs.getUnit()))
			cs.affineUnit = affineUnit;
		return cs;
	}

	/**
	 * 	Reads "index" or "999, ellipsoid, dx, dy, dz" or
	 * 	"9999, ellipsoid, dx, dy, dz, rx, ry, rz, scale, primemeridian".
	 */
	private static Object[] readDatum(Tokens t) throws Exception
	{
		int index = (int) t.number();
		HorizontalDatum datum;
		PrimeMeridian pm;
		if (index == HorizontalDatum.INDEX_CUSTOM_3PARAM || index == HorizontalDatum.INDEX_CUSTOM_7PARAM)
		{
			t.skipComma();
			Ellipsoid ellipsoid = new Ellipsoid((int) t.number());
			// Either three shifts, or three shifts, three rotations, the scale adjustment and the
			// prime meridian longitude in degrees as p[7].
			double[] p = readNumbers(t, index == HorizontalDatum.INDEX_CUSTOM_3PARAM ? 3 : 8);
			datum = new HorizontalDatum(ellipsoid, p);
			pm = index == HorizontalDatum.INDEX_CUSTOM_3PARAM ? PrimeMeridian.greenwich
				: p[7] == 0 ? PrimeMeridian.greenwich : new PrimeMeridian(p[7], AngularUnit.degree);
		}
		else
		{
			datum = new HorizontalDatum(index);
			pm = new PrimeMeridian(index);
		}
		return new Object[] {datum, pm};
	}

	private static Object[] readAffine(Tokens t) throws Exception
	{
		// Affine without Units means metres.
		LinearUnit unit = LinearUnit.meter;
		if (t.peekWord("Units"))
		{
			t.next();
			unit = new LinearUnit(t.string());
		}
		return new Object[] {unit, new AffineTransform(readNumbers(t, 6))};
	}

	private static void readBounds(Tokens t) throws Exception
	{
		// bounds only limit the coordinate range a file can store; they are read and dropped
		for (int i = 0; i < 2; i++)
		{
			// Each corner must be parenthesised, as in (0, 0) (100, 100), or this throws.
			t.expect("(");
			t.number();
			t.skipComma();
			t.number();
			t.expect(")");
		}
	}

	/**
	 * 	Reads up to max comma-led numbers, stopping at a keyword or the end.
	 */
	private static double[] readNumbers(Tokens t, int max) throws Exception
	{
		List values = new ArrayList();
		// Every number must be led by a comma. The loop stops at a keyword, a parenthesis or the
		// end without consuming it, so a short list gives a shorter array.
		while (values.size() < max && t.peekCommaNumber())
		{
			t.skipComma();
			values.add(new Double(t.number()));
		}
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Double) values.get(i)).doubleValue();
		return result;
	}

	/**
	 * The most parameters each type reads, in MI order; unlisted types such as 3, 6, 7, 9 and 19
	 * read six.
	 */
	private static int paramCount(int type)
	{
		switch (type)
		{
			case 1:
				return 0;
			case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
				return 1;
			case 2:
				return 2;
			case 4: case 5:
				return 3;
			case 18: case 25:
				return 4;
			case 8: case 20: case 21: case 22: case 23: case 24:
				return 5;
			default:
				return 6;
		}
	}

	//--------------------------------------------------------------------------
	//	Reference system factory
	//--------------------------------------------------------------------------

	/**
	 * 	Creates the reference system for an MI projection type.
	 *
	 *	@param type 0 non-earth, 1 longitude/latitude, else the MI projection number
	 *	@param linearUnit the units of a non-earth or projected system
	 *	@param datum the horizontal datum of an earth system
	 *	@param primeMeridian the prime meridian of an earth system
	 *	@param params the projection parameters in MI order, angles in degrees
	 */
	public static SpatialReferenceSystem createReferenceSystem(int type, LinearUnit linearUnit,
		HorizontalDatum datum, PrimeMeridian primeMeridian, double[] params)
	{
		if (type == 0)
			return new NonEarthCoordinateSystem(linearUnit == null ? LinearUnit.meter : linearUnit);
		// A missing prime meridian means Greenwich.
		if (primeMeridian == null)
			primeMeridian = PrimeMeridian.greenwich;
		GeographicCoordinateSystem gcs = new GeographicCoordinateSystem(datum, AngularUnit.degree, primeMeridian);
		if (type == 1)
			return gcs;
		if (linearUnit == null)
			linearUnit = LinearUnit.meter;
		AngularUnit deg = AngularUnit.degree;
		Ellipsoid el = datum.getEllipsoid();
		double[] p = new double[6];
		// At most six parameters are copied into a zero-filled array, so missing ones are zero and
		// extra ones are ignored.
		System.arraycopy(params, 0, p, 0, Math.min(6, params.length));
		Projection projection;
		switch (type)
		{
			case 2:
				projection = new CylindricalEqualArea(deg, linearUnit, el, p[0], p[1]);
				break;
			case 3:
			case 19:
				// The type is passed along so that one class serves both 3 and 19.
				projection = new LambertConformalConic(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4], p[5], type);
				break;
			case 4:
				projection = new LambertAzimuthalEqualArea(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2]);
				break;
			case 5:
				projection = new AzimuthalEquidistant(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2]);
				break;
			case 6:
				projection = new EquidistantConic(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4], p[5]);
				break;
			case 7:
				projection = new HotineObliqueMercator(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4], p[5]);
				break;
			case 8:
			case 21:
			case 22:
			case 23:
			case 24:
				// The type is passed along so that one class serves 8 and 21 to 24.
				projection = new TransverseMercator(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4], type);
				break;
			case 9:
				projection = new AlbersEqualAreaConic(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4], p[5]);
				break;
			case 10:
				projection = new Mercator(deg, linearUnit, el, p[0]);
				break;
			case 11:
				projection = new Miller(deg, linearUnit, el, p[0]);
				break;
			case 12:
				projection = new Robinson(deg, linearUnit, el, p[0]);
				break;
			case 13:
				projection = new Mollweide(deg, linearUnit, el, p[0]);
				break;
			case 14:
				projection = new EckertIV(deg, linearUnit, el, p[0]);
				break;
			case 15:
				projection = new EckertVI(deg, linearUnit, el, p[0]);
				break;
			case 16:
				projection = new Sinusoidal(deg, linearUnit, el, p[0]);
				break;
			case 17:
				projection = new Gall(deg, linearUnit, el, p[0]);
				break;
			case 18:
				projection = new NewZealandMapGrid(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3]);
				break;
			case 20:
				projection = new Stereographic(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3], p[4]);
				break;
			case 25:
				projection = new SwissObliqueMercator(deg, linearUnit, el, new DoublePoint(p[0], p[1]), p[2], p[3]);
				break;
			default:
				throw new IllegalArgumentException("Unsupported projection type " + type);
		}
		return new ProjectedCoordinateSystem(gcs, linearUnit, projection);
	}

	//--------------------------------------------------------------------------
	//	Tokenizer
	//--------------------------------------------------------------------------

	/**
	 * 	Splits a clause into quoted strings, numbers, words and the characters , ( ).
	 */
	private static class Tokens
	{
		private List tokens = new ArrayList();
		private int pos;

		Tokens(String text)
		{
			int i = 0, n = text.length();
			while (i < n)
			{
				char ch = text.charAt(i);
				// A NUL character is skipped like whitespace.
				if (Character.isWhitespace(ch) || ch == 0)
					i++;
				else if (ch == '"')
				{
					// A quoted token keeps its opening quote, which peekString tests and string
					// strips. An unterminated quote runs to the end of the text.
					int end = text.indexOf('"', i + 1);
					if (end < 0)
						end = n;
					tokens.add(text.substring(i, end));
					i = end + 1;
				}
				else if (ch == ',' || ch == '(' || ch == ')')
				{
					tokens.add(String.valueOf(ch));
					i++;
				}
				else
				{
					int start = i;
					// A word runs up to whitespace, a comma, a parenthesis, a quote or NUL, so
					// "-177" and "0.9996" are each one token.
					while (i < n && !Character.isWhitespace(text.charAt(i)) && ",()\"".indexOf(text.charAt(i)) < 0 && text.charAt(i) != 0)
						i++;
					tokens.add(text.substring(start, i));
				}
			}
		}

		boolean hasNext()
		{
			return pos < tokens.size();
		}

		String next()
		{
			if (!hasNext())
				throw new IllegalArgumentException("Coordinate system string ends too early");
			return (String) tokens.get(pos++);
		}

		String peekText()
		{
			return hasNext() ? (String) tokens.get(pos) : "end";
		}

		boolean peekWord(String word)
		{
			return hasNext() && ((String) tokens.get(pos)).equalsIgnoreCase(word);
		}

		boolean peekString()
		{
			return hasNext() && ((String) tokens.get(pos)).startsWith("\"");
		}

		boolean peekCommaNumber()
		{
			// Looks at the comma and the token after it without consuming either.
			if (pos + 1 >= tokens.size() || !",".equals(tokens.get(pos)))
				return false;
			try
			{
				Double.parseDouble((String) tokens.get(pos + 1));
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}

		void skipComma()
		{
			if (hasNext() && ",".equals(tokens.get(pos)))
				pos++;
		}

		void expect(String s)
		{
			String token = next();
			if (!token.equals(s))
				throw new IllegalArgumentException("Expected " + s + " but found " + token);
		}

		double number()
		{
			// The leading comma is optional, so "1, 104" and "1 104" read alike.
			skipComma();
			return Double.parseDouble(next());
		}

		String string()
		{
			skipComma();
			String token = next();
			return token.startsWith("\"") ? token.substring(1) : token;
		}
	}
}
