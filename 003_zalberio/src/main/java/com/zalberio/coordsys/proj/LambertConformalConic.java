package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ParamList;

/**
 * The LambertConformalConic class implements conversions for Lambert Conformal Conic projections.
 */
public class LambertConformalConic extends MIProProjection {
	// projection parameters
	private DoublePoint origin;

	private double standardParallel1;

	private double standardParallel2;

	private double falseEasting;

	private double falseNorthing;

	private int type;

	// derived values
	private double eccentricity;

	private double centralMeridian;

	private double coneExponent;

	private double inverseConeExponent;

	private double scaleRadius;

	private double originRadius;

	private double latCoeff1;

	private double latCoeff2;

	private double latCoeff3;

	private double latCoeff4;

	private boolean isNegativeCone;

	/**
	 * Parameterless constructor for LambertConformalConic projections.
	 */
	public LambertConformalConic() {
		super("Lambert Conformal Conic");

	}

	/**
	 * Parameterized constructor for LambertConformalConic projections.
	 * 
	 * @param angularUnit
	 *            The projection's angular unit
	 * @param linearUnit
	 *            The unit of measure for the northing and easting values
	 * @param ellipsoid
	 *            The ellipsoid of the coordinate system
	 * @param origin
	 *            The longitude and latitude coordinates
	 * @param standardParallel1
	 *            The first standard parallel
	 * @param standardParallel2
	 *            The second standard parallel
	 * @param falseEasting
	 *            The easting associated with the coordinate system origin
	 * @param falseNorthing
	 *            The northing associated with the coordinate system origin
	 * @param type
	 *            Projection flavor indicator (normal or Belgium)
	 */

	public LambertConformalConic(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, DoublePoint origin,
			double standardParallel1, double standardParallel2, double falseEasting, double falseNorthing, int type) {
		this();
		setUnits(angularUnit, linearUnit, ellipsoid);
		this.origin = new DoublePoint(origin);
		this.standardParallel1 = standardParallel1;
		this.standardParallel2 = standardParallel2;
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
		this.type = type;
		computeConstants();
	}

