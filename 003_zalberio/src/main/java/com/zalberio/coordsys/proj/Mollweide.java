package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

/**
 * The <c>Mollweide</c> class implements conversions for Mollweide projections.
 */
public class Mollweide extends MIProProjection {
	/*
	 * Projection parameters.
	 */
	private double originLongitude;

	/*
	 * Projection derived constants.
	 */
	private double centralMeridianRad;

	private double xScale;

	private double yScale;

	private double semiMajorAxis;

	/**
	 * Parameterless constructor for Mollweide projections.
	 */
	public Mollweide() {
		super("Mollweide");
	}

	/**
	 * Parameterized constructor for Mollweide projections.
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
	public Mollweide(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid,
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
		retList.put("originlongitude", originLongitude);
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
		if (compareProjection instanceof Mollweide) {
			Mollweide compareMollweide = (Mollweide)compareProjection;

			return sameUnitsAndEllipsoid(compareMollweide)
					&& originLongitude == compareMollweide.originLongitude;
		}

		return false;
	}

	/*
	 * See com.zalberio.coordsys.Projection.getType for more information
	 */
	public int getType() {
		return 13;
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
		semiMajorAxis = this.ellipsoid.getSemiMajorAxis();
		// x = (sqrt 8 / pi) a (lon - lon0) cos(theta) and y = sqrt 2 * a * sin(theta). At theta =
		// 0 and lon - lon0 = pi, x = 2.828 a, while y peaks at 1.414 a, giving the 2:1 ellipse.
		xScale = (Math.sqrt(8.0) / Math.PI) * semiMajorAxis;
		yScale = Math.sqrt(2.0) * semiMajorAxis;
		centralMeridianRad = AngularUnit.radian.convertClipX(originLongitude, angularUnit);
	}

	/*
	 * See com.zalberio.coordsys.Projection.getScaleFactor for more information
	 */
	public double getScaleFactor(double x, double y) {
		// the latitude
		y = AngularUnit.radian.convertClipY(y, angularUnit);
		double cosLat = Math.cos(y);
		// At a pole the scale along the parallel is unbounded. The sentinel 1e9 is returned before
		// the Newton loop, whose derivative 1 + cos(theta) goes to 0 there.
		if (cosLat == 0.0) {
			return 10000 * 100000.0;
		}
		// solve theta + sin(theta) = PI * sin(lat) by Newton iteration
		double target = Math.PI * Math.sin(y);
		// Same Newton solve as in forward, with y reused as the step f / f' where f' = 1 +
		// cos(theta). The loop ends only when the step is within 1e-7 radians.
		double theta = y;
		while (true) {
			y = (theta + Math.sin(theta) - target);
			y = y / (1.0 + Math.cos(theta));
			if (!(y > -.0000001 && y < .0000001)) {
				theta = theta - y;
			}
			else {
				break;
			}
		}
		// theta is the doubled auxiliary angle here, hence the halving. At the equator theta = 0
		// and the factor is sqrt 8 / pi = 0.9003.
		return (xScale * Math.cos(theta / 2.0)) / (this.semiMajorAxis * cosLat);
	}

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
			double lng = geoArray[in++];
			lng = AngularUnit.radian.convertClipX(lng, this.angularUnit);
			double lat = geoArray[in++];
			lat = AngularUnit.radian.convertClipY(lat, angularUnit);
			// solve theta + sin(theta) = PI * sin(lat) by Newton iteration
			double target = Math.PI * Math.sin(lat);
			// Newton's method on theta + sin(theta) = pi sin(lat), starting from theta = lat. lat
			// is reused as the step, so the input latitude is gone after this loop. The loop ends
			// only when the step is within 1e-7 radians.
			double theta = lat;
			while (true) {
				lat = (theta + Math.sin(theta) - target);
				lat = lat / (1.0 + Math.cos(theta));
				if (!(lat > -.0000001 && lat < .0000001)) {
					theta = theta - lat;
				}
				else {
					break;
				}
			}
			// Halved to the auxiliary angle used by the x and y formulas.
			theta = theta / 2.0;
			double x = xScale * (lng - centralMeridianRad) * Math.cos(theta);
			double y = yScale * Math.sin(theta);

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
	 *            The first element of <c>inArray</c> to be read. At least <c>in</c>
	 *            plus <c>nPoints</c> times 2 must be expected to be read to avoid
	 *            errors.
	 * @param outArray
	 *            An array of doubles. Each pair of doubles represents a longitude
	 *            and a latitude.
	 * @param out
	 *            The first element of <c>outArray</c> to be written. At least <c>out</c>
	 *            plus <c>nPoints</c> times 2 elements must be expected to be written
	 *            to to avoid errors.
	 * @param nPoints
	 *            The number of elements of <c>inArray</c> and <c>outArray</c> to
	 *            be processed. Greater than zero.
	 */
	public void inverse(double[] inArray, int in, double[] outArray, int out,
			int nPoints) {
		while (nPoints-- > 0) {

			double lat;
			double lng;
			double x = inArray[in++];
			x = axisUnit.convert(x, this.linearUnit);
			double y = inArray[in++];
			y = axisUnit.convert(y, this.linearUnit);

			// Clipping keeps asin defined when y exceeds the ellipse's height; such points snap to
			// the top or bottom edge.
			double theta = Math.asin(MathUtil.clip(y / yScale, -1.0, 1.0));
			lat = ((2.0 * theta) + Math.sin(2.0 * theta)) / Math.PI;
			// sin(lat) = (2 theta + sin 2 theta) / pi, clipped in case rounding lands just past
			// +/-1.
			lat = Math.asin(MathUtil.clip(lat, -1.0, 1.0));

			double tmp = this.xScale * Math.cos(theta);
			// At the poles cos(theta) is 0 and longitude is undefined, so the central meridian is
			// returned.
			if (tmp != 0.0) {
				lng = (x / tmp) + centralMeridianRad;
			}
			else {
				lng = centralMeridianRad;
			}

			outArray[out++] = this.angularUnit.convert(lng, AngularUnit.radian);
			outArray[out++] = this.angularUnit.convert(lat, AngularUnit.radian);
		}
		return;
	}

}
