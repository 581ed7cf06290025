/*
 * Implements a cylindrical equal-area projection with one standard parallel. x grows linearly with
 * the longitude offset and y with the sine of latitude. initConstants turns the stored central
 * meridian and standard parallel into two axis scales whose product is semiMajor squared, which
 * preserves area. forward and inverse only read those scales, so initConstants must run after
 * setUnits and after the parameters are stored.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

public class CylindricalEqualArea extends MIProProjection {

    private double originLongitude;
    private double stdParallel;
    private double semiMajor;
    private double originLonRad;
    /**
     * Cosine of the standard parallel; it is the scale along every parallel relative to the
     * equator's spacing.
     */
    private double cosStd;
    private double scaleX;
    private double scaleY;



    public CylindricalEqualArea()
    {
        super("Cylindrical Equal-Area");
    }

    public CylindricalEqualArea(AngularUnit angUnit,
                                LinearUnit linUnit,
                                Ellipsoid ellips,
                                double originLongitude,
                                double stdParallel) {
        this();

        setUnits(angUnit,linUnit,ellips);

        this.originLongitude = originLongitude;
        this.stdParallel = stdParallel;

        initConstants();
    }

    public void init(AngularUnit angUnit,
                     LinearUnit linUnit,
                     Ellipsoid ellips,
                     ParamList paramList) throws Exception {
        setUnits(angUnit,linUnit,ellips);
        // These keys match those written by getParamList, so its output can be fed back through
        // init.
        originLongitude = paramList.getDouble("originlongitude");
        stdParallel = paramList.getDouble("stdparallel");

        initConstants();
    }

    public ParamList getParamList()
    {
        ParamList params = new ParamList();
        params.put("originlongitude", originLongitude);
        params.put("stdparallel", stdParallel);
        return params;
    }

    public String getWellKnownText()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("PROJECTION[\"").append(getName()).append("\"],");
        buf.append("PARAMETER[\"Central_Meridian\",").append(originLongitude).append("],");
        buf.append("PARAMETER[\"Standard_Parallel_1\",").append(stdParallel).append("]");
        return buf.toString();
    }

    /**
     * Returns true if the compared projection is of the same type and has
     * the same parameters.
     *
     * @param proj the comparison projection.
     */
    public boolean equals(Projection proj) {
        if (!(proj instanceof CylindricalEqualArea))
            return false;
        else
        {
            CylindricalEqualArea ec = (CylindricalEqualArea) proj;
            return sameUnitsAndEllipsoid(ec)
                    && originLongitude == ec.originLongitude
                    && stdParallel == ec.stdParallel;
        }
    }

    public int getType()
    {
        return 2;
    }

    public double[] getParamArray(AngularUnit angUnit, LinearUnit linUnit)
    {
        return new double[] {angUnit.convert(originLongitude, angularUnit),
                             angUnit.convert(stdParallel, angularUnit)};
    }

    private void initConstants() {
        cosStd = Math.cos(AngularUnit.radian.convertClipY(stdParallel,angularUnit));

        // A standard parallel at a pole would zero the divisor of scaleY, so the equator's cosine
        // of 1.0 is used instead.
        if (cosStd == 0.0)
            cosStd = 1.0;

        semiMajor = ellipsoid.getSemiMajorAxis();
        // scaleX * scaleY = semiMajor^2 for any cosStd, which is what keeps areas unchanged.
        scaleX = semiMajor * cosStd;
        scaleY = semiMajor / cosStd;
        originLonRad = AngularUnit.radian.convertClipX(originLongitude,angularUnit);
    }


    public double getScaleFactor(double lon, double lat)
    {
        // Scale along the parallel is cosStd/cosLat. With standard parallel 30 degrees it is 1 at
        // 30 and 0.866/0.5 = 1.732 at 60; at a pole the large value 1e9 is returned.
        double cosLat = Math.cos(AngularUnit.radian.convertClipY(lat, angularUnit));
        return (cosLat != 0) ? cosStd / cosLat : 1.0e9;
    }

    public void forward(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        while (numCoords-- > 0) {
            double lon = AngularUnit.radian.convertClipX(srcCoords[srcOff++],angularUnit);
            double lat = AngularUnit.radian.convertClipY(srcCoords[srcOff++],angularUnit);
            // The longitude offset is not wrapped, so results depend on what convertClipX returns.
            double x = (lon - originLonRad) * scaleX;
            double y = Math.sin(lat) * scaleY;
            dstCoords[dstOff++] = linearUnit.convert(x,axisUnit);
            dstCoords[dstOff++] = linearUnit.convert(y,axisUnit);
        }
    }

    public void inverse(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords) {
        while (numCoords-- > 0) {
            double x = axisUnit.convert(srcCoords[srcOff++],linearUnit);
            double y = axisUnit.convert(srcCoords[srcOff++],linearUnit);
            double lon = (x / scaleX) + originLonRad;
            // Points above or below the poles' y values are clipped so asin stays defined and they
            // map to the pole.
            double lat = Math.asin(MathUtil.clip(y/scaleY, -1.0, 1.0));
            dstCoords[dstOff++] = angularUnit.convert(lon,AngularUnit.radian);
            dstCoords[dstOff++] = angularUnit.convert(lat,AngularUnit.radian);
        }
    }
}
