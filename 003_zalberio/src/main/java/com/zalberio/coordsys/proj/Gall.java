/*
 * Implements the Gall projection on a sphere whose radius is the ellipsoid's semi-major axis: x =
 * a (lambda - lambda0) / sqrt 2 and y = a (1 + sqrt 2 / 2) tan(phi / 2). computeConstants runs
 * from the full constructor or from init after setUnits, and fills xScale, yScale and the central
 * meridian in radians for forward, inverse and getScaleFactor. inverse uses the closed form phi =
 * 2 atan(y / yScale). Points move through flat arrays as (longitude, latitude) and (x, y) pairs.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

public class Gall extends MIProProjection
{
    /**
     * Central meridian as given, in the projection's angular unit; centralMeridian holds it in
     * radians.
     */
    private double originLongitude;
    private double centralMeridian;
    private double sqrtTwo;
    private double xScale;
    private double yScale;



    /**
     * Constants stay zero until init runs.
     */
    public Gall()
    {
        super("Gall");
    }



    public Gall(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, double originLongitude)
    {
        this();
        this.setUnits(angularUnit,linearUnit,ellipsoid);
        this.originLongitude = originLongitude;
        this.computeConstants();
    }



    /**
     * Reads originlongitude, the key getParamList writes; setUnits must run first because
     * computeConstants reads the ellipsoid.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList paramList)
            throws Exception
    {
        this.setUnits(angularUnit,linearUnit,ellipsoid);
        this.originLongitude = paramList.getDouble("originlongitude");
        this.computeConstants();

    }



    public ParamList getParamList()
    {
        ParamList paramList = new ParamList();
        paramList.put("originlongitude",this.originLongitude);
        return paramList;
    }



    public String getWellKnownText()
    {
        return new StringBuffer().append("PROJECTION[\"").append(this.getName()).append("\"],").
               append("PARAMETER[\"Central_Meridian\",").append(this.originLongitude).append("]").toString();
    }



    /**
     * Equal only to another Gall with the same units and ellipsoid and an exactly equal origin
     * longitude.
     */
    public boolean equals(Projection projection)
    {
        if ( projection instanceof Gall )
        {
            Gall gall = (Gall)projection;
            return (
                super.sameUnitsAndEllipsoid(gall) &&
                this.originLongitude == gall.originLongitude);
        }
        return false;
    }



    public int getType()
    {
        return 17;
    }



    /**
     * Converts the origin longitude from this projection's angular unit into the requested one.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        return new double[] {angularUnit.convert(this.originLongitude,super.angularUnit)};
    }



    /**
     * Example: for a = 1, xScale is about 0.7071 and yScale about 1.7071, so latitude 90 degrees
     * maps to y = yScale, since tan 45 degrees = 1.
     */
    private void computeConstants()
    {
        double semiMajorAxis = super.ellipsoid.a();
        this.sqrtTwo = Math.sqrt(2.0);
        this.xScale  = semiMajorAxis / this.sqrtTwo;
        this.yScale  = semiMajorAxis * (1.0 + this.sqrtTwo / 2.0);
        this.centralMeridian = AngularUnit.radian.convertClipX(this.originLongitude,super.angularUnit);
    }



    /**
     * Returns 1 / (sqrt 2 cos phi), about 0.707 at the equator and 1 at 45 degrees where cos phi =
     * 1 / sqrt 2; longitude is ignored, and a cos phi of exactly zero returns 1.0e+9 instead of
     * dividing.
     */
    public double getScaleFactor(double meridianInExternalUnit,double parallelInExternalUnit)
    {
        double scaleFactor;

        double cosPhi = Math.cos(AngularUnit.radian.convertClipY(parallelInExternalUnit,super.angularUnit));
        if ( cosPhi == 0.0 )
        {
            // At a pole
            scaleFactor = 1.0e+9;
        }
        else
        {
            // Not at a pole
            scaleFactor = 1.0 / (this.sqrtTwo * cosPhi);
        }
        return scaleFactor;
    }



    public void forward(double[] source, int sourceOffset, double[] target, int targetOffset, int number)
    {
        while ((number--) > 0)
        {
            double meridian = AngularUnit.radian.convertClipX(source[sourceOffset++],super.angularUnit);
            double parallel = AngularUnit.radian.convertClipY(source[sourceOffset++],super.angularUnit);
            // The longitude offset is in radians, so x grows linearly with it.
            double x = (meridian - this.centralMeridian) * this.xScale;
            double y = Math.tan(parallel / 2.0) * this.yScale;
            // Converts from axisUnit into the projection's linear unit.
            x = super.linearUnit.convert(x,super.axisUnit);
            y = super.linearUnit.convert(y,super.axisUnit);
            target[targetOffset++] = x;
            target[targetOffset++] = y;
        }
    }



    public void inverse(double[] source, int sourceOffset, double[] target, int targetOffset, int number)
    {
        while ((number--) > 0)
        {
            double x = super. axisUnit.convert(source[sourceOffset++],super.linearUnit);
            double y = super. axisUnit.convert(source[sourceOffset++],super.linearUnit);
            // atan returns within plus or minus pi/2, and doubling it undoes tan(phi / 2).
            double parallel = Math.atan(y / this.yScale) * 2.0;
            double meridian = this.centralMeridian + x / this.xScale;
            meridian = angularUnit.convert(meridian,AngularUnit.radian);
            parallel = angularUnit.convert(parallel,AngularUnit.radian);
            target[targetOffset++] = meridian;
            target[targetOffset++] = parallel;
        }
    }
}
