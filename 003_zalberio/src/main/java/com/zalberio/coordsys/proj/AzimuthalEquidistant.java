/*
 * Implements a polar azimuthal equidistant projection: the plane distance from the chosen pole
 * equals the arc distance on a sphere of radius semiMajor, and the direction follows the longitude
 * offset. initConstants picks the north or south pole from the sign of origin.y. It also derives
 * the limiting circle and latitude bounds from range. forward and inverse only read these fields,
 * so initConstants must run after setUnits and after the parameters are stored.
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

public class AzimuthalEquidistant extends MIProProjection {

    /**
     * Angular radius of the mapped cap around the pole, in angularUnit before initConstants clips
     * it.
     */
    double range;
    DoublePoint origin;

    // The following are derived from init values

    double semiMajor;
    double originLon;
    /**
     * Plane radius of the limiting circle, semiMajor times the clipped range in radians.
     */
    double maxRadius;
    /**
     * Together with maxLat, bounds the latitudes inverse may return: the pole on one side and the
     * pole minus the range on the other.
     */
    double minLat;
    double maxLat;
    /**
     * An origin.y of exactly 0 selects the southern pole.
     */
    boolean northern;

    public AzimuthalEquidistant()
    {
        super("Azimuthal Equidistant");
    }

    public AzimuthalEquidistant(AngularUnit angUnit,
                                LinearUnit linUnit,
                                Ellipsoid ellips,
                                DoublePoint origin,
                                double range)
    {
        this();

        setUnits(angUnit, linUnit, ellips);
        this.origin = new DoublePoint(origin);
        this.range = range;

        initConstants();
    }

    public void init(AngularUnit angUnit,
                     LinearUnit linUnit,
                     Ellipsoid ellips,
                     ParamList paramList) throws Exception
    {
        setUnits(angUnit,linUnit,ellips);

        origin = new DoublePoint(paramList.getParamList("origin"));
        range = paramList.getDouble("range");
        initConstants();
    }

    public ParamList getParamList()
    {
        ParamList params = new ParamList();
        params.put("origin", origin.getParamList());
        params.put("range",range);
        return params;
    }

    public String getWellKnownText()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("PROJECTION[\"").append(getName()).append("\"],");
        buf.append("PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],");
        buf.append("PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("]");
        return buf.toString();
    }

    /**
     * Returns true if the compared projection is of the same type and has
     * the same parameters.
     *
     * @param proj the comparison projection.
     */
    public boolean equals(Projection proj)
    {
        if (!(proj instanceof AzimuthalEquidistant))
            return false;
        else
        {
            AzimuthalEquidistant ae = (AzimuthalEquidistant)proj;
            return sameUnitsAndEllipsoid(ae)
                && origin.equals(ae.origin)
                && range == ae.range;
        }
    }

    public int getType()
    {
        return 5;
    }

    public double[] getParamArray(AngularUnit angUnit, LinearUnit linUnit)
    {
        // The range is converted with the angular unit, like the origin coordinates.
        return new double[] {angUnit.convert(origin.x, angularUnit),
                             angUnit.convert(origin.y, angularUnit),
                             angUnit.convert(range, angularUnit)};
    }

    private void initConstants()
    {
        originLon = AngularUnit.radian.convertClipX(origin.x,angularUnit);
        northern = (origin.y > 0.0) ? true : false;

        semiMajor = ellipsoid.getSemiMajorAxis();

        // Example: a range of 90 degrees gives maxRadius = semiMajor * pi/2, and for the northern
        // case minLat = 0.
        double clippedRange = AngularUnit.radian.convertClip(range, angularUnit, 1.0, 180.0);
        maxRadius = semiMajor * clippedRange;
        if (northern) {
            maxLat = Math.PI / 2.0;
            minLat = Math.PI / 2.0 - clippedRange;
        }
        else {
            maxLat = -Math.PI / 2.0 + clippedRange;
            minLat = -Math.PI / 2.0;
        }
    }


    public double getScaleFactor(double lon, double lat)
    {
        // Returns 1.0 for every point without reading lon or lat.
        return 1.0;
    }

    public void forward(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords)
    {
        while (numCoords-- > 0)
        {
            double lon = AngularUnit.radian.convertClipX(srcCoords[srcOff++], angularUnit);
            double lat = AngularUnit.radian.convertClipY(srcCoords[srcOff++], angularUnit);

            double x;
            double y;

            lon -= originLon;
            if (northern)
            {
                // rho is semiMajor times the colatitude; the central meridian runs down the
                // negative y axis here and up the positive y axis in the southern branch.
                double rho = semiMajor*(Math.PI / 2.0 - lat);
                x = rho * Math.sin(lon);
                y = -rho * Math.cos(lon);
            }
            else
            {
                double rho = semiMajor*(Math.PI / 2.0 + lat);
                x = rho * Math.sin(lon);
                y =  rho * Math.cos(lon);
            }

            // clip it
            double radius = Math.sqrt(x*x + y*y);
            // Points beyond the limiting circle are pulled radially onto it. With a 90-degree
            // range, latitude -30 has rho = semiMajor*2pi/3, so clip = 0.75.
            if (radius > maxRadius)
            {
                double clip = maxRadius / radius;
                x *= clip;
                y *= clip;
            }

            dstCoords[dstOff++] = linearUnit.convert(x, axisUnit);
            dstCoords[dstOff++] = linearUnit.convert(y, axisUnit);
        }
    }

    public void inverse(double[] srcCoords, int srcOff,
                        double[] dstCoords, int dstOff, int numCoords)
    {
        while (numCoords-- > 0)
        {
            double x = axisUnit.convert(srcCoords[srcOff++], linearUnit);
            double y = axisUnit.convert(srcCoords[srcOff++], linearUnit);

            // clip to valid input range
            x = MathUtil.clip(x, -1.0e9, 1.0e9);
            y = MathUtil.clip(y, -1.0e9, 1.0e9);

            // Divides by semiMajor to give the angular distance from the pole in radians.
            double radius = Math.sqrt(x*x + y*y) / semiMajor;
            double bearing;
            // At the pole itself the direction is undefined, so the longitude is taken as
            // originLon.
            if (x == 0 && y == 0)
                bearing = originLon;
            else if (northern)
                bearing = originLon + Math.atan2(x, -y);
            else
                bearing = originLon + Math.atan2(x, y);

            // asin(cos r) equals pi/2 - r for r in [0, pi]; for example, r = pi/3 gives cos 0.5
            // and a latitude of 30 degrees.
            double lat = Math.cos(radius);
            // negate for the southern hemisphere
            if (!northern)
                lat = -lat;

            lat = Math.asin(lat)   ;
            // clip to valid output range
            lat = MathUtil.clip(lat, minLat, maxLat);

            dstCoords[dstOff++] = angularUnit.convert(bearing, AngularUnit.radian);
            dstCoords[dstOff++] = angularUnit.convert(lat, AngularUnit.radian);
        }
    }
}
