package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

/**
 * The Miller class implements conversions for Miller projections.
 */
public class Miller extends MIProProjection {
	/*
	 * Projection parameters.
	 */
	double originLongitude;

	/*
	 * Projection derived constants.
	 */
	double centralMeridianRad;

	double pseudoScale;

	double semiMajorAxis;

	/**
	 * Parameterless constructor for Miller projections.
	 */
	public Miller() {
		super("Miller");
	}

	/**
	 * Parameterized constructor for Miller projections.
	 * 
	 * @param angularUnit
	 *            The projection's angular unit
	 * @param linearUnit
	 *            The unit of measure for the northing and easting values
	 * @param ellipsoid
	 *            The ellipsoid of the coordinate system
	 * @param originLongitude
	 *            The longitude coordinate
	 */
	public Miller(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid,
			double originLongitude) {
		this();
		setUnits(angularUnit, linearUnit, ellipsoid);
		this.originLongitude = originLongitude;
		computeConstants();
	}

	/*
	 * See com.zalberio.coordsys.Projection.init for more information
	 */
	public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid,
			ParamList parameterList) throws Exception {
		setUnits(angularUnit, linearUnit, ellipsoid);
		originLongitude = parameterList.getDouble("originlongitude");
		computeConstants();
	}

	/*
	 * See com.zalberio.coordsys.Projection.getParamList for more information
	 */
	public ParamList getParamList() {
		ParamList retList = new ParamList();
		retList.put("originLongitude", originLongitude);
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
		str.append(originLongitude);
		str.append("]");
		return str.toString();
	}

	/*
	 * See com.zalberio.coordsys.Projection.equals for more information
	 */
	public boolean equals(Projection compareProjection) {
		if (compareProjection instanceof Miller) {
			Miller compareMiller = (Miller)compareProjection;

			return sameUnitsAndEllipsoid(compareMiller)
					&& originLongitude == compareMiller.originLongitude;
		}

		return false;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getType() for more information
	 */
	public int getType() {
		return 11;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getParamArray for more information
	 */
	public double[] getParamArray(AngularUnit outAngularUnit, LinearUnit outLinearUnit) {
		double[] params = new double[1];

		params[0] = outAngularUnit.convert(originLongitude, angularUnit);

		return params;
	}

	// private methods

	private void computeConstants() {
		semiMajorAxis = ellipsoid.getSemiMajorAxis();
		// pseudoScale = a / 0.8 = 1.25 a, the factor in y = 1.25 a * ln(tan(pi/4 + 0.4 lat)). Only
		// the semi-major axis is used; eccentricity plays no part.
		pseudoScale = semiMajorAxis / .8;
		centralMeridianRad = AngularUnit.radian.convertClipX(originLongitude, angularUnit);
	}

	/*
	 * See com.zalberio.coordsys.Projection.getScaleFactor for more information
	 */
	public double getScaleFactor(double x, double y) {
		// the latitude
		y = AngularUnit.radian.convertClipY(y, angularUnit);
		// On the sphere the scale along a parallel is sec(lat). At a pole the sentinel 1e9 is
		// returned instead. x is not used.
		double secLat = Math.cos(y);
		if (secLat != 0.0) {
			secLat = 1.0 / secLat;
		} else {
			secLat = 10000 * 100000.0;
		}
		return secLat;
	}

	/**
	 * Transforms geographic coordinates to device coordinates.
	 * 
	 * @param geoArray
	 *            An array of doubles. Each pair of doubles represents a longitude
	 *            and a latitude. There are <c>nPoints</c> pairs in the array.
	 * @param in
	 *            The first element of <c>geoArray</c> to be read. At least
	 *            <c>in</c> plus <c>nPoints</c> times 2 must be expected to be read to
	 *            avoid errors.
	 * @param outArray
	 *            An array of doubles. Points in this array represent device
	 *            coordinates in the output array. Two consecutive elements
	 *            represent a single output position: the first is the x-
	 *            coordinate, the second is the y-coordinate.
	 * @param out
	 *            The first element of <c>outArray</c> to be written. At least
	 *            <c>out</c> plus <c>nPoints</c> times 2 elements must be expected to be
	 *            written to to avoid errors.
	 * @param nPoints
	 *            The number of elements of <c>geoArray</c> and <c>outArray</c> to be
	 *            processed. Greater than zero.
	 */
	public void forward(double[] geoArray, int in, double[] outArray, int out,
			int nPoints) {
		while (nPoints-- > 0) {
			double lng = geoArray[in++];
			lng = AngularUnit.radian.convert(lng, this.angularUnit);
			double lat = geoArray[in++];
			lat = AngularUnit.radian.convert(lat, this.angularUnit);
			// No false easting or northing is applied; x is zero on the central meridian.
			double x = semiMajorAxis * (lng - centralMeridianRad);
			// For latitudes within +/-90 degrees this angle stays between 0.05 pi and 0.45 pi, so
			// the tangent is positive and finite and the poles map to a finite y. Worked example
			// at 90 degrees: tan(81 degrees) = 6.3138, ln = 1.8427, y = 2.303 a.
			double tmp = Math.PI / 4.0 + 0.4 * lat;
			double y = pseudoScale * Math.log(Math.tan(tmp));

			// calculate final coordinates
			outArray[out++] = this.linearUnit.convert(x, this.axisUnit);
			outArray[out++] = this.linearUnit.convert(y, this.axisUnit);

		}

		return;
	}

	/**
	 * Transforms device coordinates to geographic coordinates.
	 * 
	 * @param inArray
	 *            An array of doubles. Points in this array represent device
	 *            coordinates. Two consecutive elements represent a single device
	 *            position: the first is the x-coordinate, the second is the
	 *            y-coordinate.
	 * @param in
	 *            The first element of <c>inArray</c> to be read. At least
	 *            <c>in</c> plus <c>nPoints</c> times 2 must be expected to be read to
	 *            avoid errors.
	 * @param outArray
	 *            An array of doubles. Each pair of doubles represents a longitude
	 *            and a latitude.
	 * @param out
	 *            The first element of <c>outArray</c> to be written. At least
	 *            <c>out</c> plus <c>nPoints</c> times 2 elements must be expected to be
	 *            written to to avoid errors.
	 * @param nPoints
	 *            The number of elements of <c>inArray</c> and <c>outArray</c> to be
	 *            processed. Greater than zero.
	 */
	public void inverse(double[] inArray, int in, double[] outArray, int out,
			int nPoints) {
		while (nPoints-- > 0) {

			double lat;
			double lng;
			double tmp;
			double x = inArray[in++];
			x = axisUnit.convert(x, this.linearUnit);
			double y = inArray[in++];
			y = axisUnit.convert(y, this.linearUnit);

			lng = centralMeridianRad + x / semiMajorAxis;
			// Inverse of forward: tan(pi/4 + 0.4 lat) = exp(tmp), so lat = 2.5 * atan(exp(tmp)) -
			// 2.5 * pi/4, and the constant below is 5 pi / 8. Outside +/-100 the latitude is
			// pinned to a pole without calling exp.
			tmp = y / pseudoScale;

			// CLIP test
			if (tmp < -100.0)
				lat = -Math.PI / 2.0;
			else if (tmp > 100.0)
				lat = Math.PI / 2.;
			else
				lat = (2.5 * Math.atan(Math.exp(tmp))) - 1.9634954084936207;

			outArray[out++] = this.angularUnit.convert(lng, AngularUnit.radian);
			outArray[out++] = this.angularUnit.convert(lat, AngularUnit.radian);
		}
		return;
	}

}
