package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

/**
 * The Mercator class implements conversions for Mercator projections.
 */
public class Mercator extends MIProProjection {
	// parameters
	double originLongitude;  

	// derived constants
	double halfSemiMajorAxis;

	double centralMeridianRad;
	
	double latCoeff1;
	double latCoeff2;
	double latCoeff3;
	double latCoeff4;
	

	/**
	 * Parameterless constructor for Mercator projections.
	 */
	public Mercator() {
		super("Mercator");

	}

	/**
	 * Parameterized constructor for Mercator projections.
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

	public Mercator(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid,
			double originLongitude) {
		this();
		setUnits(angularUnit, linearUnit, ellipsoid);
		this.originLongitude = originLongitude;
		computeConstants();
	}

	/*
	 * See com.zalberio.coordsys.Projection.init for more information
	 */
	public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList parameterList)
			throws Exception {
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
		// make sure we're regular old java objects, then do the parent test
		if (compareProjection instanceof Mercator) {
			Mercator compareMercator = (Mercator)compareProjection;
			return sameUnitsAndEllipsoid(compareMercator)
					&& originLongitude == compareMercator.originLongitude;
		}
		else {
			return false;
		}
	}
	/*
	 * See com.zalberio.coordsys.Projection.getType for more information
	 */

	public int getType() {
		return 10;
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

	void computeConstants() {
		// Forward takes the log of (1 + sin) / (1 - sin), the square of tan(pi/4 + lat/2), so half
		// the semi-major axis gives a * ln(tan(...)).
		halfSemiMajorAxis = ellipsoid.getSemiMajorAxis() / 2.0;
		centralMeridianRad = AngularUnit.radian.convertClipX(this.originLongitude, this.angularUnit);
		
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
		coeff1 = e2 / 2.0 + 5.0 * e4 / 24.0 + e6 / 12.0 + 13.0 * e8
				/ 360.0;
		coeff2 = 7.0 * e4 / 48.0 + 29.0 * e6 / 240.0 + 811.0 * e8
				/ 11520.0;
		coeff3 = 7.0 * e6 / 120.0 + 81.0 * e8 / 1120.0;
		coeff4 = 4279.0 * e8 / 161280.0;
		// Same repacked inverse-latitude series as LambertConformalConic: inverse first yields
		// conformal latitude, and this correction turns it into geodetic latitude.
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
		double sec;
		double denom;
		double lat = y;
		lat = AngularUnit.radian.convertClipY(lat, this.angularUnit);
		denom = Math.cos(lat);
		// Scale factor is sqrt(1 - e^2 sin^2 lat) / cos lat. At a pole cos is 0 and the sentinel
		// 1e9 is returned. x is not used.
		if (denom == 0.0)
			sec =  10000 * 100000.0;
		else {
			double eSinLat = ellipsoid.getEccentricity() * Math.sin(lat);
			sec = Math.sqrt(1.0 - (eSinLat * eSinLat)) / denom;
		}
		return sec;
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
			
			double x;
			double y;
			double lng = geoArray[in++];
			// Longitude uses plain convert, not convertClipX, so x grows linearly with distance
			// from the central meridian. No false offsets are added.
			lng = AngularUnit.radian.convert(lng, this.angularUnit);
			double lat = geoArray[in++];
			lat = AngularUnit.radian.convert(lat, this.angularUnit);

			x = this.ellipsoid.getSemiMajorAxis() * (lng - this.centralMeridianRad);
			// compute Y
			double sinLat = Math.sin(lat);
			double tmp = 1.0 + sinLat;
			// Mercator is unbounded at the poles: -90 degrees gives -1e9 and +90 degrees gives
			// +1e9 instead of the log of zero or infinity.
			if (tmp == 0.0)
				y = -10000 * 100000.0;
			else {
				tmp = 1.0 - sinLat;
				if (tmp == 0.0)
					y = 10000 * 100000.0;
				else {
					double eSinLat = this.ellipsoid.getEccentricity() * sinLat;
					// Worked example on a sphere (e = 0) at 45 degrees: 1.7071 / 0.2929 = 5.828
					// and ln = 1.7627, so y = 0.8814 a, the same as a * ln(tan 67.5 degrees).
					y = this.halfSemiMajorAxis
							* Math.log((1.0 + sinLat) / (1.0 - sinLat)
							* Math.pow((1.0 - eSinLat) / (1.0 + eSinLat), this.ellipsoid.getEccentricity()));
				}
			}

			//calculate final coordinates
			outArray[out++] = this.linearUnit.convert(x,this.axisUnit);
			outArray[out++] = this.linearUnit.convert(y,this.axisUnit);

		}

		return;
	}

	/*
	 * See com.zalberio.coordsys.Projection.inverse for information
	 */
	public void inverse(double[] devArray, int in, double[] outArray, int out,
			int nPoints) {
		while (nPoints-- > 0) {
			 
			double lat;
			double lng;
			double x = this.axisUnit.convert(devArray[in++],this.linearUnit);
			double y = this.axisUnit.convert(devArray[in++],this.linearUnit);

			lng = (x / this.ellipsoid.getSemiMajorAxis()) + this.centralMeridianRad;
			// Inverts y = a * ln(tan(pi/4 + chi/2)) as chi = pi/2 - 2 atan(exp(-y/a)). Beyond
			// +/-1000 the result is pinned to a pole; exp(1000) would already overflow a double.
			double tmp = -y / this.ellipsoid.getSemiMajorAxis();
			
			// CLIP test
			if (tmp < -1000.0) lat = Math.PI / 2.0;
			else if (tmp > 1000.0) lat = -Math.PI / 2.;
			else lat = (Math.PI / 2.0) - 2 * Math.atan(Math.exp(tmp));
			
			
			// i is twice the conformal latitude, fed into the repacked series.
			double i = 2.0 * lat;
			lat = lat + Math.sin(i)
					* (this.latCoeff1 + Math.cos(i) * (this.latCoeff2 + Math.cos(i)
							* (this.latCoeff3 + Math.cos(i) * this.latCoeff4)));

			outArray[out++] = this.angularUnit.convert(lng, AngularUnit.radian);
			outArray[out++] = this.angularUnit.convert(lat, AngularUnit.radian);
		}

		return;
	}

}
