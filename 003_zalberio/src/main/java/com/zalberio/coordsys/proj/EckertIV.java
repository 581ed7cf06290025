/*
 * Implements the Eckert IV pseudocylindrical projection. forward and getScaleFactor solve for an
 * auxiliary angle theta by Newton iteration from the latitude. x then depends on 1 + cos theta and
 * y on sin theta. inverse needs no iteration, because theta comes straight from y and the latitude
 * from a closed-form expression in theta. initConstants fixes the two axis scales from the
 * semi-major axis, so it must run after setUnits.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

public class EckertIV extends MIProProjection {


    private double originLongitude;

    private double semiMajor;
    private double originLonRad;
    /**
     * Multiplies the longitude offset times (1 + cos theta) to give x.
     */
    private double scaleX;
    /**
     * Multiplies sin theta to give y, so y spans plus or minus scaleY between the poles.
     */
    private double scaleY;

    public EckertIV()
    {
        super("Eckert IV");
    }

    public EckertIV(AngularUnit angUnit,
                    LinearUnit linUnit,
                    Ellipsoid ellips,
                    double originlongitude) {
        this();

        setUnits(angUnit, linUnit, ellips);

        originLongitude = originlongitude;

        initConstants();
    }

    public void init(AngularUnit angUnit,
                     LinearUnit linUnit,
                     Ellipsoid ellips,
                     ParamList paramList) throws Exception {
        setUnits(angUnit,linUnit,ellips);

        originLongitude = paramList.getDouble("originlongitude");

        initConstants();
    }

    public ParamList getParamList()
    {
        ParamList params = new ParamList();
        params.put("originlongitude", originLongitude);
        return params;
    }

    public String getWellKnownText()
    {

        StringBuffer buf = new StringBuffer();
        buf.append("PROJECTION[\"").append(getName()).append("\"],");
        buf.append("PARAMETER[\"CentralMeridian\",").append(originLongitude).append("]");
        return buf.toString();
    }

    /**
     * Returns true if the compared projection is of the same type and has
     * the same parameters.
     *
     * @param proj the comparison projection.
     */
    public boolean equals(Projection proj) {
        if (!(proj instanceof EckertIV))
            return false;
        else
        {
            EckertIV ec = (EckertIV) proj;
            return sameUnitsAndEllipsoid(ec) && originLongitude == ec.originLongitude;
        }
    }

    public int getType()
    {
        return 14;
    }

    public double[] getParamArray(AngularUnit angUnit, LinearUnit linUnit)
    {
        return new double[] {angUnit.convert(originLongitude, angularUnit)};
    }

    private void initConstants() {

        semiMajor = ellipsoid.getSemiMajorAxis();
        // pi * (4 + pi)
        scaleX = 2.0 * semiMajor / Math.sqrt(22.43597501544853) ;
        // pi / (4 + pi)
        scaleY = 2.0 * semiMajor * Math.sqrt(0.43990084648844263);

        // Stored in radians so forward and inverse can subtract it directly from radian
        // longitudes.
        originLonRad = AngularUnit.radian.convertClipX(originLongitude, angularUnit);
    }

    public double getScaleFactor(double lon, double lat)
    {
        // Scale is returned as dx/dlon divided by semiMajor*cosLat, i.e. the scale along the
        // parallel.
        lat = AngularUnit.radian.convertClipY(lat, angularUnit);
        
        // find theta
        double cosLat = Math.cos(lat);
        // At a pole the parallel has zero length, so the large value 1e9 is returned before
        // iterating.
        if (cosLat == 0.0)
            return 1e9;
        
        double theta0 = lat/2.0;
        // (2 + pi/2) * sin(lat)
        double lp = 3.5707963267948966 * Math.sin(lat);

        // iterate to solve for theta
		for ( ; ; ) {// calc increment each iteration until it tends to zero
            double costh0 = Math.cos(theta0);
            // Newton step for f(theta) = theta + sin theta (cos theta + 2) - lp, whose derivative
            // 2 cos theta (1 + cos theta) is the denominator.
            double theta1 = (theta0 + Math.sin(theta0) * (costh0 + 2.0) - lp) / (2.0 * (costh0) * (1+costh0));
            if (theta1 > -1e-7 && theta1 < 1e-7)
                break;
            theta0 -= theta1;
        }

        // At the equator theta = 0, giving 2*scaleX/semiMajor = 4/sqrt(pi(4+pi)), about 0.845.
        return scaleX * (1+Math.cos(theta0)) / (semiMajor * cosLat);
    }

    public void forward(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        while (numCoords-- > 0) {
            double lon = AngularUnit.radian.convertClipX(srcCoords[srcOff++],angularUnit);
            // Latitude is taken in radians; its half is the starting guess for theta.
            double lat = AngularUnit.radian.convertClipY(srcCoords[srcOff++],angularUnit);

            // find theta
            double theta0 = lat/2.0;
            // (2 + pi/2) * sin(lat)
            double lp = 3.5707963267948966 * Math.sin(lat);

            // iterate to solve for theta
            for ( ; ; ) {// calc increment each iteration until it tends to zero
                double sinth0 = Math.sin(theta0),
                       costh0 = Math.cos(theta0);
                double theta1 = (theta0 + sinth0 * (costh0 + 2.0) - lp) / (2.0 * (costh0) * (1+costh0));
                // Output is written only once the step is under 1e-7, so theta0 is the converged
                // value from the previous pass.
                if (theta1 > -1e-7 && theta1 < 1e-7)
                {
                    // At the equator theta is 0, so x = 2*scaleX times the longitude offset and y
                    // = 0.
                    double x = scaleX * (lon - originLonRad) * (1+costh0);
                    double y = scaleY * sinth0;

                    dstCoords[dstOff++] = linearUnit.convert(x,axisUnit);
                    dstCoords[dstOff++] = linearUnit.convert(y,axisUnit);
                    break;
                }
                theta0 -= theta1;
            }

        }
    }

    public void inverse(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        while (numCoords-- > 0) {
            double x = axisUnit.convert(srcCoords[srcOff++],linearUnit);
            double y = axisUnit.convert(srcCoords[srcOff++],linearUnit);

            // find theta
            double theta0 = Math.asin(MathUtil.clip(y/scaleY,-1.0,1.0));

            // find lp
            double costh = Math.cos(theta0);
            // Evaluates the same equation forward iterates on, solved directly for sin(lat).
            double lp = (theta0 + Math.sin(theta0) * (costh + 2.0)) / 3.5707963267948966;

            double lat = Math.asin(MathUtil.clip(lp,-1.0,1.0));
            // Divides by the same (1 + cos theta) factor forward multiplied by, restoring the
            // longitude offset.
            double lon = originLonRad + (x / (scaleX * (1 + costh)));

            dstCoords[dstOff++] = angularUnit.convert(lon,AngularUnit.radian);
            dstCoords[dstOff++] = angularUnit.convert(lat,AngularUnit.radian);
        }
    }
}
