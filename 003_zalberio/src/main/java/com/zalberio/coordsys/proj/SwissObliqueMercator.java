/*
 * Projects geographic coordinates with an ellipsoidal oblique Mercator and back. Geodetic latitude
 * is first mapped onto a sphere of radius radiusM through etaCoef and logOffset. The sphere is
 * then rotated so the origin lies on the equator of an oblique grid, where a Mercator formula is
 * applied. Construction or init stores the origin and offsets and calls computeConstants, whose
 * fields forward, inverse and getScaleFactor read, so it must run after setUnits and before any
 * conversion. inverse reverses forward, solving the latitude iteratively.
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

public class SwissObliqueMercator extends MIProProjection
{
    /** This is the geographic coordinates of the origin of the projection.
     * The x component represents the longitude of the origin of the
     * projection. The y component represents the latitude of the origin of
     * the projection.
     */
    private DoublePoint origin;

    /** This is the false easting. */
    private double falseEasting;

    /** This is the false northing. */
    private double falseNorthing;

    private double eccentricity;
    private double halfEccentricity;
    private double centerLongitudeRad;
    private double centerLatitudeRad;
    /**
     * Sphere exponent α = sqrt(1 + e2/(1 − e2)·cos⁴φ0). Longitude differences are multiplied by it
     * in forward and divided by it in inverse.
     */
    private double etaCoef;
    private double halfEta;
    private double inverseEta;
    /**
     * sin b0 = sin φ0 / etaCoef, clipped to [−1, 1], is the origin's latitude on the sphere, and
     * cosChi holds cos b0. Together they define the rotation to the oblique grid.
     */
    private double sinLatOverEta;
    private double cosChi;
    /**
     * Sphere radius a·sqrt(1 − e2)/(1 − e²sin²φ0), which scales both grid axes.
     */
    private double radiusM;
    private double halfRadius;
    private double inverseRadius;
    /**
     * Constant that makes the origin latitude φ0 map exactly to b0 on the sphere. It is 0 when φ0
     * or b0 is at a pole.
     */
    private double logOffset;

    public SwissObliqueMercator()
    {
        super("SwissObliqueMercator");
    }

    public SwissObliqueMercator(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid e,
        DoublePoint origin, double falseeasting, double falsenorthing)
    {
        this();
        setUnits(angularUnit, linearUnit, e);
        this.origin = new DoublePoint(origin);
        this.falseEasting = falseeasting;
        this.falseNorthing = falsenorthing;
        computeConstants();
    }

    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid e, ParamList pl)
        throws Exception
    {
        setUnits(angularUnit, linearUnit, e);
        this.origin = new DoublePoint(pl.getParamList("origin"));
        this.falseEasting = pl.getDouble("falseeasting");
        this.falseNorthing = pl.getDouble("falsenorthing");
        computeConstants();
    }

    public ParamList getParamList()
    {
        ParamList pl = new ParamList();
        pl.put("origin", origin.getParamList());
        pl.put("falseeasting", falseEasting);
        pl.put("falsenorthing", falseNorthing);
        return pl;
    }

    public String getWellKnownText()
    {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],").append(
            "PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],").append(
            "PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("],").append(
            "PARAMETER[\"False_Easting\",").append(falseEasting).append("],").append(
            "PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
    }

    /**
     * Equality requires matching units and ellipsoid and exactly equal origin and offsets.
     */
    public boolean equals(Projection o)
    {
        if(o instanceof SwissObliqueMercator)
        {
            SwissObliqueMercator som = (SwissObliqueMercator)o;
            return (sameUnitsAndEllipsoid(som) && origin.equals(som.origin)
                    && falseEasting == som.falseEasting && falseNorthing == som.falseNorthing);
        }
        return false;
    }

    public int getType()
    {
        return 25;
    }

    /**
     * The order is origin longitude, origin latitude, false easting, false northing, each
     * converted into the requested units. Unlike Stereographic, there is no scale factor entry.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        return new double[] {angularUnit.convert(origin.x, this.angularUnit),
            angularUnit.convert(origin.y, this.angularUnit),
            linearUnit.convert(falseEasting, this.linearUnit),
            linearUnit.convert(falseNorthing, this.linearUnit)};
    }

    private void computeConstants()
    {
        centerLongitudeRad = AngularUnit.radian.convertClipX(origin.x, angularUnit);
        centerLatitudeRad = AngularUnit.radian.convertClipY(origin.y, angularUnit);
        eccentricity = ellipsoid.getEccentricity();
        halfEccentricity = eccentricity / 2.0;
        // Holds cos φ0 itself; etaCoef raises it to the fourth power.
        double cosLatRadSquared = Math.cos(centerLatitudeRad);
        double sinLatRadClipped = Math.sin(centerLatitudeRad);
        double tmpValue = eccentricity * sinLatRadClipped;
        radiusM = ellipsoid.getSemiMajorAxis() *
                    Math.sqrt(1.0 - ellipsoid.e2())
                    / (1.0 - (tmpValue * tmpValue));
        halfRadius = radiusM / 2.0;
        inverseRadius = 1.0 / radiusM;
        etaCoef = Math.sqrt(1.0 + ((ellipsoid.e2() /
                (1.0 - ellipsoid.e2())) *
                (Math.pow(cosLatRadSquared, 4))));
        halfEta = etaCoef / 2;
        inverseEta = 1.0 / etaCoef;
        sinLatOverEta = sinLatRadClipped / etaCoef;
        sinLatOverEta = MathUtil.clip(sinLatOverEta, -1.0, 1.0);
        cosChi = Math.cos(Math.asin(sinLatOverEta));
        // At a pole the logarithms below would divide by zero, so logOffset falls back to 0.
        if(sinLatRadClipped != 1.0 && sinLatRadClipped != -1.0 &&
                    sinLatOverEta != 1.0 && sinLatOverEta != -1.0)
        {
            // K = ½[ln((1+sin b0)/(1−sin b0)) − α·ln((1+sin φ0)/(1−sin φ0)) + α·e·ln((1+e sin
            // φ0)/(1−e sin φ0))]. Fed into k3 at φ = φ0, the α terms cancel and k3 = atanh(sin
            // b0), so 2(atan(e^k3) − π/4) returns b0.
            logOffset = Math.log((1.0 + sinLatOverEta) / (1.0 - sinLatOverEta)) -
                            (etaCoef * Math.log((1.0 + sinLatRadClipped) /
                            (1.0 - sinLatRadClipped))) +
                            ((etaCoef * eccentricity) *
                            Math.log((1.0 + tmpValue) / (1.0 - tmpValue)));
            logOffset /= 2.0;
        }
        else
            logOffset = 0.0;
    }

    /**
     * The point scale is 1/cos of the oblique latitude, found exactly as in forward. On the
     * oblique equator y1 = 0 and the scale is 1; where the cosine is zero, 1e9 is returned.
     */
    public double getScaleFactor(double x, double y)
    {
        x = AngularUnit.radian.convertClipX(x, angularUnit);
        y = AngularUnit.radian.convertClipY(y, angularUnit);
        double sinLatRadClipped = Math.sin(y);
        double tmpValue = eccentricity * sinLatRadClipped;
        double newLatRad;
        // Maps geodetic latitude to spherical latitude b: k3 is the spherical isometric latitude,
        // and 2(atan(e^k3) − π/4) turns it back into a latitude. At ±90° the logarithms are
        // undefined, so the latitude passes through unchanged.
        if(sinLatRadClipped != 1.0 && sinLatRadClipped != -1.0)
        {
            double k1 = (1.0 + sinLatRadClipped) / (1.0 - sinLatRadClipped);
            double k2 = (1.0 + tmpValue) / (1.0 - tmpValue);
            double k3 = (halfEta * (Math.log(k1) - (eccentricity * Math.log(k2)))) + logOffset;
            newLatRad = 2.0 * (Math.atan(Math.exp(k3)) - 0.7853981633974483);
        }
        else
            newLatRad = y;
        double A = etaCoef * (x - centerLongitudeRad);
        double sinNewLatRad = Math.sin(newLatRad);
        double cosNewLatRad = Math.cos(newLatRad);
        double cosA = Math.cos(A);
        double y1 = MathUtil.clip((cosChi * sinNewLatRad) -
                           (sinLatOverEta * cosNewLatRad * cosA), -1.0, 1.0);
        double cosy1 = Math.cos(Math.asin(y1));
        return cosy1 == 0 ? 1.0E9 : 1.0 / cosy1;
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints)
    {
        while(numPoints-- > 0)
        {
            double x = src[srcOffset++];
            x = AngularUnit.radian.convertClipX(x, angularUnit);
            double y = src[srcOffset++];
            y = AngularUnit.radian.convertClipY(y, angularUnit);
            double sinLatRadClipped = Math.sin(y);
            double tmpValue = eccentricity * sinLatRadClipped;
            double newLatRad;
            if(sinLatRadClipped != 1.0 && sinLatRadClipped != -1.0)
            {
                double k1 = (1.0 + sinLatRadClipped) / (1.0 - sinLatRadClipped);
                double k2 = (1.0 + tmpValue) / (1.0 - tmpValue);
                double k3 = (halfEta * (Math.log(k1) - (eccentricity * Math.log(k2)))) + logOffset;
                newLatRad = 2.0 * (Math.atan(Math.exp(k3)) - 0.7853981633974483);
            }
            else
                newLatRad = y;
            // A is the spherical longitude measured from the origin meridian, scaled by etaCoef.
            double A = etaCoef * (x - centerLongitudeRad);
            double sinNewLatRad = Math.sin(newLatRad);
            double cosNewLatRad = Math.cos(newLatRad);
            double sinA = Math.sin(A);
            double cosA = Math.cos(A);
            // y1 is the sine of the latitude in the oblique grid after rotating by b0. Clipping
            // keeps asin safe from rounding.
            double y1 = MathUtil.clip((cosChi * sinNewLatRad) -
                               (sinLatOverEta * cosNewLatRad * cosA), -1.0, 1.0);
            double cosy1 = Math.cos(Math.asin(y1));
            // x1 and r1 give the oblique longitude through atan2. At the origin x1 = 0 and r1 =
            // sin²b0 + cos²b0 = 1, so xx = 0; y1 = 0 gives yy = 0, placing the origin at the false
            // offsets.
            double x1 = cosNewLatRad * sinA;
            double r1 = (sinLatOverEta * sinNewLatRad) +
                        (cosChi * cosNewLatRad * cosA);
            double xx = ((x1 == 0.0) && (r1 == 0.0)) ? 0.0 : Math.atan2(x1, r1);
            double yy;
            // The northing R·atanh(y1) diverges at y1 = ±1, so ±1e9 is substituted.
            if(y1 == 1.0)
                yy = 1.0E9;
            else if(y1 == -1.0)
                yy = -1.0E9;
            else
                yy = halfRadius * Math.log((1.0 + y1) / (1.0 - y1));
            // Easting is R times the oblique longitude. Both axes go from axisUnit to linearUnit
            // before the false offsets are added.
            dst[dstOffset++] = falseEasting + linearUnit.convert(radiusM * xx, axisUnit);
            dst[dstOffset++] = falseNorthing + linearUnit.convert(yy, axisUnit);
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints)
    {
        while(numPoints-- > 0)
        {
            double x,y;
            x = src[srcOffset++];
            x -= falseEasting;
            x = axisUnit.convert(x, linearUnit);
            y = src[srcOffset++];
            y -= falseNorthing;
            y = axisUnit.convert(y, linearUnit);
            // Grid coordinates are reduced to the unit sphere. g = 2(atan(e^y) − π/4) then inverts
            // the Mercator northing to the oblique latitude.
            x *= inverseRadius;
            y *= inverseRadius;
            double g = 2.0 * (Math.atan(Math.exp(y)) - 0.7853981633974483);
            double sinX = Math.sin(x);
            double cosX = Math.cos(x);
            double sinG = Math.sin(g);
            double cosG = Math.cos(g);
            // Rotates back by b0: tmp is sin b on the sphere, and numLong with denLong give the
            // spherical longitude through atan2.
            double tmp = (cosChi * sinG) + (sinLatOverEta * cosG * cosX);
            tmp = MathUtil.clip(tmp, -1.0, 1.0);
            double asinTmp = Math.asin(tmp);
            double coshq = Math.cos(asinTmp);
            double numLong = cosG * sinX;
            double denLong = (-sinLatOverEta * sinG) + (cosChi * cosG * cosX);
            double xx = ((numLong == 0.0) && (denLong == 0.0)) ? 0.0 : Math.atan2(numLong,
                denLong);
            double yy;
            // The latitude is iterated only off the poles of the sphere; at tmp = ±1 the spherical
            // latitude asinTmp is used as it stands.
            if((tmp != 1.0) && (tmp != -1.0))
            {
                // absy is the geodetic isometric latitude, recovered by undoing logOffset and
                // etaCoef. The loop solves the implicit eccentricity term by fixed-point
                // iteration, starting from the origin latitude and stopping once successive values
                // differ by at most 1e-9 radians.
                double absy = (0.5 * Math.log((1 + tmp) / (1 - tmp)) - logOffset) * inverseEta;
                double L;
                yy = centerLatitudeRad;
                // Iterate the geodetic latitude until it converges
                do
                {
                    L = yy;
                    double sinLatEcc = eccentricity * Math.sin(yy);
                    yy = 2.0 * (Math.atan(Math.exp(absy + (halfEccentricity * Math.log((1.0
                        + sinLatEcc) / (1.0 - sinLatEcc)))))
                        - 0.7853981633974483);
                }
                while(Math.abs(yy - L) > 1e-9);
            }
            else
                yy = asinTmp;
            // The spherical longitude difference is divided by etaCoef and added to the origin
            // longitude, undoing A from forward. Results are converted from radians into
            // angularUnit.
            xx = centerLongitudeRad + (inverseEta * xx);
            dst[dstOffset++] = angularUnit.convert(xx, AngularUnit.radian);
            dst[dstOffset++] = angularUnit.convert(yy, AngularUnit.radian);
        }
    }
}
