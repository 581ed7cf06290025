/*
 * Implements the Albers equal-area conic projection, turning longitude/latitude into planar x/y in
 * forward and back in inverse, on a sphere or an ellipsoid. Both the full constructor and init
 * store the origin, the two standard parallels and the false offsets, then call initConstants.
 * initConstants fills the private derived fields: cone constant, radii, authalic factors and
 * series coefficients. forward, inverse and getScaleFactor only read those fields, so units and
 * parameters must be in place before initConstants runs. getParamList, getWellKnownText and
 * getParamArray report the stored parameters in different forms, and equals compares them.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

public class AlbersEqualAreaConic extends MIProProjection {

    /* params from init */
    private double stdParallel1;
    private double stdParallel2;
    private double falseEasting;
    private double falseNorthing;
    /**
     * origin.x is read as the central meridian and origin.y as the latitude whose radius rho0
     * becomes the zero of northing, both in angularUnit.
     */
    private DoublePoint origin;

    private double eccentricity;
    private double oneMinusEccentricitySquared;
    private double inverseTwoEccentricity;

    private double originLon;
    /**
     * Cone constant n: forward multiplies the longitude difference by it and inverse divides by
     * it, so initConstants never leaves it at zero.
     */
    private double cone;
    /**
     * Equals a/n, so rho = scaleRadius * sqrt(capC - n*q) for any latitude with function value q.
     */
    private double scaleRadius;
    private double lambdaFactor;
    /**
     * C = m1^2 + n*q1, the constant under the square root of every rho, shared by forward, inverse
     * and getScaleFactor.
     */
    private double capC;
    private double rho0;
    /**
     * q evaluated at the pole (2 on a sphere); inverse divides q by it to get the sine of the
     * authalic latitude.
     */
    private double polarFactor;
    private double seriesP, seriesQ, seriesR;
    private boolean spherical;
    /**
     * Set once in initConstants from the sign of cone and read only by inverse.
     */
    private boolean negativeCone;


    public AlbersEqualAreaConic() {
        super("Albers Equal-Area Conic");
    }

    public AlbersEqualAreaConic(AngularUnit angUnit,
                                LinearUnit linUnit,
                                Ellipsoid ellips,
                                DoublePoint origin,
                                double stdparallel1,
                                double stdparallel2,
                                double falseeasting,
                                double falsenorthing) {
        this();
        // setUnits must come before initConstants, which reads ellipsoid and angularUnit.
        setUnits(angUnit, linUnit, ellips);

        this.origin = new DoublePoint(origin);
        stdParallel1 = stdparallel1;
        stdParallel2 = stdparallel2;
        falseNorthing = falsenorthing;
        falseEasting = falseeasting;

        initConstants();
    }

    public void init(AngularUnit angUnit,
                     LinearUnit linUnit,
                     Ellipsoid ellips,
                     ParamList paramList) throws Exception {
        setUnits(angUnit, linUnit, ellips);

        // These keys match those written by getParamList, so its output can be fed back through
        // init to rebuild the same projection.
        origin = new DoublePoint(paramList.getParamList("origin"));
        stdParallel1 = paramList.getDouble("stdparallel1");
        stdParallel2 = paramList.getDouble("stdparallel2");
        falseNorthing = paramList.getDouble("falsenorthing");
        falseEasting = paramList.getDouble("falseeasting");

        initConstants();
    }


    public ParamList getParamList() {
        ParamList params = new ParamList();
        params.put("origin", origin.getParamList());
        params.put("stdparallel1", stdParallel1);
        params.put("stdparallel2", stdParallel2);
        params.put("falseeasting", falseEasting);
        params.put("falsenorthing", falseNorthing);
        return params;
    }

    public String getWellKnownText() {
        StringBuffer buf = new StringBuffer();
        // Emits only the PROJECTION and PARAMETER fragment, without enclosing brackets, with
        // values in the projection's own angular and linear units.
        buf.append("PROJECTION[\"").append(getName()).append("\"],");
        buf.append("PARAMETER[\"Central_Meridian\",").append(origin.x).append("],");
        buf.append("PARAMETER[\"Latitude_of_Origin\",").append(origin.y).append("],");
        buf.append("PARAMETER[\"Standard_Parallel_1\",").append(stdParallel1).append("],");
        buf.append("PARAMETER[\"Standard_Parallel_2\",").append(stdParallel2).append("],");
        buf.append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],");
        buf.append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]");
        return buf.toString();
    }

    /**
     * Returns true if the compared projection is of the same type and has
     * the same parameters.
     *
     * @param proj the comparison projection.
     */
    public boolean equals(Projection proj) {
        if (!(proj instanceof AlbersEqualAreaConic)) {
            return false;
        } else {
            AlbersEqualAreaConic ec = (AlbersEqualAreaConic) proj;
            // Parameters must match exactly under ==; derived constants are not compared because
            // they follow from these fields and the units.
            return sameUnitsAndEllipsoid(ec)
                    && origin.equals(ec.origin)
                    && stdParallel1 == ec.stdParallel1
                    && stdParallel2 == ec.stdParallel2
                    && falseEasting == ec.falseEasting
                    && falseNorthing == ec.falseNorthing;
        }
    }

    public int getType() {
        return 9;
    }

    public double[] getParamArray(AngularUnit angUnit, LinearUnit linUnit) {
        // Order is central meridian, origin latitude, parallel 1, parallel 2, false easting, false
        // northing; angles go through angUnit and offsets through linUnit.
        return new double[]{angUnit.convert(origin.x, angularUnit),
                angUnit.convert(origin.y, angularUnit),
                angUnit.convert(stdParallel1, angularUnit),
                angUnit.convert(stdParallel2, angularUnit),
                linUnit.convert(falseEasting, linearUnit),
                linUnit.convert(falseNorthing, linearUnit)
        };
    }

    private void initConstants() {
        double qPole, sinPhi[] = new double[3];
        double sq2SinPhi[] = new double[3], cosPhi[] = new double[3];
        double phi[] = new double[3], q[] = new double[3];

        // phi[0] is the origin latitude, phi[1] and phi[2] the standard parallels
        eccentricity = ellipsoid.getEccentricity();
        oneMinusEccentricitySquared = 1.0 - ellipsoid.getEccentricitySquared();
        // On a sphere the log terms would divide by zero, so the spherical branches use q = 2 sin
        // phi and inverseTwoEccentricity is left unset.
        spherical = (eccentricity == 0.0);
        if (!spherical)
            inverseTwoEccentricity = 1.0 / (2.0 * eccentricity);

        originLon = AngularUnit.radian.convertClipX(origin.x, angularUnit);

        phi[0] = AngularUnit.radian.convertClipY(origin.y, angularUnit);
        phi[1] = AngularUnit.radian.convertClipY(stdParallel1, angularUnit);
        phi[2] = AngularUnit.radian.convertClipY(stdParallel2, angularUnit);

        for (int i = 0; i < 3; i++) {// calc sines for each of the three latitudes
            sinPhi[i] = Math.sin(phi[i]);
            sq2SinPhi[i] = eccentricity * sinPhi[i];
            sq2SinPhi[i] *= sq2SinPhi[i];
        }

        // Index 0 of cosPhi stays 0.0 and is never read; each entry becomes m = cos phi / sqrt(1 -
        // e^2 sin^2 phi).
        for (int i = 1; i < 3; i++) {// m values only for the standard parallels
            cosPhi[i] = Math.cos(phi[i]);
            cosPhi[i] /= Math.sqrt(1.0 - sq2SinPhi[i]);
        }

        // On a sphere q reduces to 2 sin phi; for example, phi = 30 degrees gives q = 1.0.
        for (int i = 0; i < 3; i++) {// q is for all three latitudes
            if (spherical)
                q[i] = 2.0 * sinPhi[i];
            else
                q[i] = oneMinusEccentricitySquared *
                        (sinPhi[i] / (1.0 - sq2SinPhi[i]) -
                                (inverseTwoEccentricity * Math.log((1.0 -
                                        (eccentricity * sinPhi[i])) / (1.0 + (eccentricity * sinPhi[i])))));

        }

        // qPole here is just q2 - q1. Worked case on a sphere with parallels 30 and 60 degrees:
        // m1^2 = 0.75, m2^2 = 0.25, q1 = 1.0, q2 = 1.732, so n = 0.5 / 0.732 = 0.683.
        if ((qPole = q[2] - q[1]) != 0.0)
            cone = (cosPhi[1] * cosPhi[1] - cosPhi[2] * cosPhi[2]) / qPole;
        else                            // equal standard parallels
            cone = sinPhi[1];

        // Zero occurs with parallels symmetric about the equator (m1 = m2 while q2 - q1 is
        // nonzero) or equal parallels on it; 1.0 keeps every division by cone finite.
        if (cone == 0.0) // avoid a zero cone constant
            cone = 1.0;

        scaleRadius = ellipsoid.getSemiMajorAxis() / cone;  // cone radius is the scaling constant

        // used by the inverse to recover the authalic latitude from rho
        lambdaFactor = (cone * cone) / (ellipsoid.getSemiMajorAxis() * ellipsoid.getSemiMajorAxis());

        negativeCone = ((cone < 0.0));

        // calculate the rho radius of the origin latitude
        capC = (cosPhi[1] * cosPhi[1]) + (cone * q[1]);
        // A non-positive term gives rho0 = 0 rather than a NaN from sqrt of a negative number.
        double rhoTerm = capC - cone * q[0];
        rho0 = (rhoTerm > 0) ? scaleRadius * Math.sqrt(rhoTerm) : 0.0;

        //calc the polar radius factor
        if (spherical)
            polarFactor = 2.0;
        else
            polarFactor = 1 - (oneMinusEccentricitySquared * inverseTwoEccentricity *
                    Math.log((1 - eccentricity) / (1 + eccentricity)));



		/*
		  Coefficients of the series giving latitude from authalic latitude,
		  with es the eccentricity squared:

		  a = es/3 + 31 es^2/180 + 517 es^3/5040
		  b = 23 es^2/360 + 251 es^3/3780
		  e = 761 es^3/45360

		  P = a - e
		  Q = 2 * b
		  R = 4 * e

		  results in

		  Phi = Chi + SIN(2*Chi) * (P + COS(2*Chi) * (Q + COS(2*Chi) * R))
		*/

        double e2 = ellipsoid.getEccentricitySquared() * ellipsoid.getEccentricitySquared(),
                e3 = ellipsoid.getEccentricitySquared() * e2,
                a = ellipsoid.getEccentricitySquared() / 3.0 + 31.0 * e2 / 180.0
                        + 517.0 * e3 / 5040.0,
                b = 23.0 * e2 / 360.0 + 251.0 * e3 / 3780.0,
                e = 761.0 * e3 / 45360.0;

        // Expanding Phi = Chi + sin2Chi*(P + cos2Chi*(Q + cos2Chi*R)) with sin4x = 2 sin2x cos2x
        // and sin6x = sin2x(4cos^2 2x - 1) gives a sin2Chi + b sin4Chi + e sin6Chi. On a sphere es
        // = 0, so all three are zero and inverse returns the authalic latitude unchanged.
        seriesP = a - e;
        seriesQ = 2.0 * b;
        seriesR = 4.0 * e;
    }

    /**
     * Returns rho*n/(a*m), the scale along the parallel, written as sqrt(capC - n*q)/m. At the
     * first standard parallel capC - n*q1 = m1^2, so the result is exactly 1.
     */
    public double getScaleFactor(double lon, double lat) {

        // Keeps lat off the poles, where cosLat would be zero and the division below would fail.
        lat = AngularUnit.radian.convertClip(lat, angularUnit, -89.9999, 89.9999);

        double sinLat = Math.sin(lat),
                q,
                sq2SinLat,
                cosLat;

        sq2SinLat = eccentricity * sinLat;
        sq2SinLat *= sq2SinLat;
        cosLat = Math.cos(lat);
        cosLat /= Math.sqrt(1.0 - sq2SinLat);

        if (spherical)
            q = 2.0 * sinLat;
        else
            q = oneMinusEccentricitySquared *
                    (sinLat / (1.0 - sq2SinLat) -
                            (inverseTwoEccentricity * Math.log((1.0 - (eccentricity * sinLat)) / (1.0 + (eccentricity * sinLat)))));

        double result = capC - (cone * q);
        // Where the square-root term is not positive, 0.0 is returned.
        return (result > 0) ? Math.sqrt(result) / cosLat : 0.0;
    }

    public void forward(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        double rho, theta;
        double lon;
        double lat;
        double sinLat;
        double sq2SinLat;
        double q;

        // Each pass consumes one lon/lat pair and writes one x/y pair, so both arrays advance by
        // two per coordinate.
        while (numCoords-- > 0) {

            // extract lon and lat from source co-ordinates
            lon = AngularUnit.radian.convertClipX(srcCoords[srcOff++], angularUnit);
            lat = AngularUnit.radian.convertClipY(srcCoords[srcOff++], angularUnit);

            sinLat = Math.sin(lat);
            sq2SinLat = eccentricity * sinLat;
            sq2SinLat *= sq2SinLat;

            if (spherical)
                q = 2.0 * sinLat;
            else
                q = oneMinusEccentricitySquared *
                        (sinLat / (1.0 - sq2SinLat) -
                                (inverseTwoEccentricity *
                                        Math.log((1.0 - (eccentricity * sinLat)) / (1.0 + (eccentricity * sinLat)))));

            // The same q formula as initConstants, evaluated at the point's latitude; a
            // non-positive term gives rho = 0.
            double tmpRho = capC - (cone * q);

            rho = (tmpRho > 0) ? scaleRadius * Math.sqrt(tmpRho) : 0.0;

            // The polar angle on the flattened cone is n times the longitude offset, so with n =
            // 0.683 a 90-degree offset becomes about 61.5 degrees.
            theta = cone * (lon - originLon);

            // extract X and Y from calculations
            dstCoords[dstOff++] = linearUnit.convert(rho * Math.sin(theta),
                    axisUnit) + falseEasting;
            // Subtracting from rho0 makes the origin latitude on the central meridian map to y = 0
            // before the false northing is added.
            dstCoords[dstOff++] = linearUnit.convert(rho0 - (rho * Math.cos(theta)),
                    axisUnit) + falseNorthing;
        }
    }

    public void inverse(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        double theta, lon, lat, phi, x, y, rho;
        double sinPhiOrLat;

        while (numCoords-- > 0) {
            // False offsets are removed before unit conversion, mirroring forward, which adds them
            // after converting.
            x = axisUnit.convert(srcCoords[srcOff++] - falseEasting,
                    linearUnit);
            y = axisUnit.convert(srcCoords[srcOff++] - falseNorthing,
                    linearUnit);

            // generate rho and theta from conic radius and angle
            rho = Math.sqrt((x * x) + ((y = rho0 - y) * y));

            if (negativeCone) {// for a negative cone flip x and y
                x = -x;
                y = -y;
            }

            // At the cone apex both components are zero, so theta is set to 0 and the longitude
            // comes out as originLon.
            theta = ((x == 0.0) && (y == 0.0)) ? 0.0 : Math.atan2(x, y);

            // sine of the authalic latitude
            sinPhiOrLat = MathUtil.clip((capC - (rho * rho * lambdaFactor)) / cone / polarFactor,
                    -1.0, 1.0);

            // phi here is the authalic latitude, which the series below converts to geodetic
            // latitude.
            phi = Math.asin(sinPhiOrLat);

            // determine the longitude
            lon = originLon + (theta / cone);

            // Solve for latitude from the authalic latitude
            double sin2Phi = 2.0 * phi;
            double cosSin2Phi = Math.cos(sin2Phi);
            // Uses the nested form from initConstants, so only one sine and one cosine of 2*phi
            // are needed.
            lat = phi +
                    Math.sin(sin2Phi) *
                            (seriesP + (cosSin2Phi) *
                                    (seriesQ + (cosSin2Phi) *
                                            seriesR));


            // extract coordinates from results
            dstCoords[dstOff++] = angularUnit.convert(lon, AngularUnit.radian);
            dstCoords[dstOff++] = angularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
