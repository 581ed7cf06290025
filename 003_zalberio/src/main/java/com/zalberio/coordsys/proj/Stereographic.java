/*
 * Projects geographic coordinates onto an ellipsoidal stereographic plane and back, around one
 * centre that may be a pole or any other latitude. The constructor or init stores the origin, the
 * scale factor and the false offsets, then calls computeConstants. That method derives the radian
 * centre, the conformal latitude of the centre, two radius scales and the coefficients of the
 * inverse series. forward, inverse and getScaleFactor only read these values, so computeConstants
 * must run after setUnits and before any conversion. A south-polar centre is mirrored onto the
 * north pole by negating coordinates on the way in and again on the way out.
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

public class Stereographic extends MIProProjection
{
    /** This is the geographic coordinates of the origin of the projection. */
    private DoublePoint origin;

    /** This is the scale factor at the origin; 0.0 is treated as 1.0. */
    private double scaleFactor;

    /** This is the false easting. */
    private double falseEasting;

    /** This is the false northing. */
    private double falseNorthing;

    /**
     * First eccentricity of the ellipsoid, used in the conformal-latitude terms.
     */
    private double eccentricity;
    /**
     * Centre longitude in radians. It is negated for a south-polar centre, to match the negated
     * longitudes in forward and inverse.
     */
    private double centerLongitudeRad;
    /**
     * Equals 2·a·k·cos φ0 / sqrt(1 − e²sin²φ0) for an oblique centre. It is 0 for a polar centre,
     * where scaleCoefficient is used in its place.
     */
    private double polarScale;
    /**
     * Conformal latitude χ0 of the centre. Before the series step, inverse returns it for a point
     * that sits at the false origin.
     */
    private double conformalCenterLat;
    private double sinConformalCenter;
    private double cosConformalCenter;
    /**
     * Equals 2·a·k / sqrt((1+e)^(1+e)·(1−e)^(1−e)). With e = 0 the root is 1, so the value is
     * 2·a·k.
     */
    private double scaleCoefficient;
    /**
     * seriesL to seriesO are the coefficients of a cubic in cos 2χ. Inverse multiplies that cubic
     * by sin 2χ to turn conformal latitude χ into geodetic latitude.
     */
    private double seriesL;
    private double seriesM;
    private double seriesN;
    private double seriesO;

    /**
     * Set by computeConstants when the centre lies at either pole. atSouthPole also selects the
     * mirrored handling.
     */
    private boolean atPole;
    private boolean atSouthPole;

    public Stereographic()
    {
        super("Stereographic");
    }

    public Stereographic(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid e, DoublePoint origin,
        double scalefactor, double falseeasting, double falsenorthing)
    {
        this();
        setUnits(angularUnit, linearUnit, e);
        this.origin = new DoublePoint(origin);
        this.scaleFactor = scalefactor;
        this.falseEasting = falseeasting;
        this.falseNorthing = falsenorthing;
        computeConstants();
    }

    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid e, ParamList pl)
        throws Exception
    {
        setUnits(angularUnit, linearUnit, e);
        this.origin = new DoublePoint(pl.getParamList("origin"));
        this.scaleFactor = pl.getDouble("scalefactor");
        this.falseEasting = pl.getDouble("falseeasting");
        this.falseNorthing = pl.getDouble("falsenorthing");
        computeConstants();
    }

    public ParamList getParamList()
    {
        ParamList pl = new ParamList();
        pl.put("origin", origin.getParamList());
        pl.put("scalefactor", scaleFactor);
        pl.put("falseeasting", falseEasting);
        pl.put("falsenorthing", falseNorthing);
        return pl;
    }

    /**
     * Builds WKT-style PROJECTION and PARAMETER clauses from the stored values, in the stored
     * units and without any conversion.
     */
    public String getWellKnownText()
    {
        return new StringBuffer().append("PROJECTION[\"").append(getName()).append("\"],").append(
            "PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],").append(
            "PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("],").append(
            "PARAMETER[\"Scale_Factor\",").append(scaleFactor).append("],").append(
            "PARAMETER[\"False_Easting\",").append(falseEasting).append("],").append(
            "PARAMETER[\"False_Northing\",").append(falseNorthing).append("]").toString();
    }

    /**
     * Two instances match only when units, ellipsoid and every stored parameter are exactly equal;
     * the doubles are compared with ==.
     */
    public boolean equals(Projection o)
    {
        if(o instanceof Stereographic)
        {
            Stereographic st = (Stereographic)o;
            return (sameUnitsAndEllipsoid(st) && origin.equals(st.origin) && scaleFactor == st.scaleFactor
                && falseEasting == st.falseEasting && falseNorthing == st.falseNorthing);
        }
        return false;
    }

    public int getType()
    {
        return 20;
    }

    /**
     * Returns origin longitude, origin latitude, scale factor, false easting and false northing in
     * that order. Angles and offsets are converted into the requested units, and the scale factor
     * is passed as stored.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        return new double[] {angularUnit.convert(origin.x, this.angularUnit),
            angularUnit.convert(origin.y, this.angularUnit), scaleFactor,
            linearUnit.convert(falseEasting, this.linearUnit),
            linearUnit.convert(falseNorthing, this.linearUnit)};
    }

    private void computeConstants()
    {
        centerLongitudeRad = AngularUnit.radian.convertClipX(origin.x, angularUnit);
        eccentricity = ellipsoid.getEccentricity();
        double centerLatitude = AngularUnit.radian.convertClipY(origin.y, angularUnit);
        double numExp1 = Math.cos(centerLatitude);
        atSouthPole = false;
        atPole = false;
        // A centre with zero cosine, or a stored latitude of magnitude 90, counts as polar.
        // numExp1 is forced to 0, so polarScale becomes 0 and the polar branches use
        // scaleCoefficient instead.
        if(numExp1 == 0 || Math.abs(origin.y) == 90.0)
        {
            numExp1 = 0;
            atPole = true;
            // A south-polar centre is flipped onto the north pole here. forward and inverse negate
            // each point the same way, so one set of north-polar formulas serves both poles.
            if(origin.y < 0.0)
            {
                atSouthPole = true;
                centerLongitudeRad = -centerLongitudeRad;
                centerLatitude = -centerLatitude;
            }
        }
        double temp = eccentricity * Math.sin(centerLatitude);
        double sf = scaleFactor;
        if(sf == 0.0)
            sf = 1.0;
        double denominatorExp1 = Math.sqrt(1.0 - temp * temp);
        polarScale = 2.0 * ellipsoid.getSemiMajorAxis() * sf * (numExp1 / denominatorExp1);
        // χ0 = 2·atan(tan(π/4 + φ0/2)·((1 − e sin φ0)/(1 + e sin φ0))^(e/2)) − π/2. With e = 0 the
        // power is 1, so χ0 equals φ0.
        conformalCenterLat = 2.0 * Math.atan(Math.tan((0.7853981633974483) +
                (centerLatitude / 2.0)) *
                Math.pow(((1.0 - temp) / (1 + temp)),
                         (eccentricity / 2.0))) -
                        1.5707963267948966;
        sinConformalCenter = Math.sin(conformalCenterLat);
        cosConformalCenter = Math.cos(conformalCenterLat);
        double denominatorExp2 =
                Math.sqrt(Math.pow((1.0 + eccentricity),
                                   (1.0 + eccentricity)) *
                          Math.pow((1.0 - eccentricity),
                                   (1.0 - eccentricity)));
        scaleCoefficient = 2.0 * ellipsoid.getSemiMajorAxis() * sf / denominatorExp2;
        // Series coefficients for turning a conformal latitude back into a geodetic one
        double e2Squared = ellipsoid.e2() *
                ellipsoid.e2();
        double e2Cubed = ellipsoid.e2() *
                e2Squared;
        double e2Quartic = e2Squared * e2Squared;
        double a2 = (ellipsoid.e2() / 2.0) +
                ((5.0 * e2Squared) / 24.0) + (e2Cubed / 12.0) + ((13.0 * e2Quartic) / 360.0);
        double a4 = ((7.0 * e2Squared) / 48.0) + ((29.0 * e2Cubed) / 240.0) + ((811.0 * e2Quartic) / 11520.0);
        double a6 = ((7.0 * e2Cubed) / 120.0) + ((81.0 * e2Quartic) / 1120.0);
        double a8 = (4279.0 * e2Quartic) / 161280.0;
        // Writing sin 4χ, sin 6χ and sin 8χ as sin 2χ times powers of c = cos 2χ turns a2·sin2χ +
        // a4·sin4χ + a6·sin6χ + a8·sin8χ into sin2χ·(L + M·c + N·c² + O·c³). That gives L = a2 −
        // a6, M = 2a4 − 4a8, N = 4a6 and O = 8a8.
        seriesL = a2 - a6;
        seriesM = 2.0 * a4 - (4.0 * a8);
        seriesN = 4.0 * a6;
        seriesO = 8.0 * a8;
    }

    public double getScaleFactor(double x, double y)
    {
        // The latitude is clipped to ±89.9999 on conversion, which keeps cos y, and so m, away
        // from zero in the divisions below.
        y = AngularUnit.radian.convertClip(y, angularUnit, -89.9999, 89.9999);
        if(atSouthPole)
            y = -y;
        double temp = Math.sin(y);
        temp *= eccentricity;
        double cosLat = Math.cos(y);
        double denominatorExp1 = Math.sqrt(1.0 - temp * temp);
        // m = cos φ / sqrt(1 − e²sin²φ). The point scale is the projected radius divided by a·m.
        double m = cosLat / denominatorExp1;
        double newLatRad,newLongRad;
        // For a polar centre the scale is scaleCoefficient·t / (a·m), where t is the same polar
        // term that forward uses; x is not read here.
        if(atPole)
        {
            double t = Math.pow((1 - temp) / (1 + temp),eccentricity / 2.0);
            t = Math.tan((0.7853981633974483) - (y / 2.0)) / t;
            double denominatorExp2 = scaleCoefficient * t;
            double r = ellipsoid.getSemiMajorAxis() * m;
            return denominatorExp2 / r;
        }
        newLatRad = 2.0 * Math.atan(Math.tan((0.7853981633974483) + (y / 2.0)) *
                Math.pow(((1.0 - temp) / (1 + temp)),(eccentricity / 2.0))) -
                        1.5707963267948966;
        double tempSinLatRad = Math.sin(newLatRad);
        double tempCosLatRad = Math.cos(newLatRad);
        newLongRad = AngularUnit.radian.convertClipX(x, angularUnit);
        double tempDenominator = cosConformalCenter * (1.0 + (sinConformalCenter * tempSinLatRad) +
                (cosConformalCenter * tempCosLatRad * Math.cos(newLongRad - centerLongitudeRad)));
        double scaleRec;
        // At the point opposite the centre the denominator is zero, so a radius of 1e9 is used, as
        // in forward.
        if(tempDenominator == 0.0)
            scaleRec = 1.0E9;
        else
            scaleRec = polarScale / tempDenominator;
        return (scaleRec * tempCosLatRad) / (ellipsoid.getSemiMajorAxis() * m);
    }

    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints)
    {
        while(numPoints-- > 0)
        {
            double lon = src[srcOffset++];
            lon = AngularUnit.radian.convertClipX(lon, angularUnit);
            double lat = src[srcOffset++];
            lat = AngularUnit.radian.convertClipY(lat, angularUnit);
            // Mirrors the input for a south-polar centre. The polar branch mirrors x and y back
            // after projecting.
            if(atSouthPole)
            {
                lon = -lon;
                lat = -lat;
            }
            double SinLat = Math.sin(lat);
            double esx = SinLat * eccentricity;
            double deltaL = lon - centerLongitudeRad;
            double sinDeltaL = Math.sin(deltaL);
            double cosDeltaL = Math.cos(deltaL);
            double x,y;
            // Polar case: ρ = scaleCoefficient·tan(π/4 − φ/2)/((1 − e sin φ)/(1 + e sin φ))^(e/2),
            // x = ρ sin Δλ and y = −ρ cos Δλ. The pole therefore maps to the false origin, and the
            // centre meridian runs toward negative y.
            if(atPole)
            {
                double temp1 = Math.pow(((1 - esx) / (1 + esx)),(eccentricity / 2.0));
                temp1 = Math.tan((0.7853981633974483) - (lat / 2.0)) / temp1;
                double temp2 = scaleCoefficient * temp1;
                x = temp2 * sinDeltaL;
                y = -temp2 * cosDeltaL;
                if(atSouthPole)
                {
                    x = -x;
                    y = -y;
                }
            }
            else
            {
                // Traced at the centre itself, φ = φ0 and Δλ = 0 give χ = χ0 and a denominator of
                // 2·cos χ0. Then y = ρ(cos χ0 sin χ0 − sin χ0 cos χ0) = 0 and x = 0, so the centre
                // lands on the false origin.
                double tanterm = Math.tan((0.7853981633974483) + (lat / 2.0)) *
                        Math.pow(((1.0 - esx) / (1 + esx)),(eccentricity / 2.0));
                double latTemp = 2.0 * Math.atan(tanterm) - 1.5707963267948966;
                double tempSinLatRad = Math.sin(latTemp);
                double tempCosLatRad = Math.cos(latTemp);
                double denominatorExp2 = cosConformalCenter * (1.0 + (sinConformalCenter * tempSinLatRad) +
                        (cosConformalCenter * tempCosLatRad * cosDeltaL));
                double rho;
                // The denominator is zero at the antipode of the centre, where ρ would be
                // unbounded, so 1e9 caps it.
                if(denominatorExp2 != 0.0)
                    rho = polarScale / denominatorExp2;
                else
                    rho = 1.0E9;
                x = rho * tempCosLatRad * sinDeltaL;
                y = rho * ((cosConformalCenter * tempSinLatRad) - (sinConformalCenter * tempCosLatRad * cosDeltaL));
            }
            // x and y are computed in axisUnit and converted to linearUnit. The false values, held
            // in linearUnit, are then added.
            dst[dstOffset++] = falseEasting + linearUnit.convert(x, axisUnit);
            dst[dstOffset++] = falseNorthing + linearUnit.convert(y, axisUnit);
        }
    }

    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int numPoints)
    {
        while(numPoints-- > 0)
        {
            double x,y;
            x = src[srcOffset++];
            // Undoes forward in reverse order: the false offsets are removed in linearUnit before
            // converting to axisUnit.
            x -= falseEasting;
            x = axisUnit.convert(x, linearUnit);
            y = src[srcOffset++];
            y -= falseNorthing;
            y = axisUnit.convert(y, linearUnit);
            if(atSouthPole)
            {
                x = -x;
                y = -y;
            }
            double rho = Math.sqrt((x * x) + (y * y));
            double xlong,xlat;
            // A point at the false origin maps to the centre. xlat is set to the conformal centre
            // latitude, so the series below turns it back into φ0.
            if(rho == 0)
            {
                xlat = conformalCenterLat;
                xlong = centerLongitudeRad;
            }
            else
            {
                if(atPole)
                {
                    // Inverts ρ = scaleCoefficient·t for the polar case; atan2(x, −y) undoes y =
                    // −ρ cos Δλ.
                    xlat = 1.5707963267948966 - (2.0 * Math.atan(rho / (scaleCoefficient)));
                    xlong = centerLongitudeRad + Math.atan2(x, (-y));
                }
                else
                {
                    // ce is the angular distance from the centre on the conformal sphere. The asin
                    // argument is clipped to [−1, 1] so rounding cannot produce NaN.
                    double ce = 2.0 * Math.atan2((rho * cosConformalCenter), polarScale);
                    double firstDenominator = Math.sin(ce);
                    double dlat = Math.cos(ce);
                    xlat = Math.asin(MathUtil.clip((dlat * sinConformalCenter) +
                        ((y * firstDenominator * cosConformalCenter) / rho), -1.0, 1.0));
                    double numerator1 = x * firstDenominator;
                    double numerator2 = (rho * cosConformalCenter * dlat) -
                        (y * sinConformalCenter * firstDenominator);
                    // When both atan2 arguments are zero the direction is undefined, so the centre
                    // meridian is used.
                    if(numerator1 == 0.0 && numerator2 == 0.0)
                        xlong = centerLongitudeRad;
                    else
                        xlong = centerLongitudeRad + Math.atan2(numerator1, numerator2);
                }
            }
            // Converts conformal latitude to geodetic latitude with the series from
            // computeConstants. With e2() = 0 every coefficient is zero and the latitude is left
            // unchanged.
            double C2 = 2.0 * xlat;
            double sinC2 = Math.sin(C2);
            double cosC2 = Math.cos(C2);
            double deltaT = seriesL + (cosC2 * (seriesM + (cosC2 * (seriesN + (cosC2 * seriesO)))));
            xlat += sinC2 * deltaT;
            // Undoes the south-polar mirroring applied at the start of the loop.
            if(atSouthPole)
            {
                xlong = -xlong;
                xlat = -xlat;
            }
            // Radians are converted back into the caller's angularUnit.
            dst[dstOffset++] = angularUnit.convert(xlong, AngularUnit.radian);
            dst[dstOffset++] = angularUnit.convert(xlat, AngularUnit.radian);
        }
    }

}
