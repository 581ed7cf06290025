/*
 * Projects with x = R·Δlon·cos(lat) and y = R·lat, where R is the ellipsoid's semi-major axis and
 * Δlon is the radian offset from the origin longitude. It inverts by dividing y by R and x by
 * R·cos(lat). computeDerived caches R and the radian origin after setUnits. Both directions
 * convert between the angular unit and radians and between the axis and linear units.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

public class Sinusoidal extends MIProProjection {
    private double originLongitude;

    private double originLongitudeRad;
    private double radius;

    public Sinusoidal() {
        super("Sinusoidal");
    }

    public Sinusoidal(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, double originLongitude) {
        this();
        setUnits(angularUnit, linearUnit, ellipsoid);
        this.originLongitude = originLongitude;
        computeDerived();
    }

    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList paramList) throws Exception {
        setUnits(angularUnit, linearUnit, ellipsoid);
        originLongitude = paramList.getDouble("originlongitude");
        computeDerived();
    }

    public ParamList getParamList() {
        ParamList paramList = new ParamList();
        paramList.put("originlongitude", originLongitude);
        return paramList;
    }

    public String getWellKnownText() {
      return new StringBuffer()
       .append("PROJECTION[\"").append(getName()).append("\"],")
       .append("PARAMETER[\"Central_Meridian\",").append(originLongitude).append("]")
       .toString();
    }

    public boolean equals(Projection projection) {
        if (projection instanceof Sinusoidal) {
            Sinusoidal _proj = (Sinusoidal) projection;
            return (super.sameUnitsAndEllipsoid(_proj) &&
                    originLongitude == _proj.originLongitude);
        } else {
            return false;
        }
    }

    public int getType() {
        return 16;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[]{
            angularUnit.convert(originLongitude, this.angularUnit),
        };
    }

    private void computeDerived() {
        originLongitudeRad = AngularUnit.radian.convertClipX(originLongitude, angularUnit);
        radius = super.ellipsoid.getSemiMajorAxis();
    }

    /**
     * Returns 1 for every point, without reading x or y.
     */
    public double getScaleFactor(double x, double y) {
        return 1;
    }

    public void forward(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        while (length-- > 0) {
            double lon = AngularUnit.radian.convertClipX(inArray[inOffset++], angularUnit);
            double lat = AngularUnit.radian.convertClipY(inArray[inOffset++], angularUnit);
            // Example: lat = π/3 halves the width, so a Δlon of 0.1 rad gives x = 0.05R, and y is
            // about 1.047R.
            double x = radius * (lon - originLongitudeRad) * Math.cos(lat);
            double y = lat * radius;
            outArray[outOffset++] = linearUnit.convert(x, axisUnit);
            outArray[outOffset++] = linearUnit.convert(y, axisUnit);
        }
    }

    public void inverse(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        while (length-- > 0) {
            double x = axisUnit.convert(inArray[inOffset++], linearUnit);
            double y = axisUnit.convert(inArray[inOffset++], linearUnit);
            // Bounding y bounds the latitude before the cosine is taken.
            y = MathUtil.clip(y, -1e9, 1e9);
            double lat = y / radius;
            double latCos = radius * Math.cos(lat);
            // A zero R·cos(lat) would divide by zero, so the longitude falls back to the origin.
            if (latCos == 0) {
                x = originLongitudeRad;
            }
            else {
                // Example: y = R·π/4 gives lat π/4, and then x = 0.1R gives a Δlon of about 0.1414
                // radians.
                x = originLongitudeRad + x / latCos;
            }
            // Both values are in radians here and are converted into the projection's angular
            // unit.
            outArray[outOffset++] = angularUnit.convert(x, AngularUnit.radian);
            outArray[outOffset++] = angularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