	/*
	 * See com.zalberio.coordsys.Projection.init for more information
	 */
	public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList parameterList)
			throws Exception {
		setUnits(angularUnit, linearUnit, ellipsoid);
		origin = new DoublePoint(parameterList.getParamList("origin"));
		standardParallel1 = parameterList.getDouble("stdparallel1");
		// Omitting stdparallel2 makes both parallels equal, which computeConstants handles through
		// its sin(stdPar1) fallback.
		standardParallel2 = parameterList.getDouble("stdparallel2", standardParallel1);
		falseEasting = parameterList.getDouble("falseeasting", 0.0);
		falseNorthing = parameterList.getDouble("falsenorthing", 0.0);
		// Default type is 3; computeConstants resets any code other than 3 or 19 to 3.
		type = parameterList.getInt("type", 3);
		computeConstants();
	}

	/*
	 * See com.zalberio.coordsys.Projection.getParamList for more information
	 */
	public ParamList getParamList() {
		ParamList retList = new ParamList();
		retList.put("origin", origin.getParamList());
		retList.put("stdparallel1", standardParallel1);
		retList.put("stdparallel2", standardParallel2);
		retList.put("falseeasting", falseEasting);
		retList.put("falsenorthing", falseNorthing);
		retList.put("type", type);
		return retList;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getWellKnownText for more information
	 */
	public String getWellKnownText() {
		StringBuffer str = new StringBuffer();
		str.append("PROJECTION[\"");
		str.append(getName());
		str.append("\"],");
		str.append("PARAMETER[\"Central_Meridian\",");
		str.append(origin.x);
		str.append("],");
		str.append("PARAMETER[\"Latitude_of_Origin\",");
		str.append(origin.y);
		str.append("],");
		str.append("PARAMETER[\"Standard_Parallel_1\",");
		str.append(standardParallel1);
		str.append("],");
		str.append("PARAMETER[\"Standard_Parallel_2\",");
		str.append(standardParallel2);
		str.append("],");
		str.append("PARAMETER[\"False_Easting\",");
		str.append(falseEasting);
		str.append("],");
		str.append("PARAMETER[\"False_Northing\",");
		str.append(falseNorthing);
		str.append("]");
		return str.toString();
	}

	/*
	 * See com.zalberio.coordsys.Projection.equals for more information
	 */
	public boolean equals(Projection compareProjection) {
		// make sure we're regular old java objects, then do the parent test
		if (compareProjection instanceof LambertConformalConic) {
			LambertConformalConic compareLcc = (LambertConformalConic)compareProjection;
			// Exact double comparison of the stored parameters; type is compared after its
			// normalization to 3 or 19.
			return sameUnitsAndEllipsoid(compareLcc)
					&& origin.equals(compareLcc.origin)
					&& standardParallel1 == compareLcc.standardParallel1
					&& standardParallel2 == compareLcc.standardParallel2
					&& falseEasting == compareLcc.falseEasting
					&& falseNorthing == compareLcc.falseNorthing
					&& type == compareLcc.type;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns true if type is 3 (normal) or 19 (Belgium).
	 * 
	 * @param type
	 *            the int flavor code to be checked
	 * @return true or false
	 */

	public static boolean isValidType(int type) {
		return type == 3
				|| type == 19;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getType for more information
	 */
	public int getType() {
		return type;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getParamArray for more information
	 */
	public double[] getParamArray(AngularUnit outAngularUnit, LinearUnit outLinearUnit) {
		double[] params = new double[6];

		params[0] = outAngularUnit.convert(origin.x, angularUnit);
		params[1] = outAngularUnit.convert(origin.y, angularUnit);
		params[2] = outAngularUnit.convert(standardParallel1, angularUnit);
		params[3] = outAngularUnit.convert(standardParallel2, angularUnit);
		params[4] = outLinearUnit.convert(falseEasting, this.linearUnit);
		params[5] = outLinearUnit.convert(falseNorthing, this.linearUnit);

		return params;
	}

	// private methods

	private void computeConstants() {

		// Forward and inverse only test for 19, so any other code already acts as 3. Resetting it
		// keeps getType, getParamList and equals consistent with that.
		if (isValidType(type) == false) {
			type = 3;
		}
		// convert
		centralMeridian = AngularUnit.radian.convertClipX(this.origin.x, this.angularUnit);
		eccentricity = ellipsoid.getEccentricity();
		double originLatRad = AngularUnit.radian.convertClipY(this.origin.y, this.angularUnit);
		double stdPar1Rad = AngularUnit.radian.convertClipY(this.standardParallel1, this.angularUnit);
		double stdPar2Rad = AngularUnit.radian.convertClipY(this.standardParallel2, this.angularUnit);

		// scratch doubles
		double sinLat;
		double cosLat;
		double eSinLat;
		double m1;
		double m2;
		double t;
		double t1;
		double t2;
		double tmp;

		// m = cos(lat) / sqrt(1 - e^2 sin^2(lat)) at each standard parallel; the cone exponent
		// comes from m and t at the two parallels.
		sinLat = Math.sin(stdPar1Rad);
		cosLat = Math.cos(stdPar1Rad);
		eSinLat = sinLat * eccentricity;
		m1 = cosLat / Math.sqrt(1 - eSinLat * eSinLat);

		sinLat = Math.sin(stdPar2Rad);
		cosLat = Math.cos(stdPar2Rad);
		eSinLat = sinLat * eccentricity;
		m2 = cosLat / Math.sqrt(1 - eSinLat * eSinLat);

		// get t
		sinLat = Math.sin(originLatRad);
		eSinLat = sinLat * eccentricity;
		tmp = 1.0 + sinLat;
		// t = sqrt((1 - sin) / (1 + sin) * ((1 + e sin) / (1 - e sin))^e). At the south pole 1 +
		// sin is 0, so the large sentinel 1e9 replaces a division by zero; t1, t2 and forward use
		// the same sentinel.
		if (tmp == 0.0 || (1.0 - eSinLat) == 0.0) {
			t = 10000 * 100000.0;
		}
		else {
			t = Math.sqrt(((1.0 - sinLat) / tmp)
					* Math.pow((1.0 + eSinLat) / (1 - eSinLat), eccentricity));
		}

		sinLat = Math.sin(stdPar1Rad);
		eSinLat = sinLat * eccentricity;
		tmp = 1 + sinLat;
		if (tmp == 0.0 || (1.0 - eSinLat) == 0.0)
			t1 = 10000 * 100000.0;
		else
			t1 = Math.sqrt(((1.0 - sinLat) / tmp)
					* Math.pow(((1.0 + eSinLat) / (1 - eSinLat)), eccentricity));

		sinLat = Math.sin(stdPar2Rad);
		eSinLat = sinLat * eccentricity;
		tmp = 1.0 + sinLat;
		if (tmp == 0.0 || (1.0 - eSinLat) == 0.0)
			t2 = 10000 * 100000.0;
		else
			t2 = Math.sqrt(((1.0 - sinLat) / tmp)
					* Math.pow((1.0 + eSinLat) / (1 - eSinLat), eccentricity));

		// compute cone exponent
		if (m1 == 0.0 || m2 == 0.0 || t1 == 0.0 || t2 == 0.0) {
			coneExponent = Math.sin(stdPar1Rad);
		}
		else {
			// Equal standard parallels make this difference 0, and the exponent then falls back to
			// sin(stdPar1), the single-parallel value.
			tmp = Math.log(t1) - Math.log(t2);
			if (tmp == 0.0)
				coneExponent = Math.sin(stdPar1Rad);
			else
				coneExponent = (Math.log(m1) - Math.log(m2)) / tmp;
		}
		// A zero exponent (standard parallel on the equator) becomes 1.0, so inverseConeExponent
		// and the divisions by coneExponent in inverse stay finite.
		if (coneExponent == 0.0)
			coneExponent = 1.0;
		inverseConeExponent = 1.0 / coneExponent;
		// A negative exponent marks a cone opening to the south; inverse flips the signs of r, x
		// and r0 for it.
		isNegativeCone = (coneExponent < 0.0);

		// compute scale Radius
		if (isNegativeCone && t1 == 0.0)
			tmp = coneExponent * (10000 * 100000.0);
		else
			tmp = coneExponent * Math.pow(t1, coneExponent);
		if (tmp != 0.0)
			tmp = m1 / tmp;
		else
			tmp = 1.0;
		// scaleRadius = a * m1 / (n * t1^n), and it takes the sign of n. Worked example on a
		// sphere (e = 0) with both parallels at 30 degrees: m1 = 0.866, t1 = 0.5774, n = 0.5, t1^n
		// = 0.7598, so scaleRadius = 0.866 / 0.3799 * a = 2.28 a.
		scaleRadius = ellipsoid.getSemiMajorAxis() * tmp;

		// compute cone origin
		if (isNegativeCone && t == 0.0)
			originRadius = scaleRadius * (10000 * 100000.0);
		else
			originRadius = scaleRadius * Math.pow(t, coneExponent);

		// variables to use in computing derived constants
		double e2 = ellipsoid.getEccentricitySquared();
		double e4 = e2 * e2;
		double e6 = e2 * e4;
		double e8 = e4 * e4;
		double coeff1;
		double coeff2;
		double coeff3;
		double coeff4;

		// inverse lat constants
		coeff1 = e2 / 2.0 + 5.0 * e4 / 24.0 + e6 / 12.0 + 13.0 * e8 / 360.0;
		coeff2 = 7.0 * e4 / 48.0 + 29.0 * e6 / 240.0 + 811.0 * e8 / 11520.0;
		coeff3 = 7.0 * e6 / 120.0 + 81.0 * e8 / 1120.0;
		coeff4 = 4279.0 * e8 / 161280.0;
		// Repacks the series a1 sin2x + a2 sin4x + a3 sin6x + a4 sin8x as sin2x * (c1 + cos2x *
		// (c2 + cos2x * (c3 + cos2x * c4))), using sin4x = 2 sin2x cos2x and the like. Inverse
		// then needs one sine and one cosine. The a terms are series in e^2 up to e^8.
		latCoeff1 = coeff1 - coeff3;
		latCoeff2 = 2 * coeff2 - 4 * coeff4;
		latCoeff3 = 4 * coeff3;
		latCoeff4 = 8 * coeff4;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getScaleFactor for more information
	 */
	public double getScaleFactor(double x, double y) {
		// scratch variables
		double fact;
		double tmp;

		// scratch variables
		double radLat = AngularUnit.radian.convertClip(y, this.angularUnit, -89.9999,
				89.9999);
		double sinLat = Math.sin(radLat);
		double eSinLat = eccentricity * sinLat;
		double m = Math.cos(radLat) / Math.sqrt(1.0 - eSinLat * eSinLat);
		double t;

		tmp = 1.0 + sinLat;
		if (tmp == 0.0)
			t = 10000 * 100000.0;
		else
			t = Math.sqrt(((1.0 - sinLat) / tmp)
					* Math.pow((1.0 + eSinLat) / (1.0 - eSinLat), eccentricity));

		if (isNegativeCone && t == 0.0)
			fact = scaleRadius * (10000 * 100000.0);
		else
			fact = scaleRadius * Math.pow(t, coneExponent);

		// Scale along the parallel: k = n * rho / (a * m), with rho = scaleRadius * t^n. x is not
		// used.
		fact = (fact * coneExponent) / (ellipsoid.getSemiMajorAxis() * m);

		return fact;
	};

	/**
	 * Transforms geographic coordinates to device coordinates.
	 * 
	 * @param geoArray
	 *            An array of doubles. Each pair of doubles represents a longitude
	 *            and a latitude. There are <c>nPoints</c> pairs in the array.
	 * @param in
	 *            The first element of <c>geoArray</c> to be read. At least <c>in</c>
	 *            plus <c>nPoints</c> times 2 must be expected to be read to avoid
	 *            errors.
	 * @param outArray
	 *            An array of doubles. Points in this array represent device
	 *            coordinates in the output array. Two consecutive elements
	 *            represent a single output position: the first is the x- coordinate,
	 *            the second is the y-coordinate.
	 * @param out
	 *            The first element of <c>outArray</c> to be written. At least <c>out</c>
	 *            plus <c>nPoints</c> times 2 elements must be expected to be written
	 *            to to avoid errors.
	 * @param nPoints
	 *            The number of elements of <c>geoArray</c> and <c>outArray</c> to
	 *            be processed. Greater than zero.
	 */
	public void forward(double[] geoArray, int in, double[] outArray, int out,
			int nPoints) {
		
		while (nPoints-- > 0) {
			double lon = AngularUnit.radian.convertClipX(geoArray[in++], this.angularUnit);
			double lat = AngularUnit.radian.convertClipY(geoArray[in++], this.angularUnit);
			double x;
			double y;
			double t;
			double tmp;
			double theta;

			// compute t
			tmp = 1.0 + Math.sin(lat);
			if (tmp == 0.0)
				t = 10000 * 100000.0;
			else {
				double eSinLat = eccentricity * Math.sin(lat);
				t = Math.sqrt(((1.0 - Math.sin(lat)) / tmp)
						* Math.pow((1.0 + eSinLat) / (1.0 - eSinLat), eccentricity));
			}

			// compute r
			if (isNegativeCone && t == 0.0)
				tmp = scaleRadius * (10000 * 100000.0);
			else
				tmp = scaleRadius * Math.pow(t, coneExponent);
			theta = coneExponent * (lon - centralMeridian);

			// Type 19 rotates theta by a fixed 29.2985 arc seconds, and inverse adds the same
			// amount back, so both must change together.
			if (type == 19) {
				double belgiumOffset = AngularUnit.radian.convert(
						29.2985, AngularUnit.second);
				theta = theta - belgiumOffset;
			}

			x = tmp * Math.sin(theta);
			// y is measured from originRadius, so the origin latitude on the central meridian maps
			// to 0 before the false northing is added.
			y = originRadius - (tmp * Math.cos(theta));

			// calculate final coordinates
			outArray[out++] = this.linearUnit.convert(x, this.axisUnit) + this.falseEasting; 
			outArray[out++] = this.linearUnit.convert(y, this.axisUnit) + this.falseNorthing;
		}

		return;
	}

	/*
	 * See com.zalberio.coordsys.Projection.inverse for information
	 */
	public void inverse(double[] inArray, int in, double[] outArray, int out, int nPoints) {
		while (nPoints-- > 0) {
			double x = inArray[in++]
			                   ;
			// False offsets are in linearUnit, so they come off before converting to axis units,
			// the reverse of the order in forward.
			x -=  this.falseEasting;
			x = this.axisUnit.convert(x, this.linearUnit);
			
			double y = inArray[in++]; 
			y -= this.falseNorthing;
			y = this.axisUnit.convert(y, this.linearUnit);
			
			double dlat;
			double lat;
			double lon;
			double theta;
			double r;
			double r0 = this.originRadius - y;

			r = Math.sqrt((x * x) + (r0 * r0));
			// scaleRadius has the sign of coneExponent, so flipping r keeps r / scaleRadius
			// non-negative for pow. Forward multiplied x and r0 by a negative rho, so flipping
			// them makes atan2 return theta again.
			if (isNegativeCone) {
				r = -r;
				x = -x;
				r0 = -r0;
			}
			if (x == 0.0 && r0 == 0.0)
				theta = 0.0;
			else
				theta = Math.atan2(x, r0);
			if (type == 19) {
				theta += AngularUnit.radian.convert(29.2985,
						AngularUnit.second);
			}

			r = r / scaleRadius;
			if (isNegativeCone && (r == 0.0))
				lat = -Math.PI / 2.0;
			else
				lat = (Math.PI / 2.0)
						- (2.0 * Math.atan(Math.pow(r, this.inverseConeExponent)));
			lon = (theta / coneExponent) + this.centralMeridian;

			// lat is still the conformal latitude here; the series from computeConstants turns it
			// into geodetic latitude.
			dlat = 2.0 * lat;
			lat = lat + Math.sin(dlat)
					* (this.latCoeff1 + Math.cos(dlat) * (this.latCoeff2 + Math.cos(dlat)
							* (this.latCoeff3 + Math.cos(dlat) * this.latCoeff4)));
			
			outArray[out++] = this.angularUnit.convert(lon, AngularUnit.radian); //lng
			outArray[out++] = this.angularUnit.convert(lat, AngularUnit.radian); //lat

		}

		return;
	}

}
