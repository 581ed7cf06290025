/*
 * Converts longitude/latitude to Eckert VI plane coordinates and back, on a sphere whose radius is
 * the ellipsoid's semi-major axis. Units and ellipsoid must be set first, by the full constructor
 * or by init. computeConstants reads them to fill radiusScale, yScale and centralMeridian, which
 * forward, inverse and getScaleFactor all share. forward solves theta + sin theta = (1 + pi/2) sin
 * phi by Newton iteration, and inverse undoes it in closed form. Points pass in pairs through flat
 * arrays: angles in the projection's angular unit, coordinates in its linear unit.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;
import com.zalberio.util.MathUtil;

public class EckertVI extends MIProProjection
{
    /**
     * Origin longitude as given, in the projection's angular unit; it feeds parameters, WKT and
     * equality, while centralMeridian holds it in radians.
     */
    private double originLongitude;
    private double semiMajorAxis;
    private double centralMeridian;
    /**
     * Semi-major axis divided by sqrt(2 + pi), the factor shared by both axes; yScale is twice it.
     */
    private double radiusScale;
    private double yScale;



    /**
     * Leaves every constant at zero, so init must run before any transform.
     */
    public EckertVI()
    {
        super("Eckert VI");
    }



    public EckertVI(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, double originLongitude)
    {
        this();
        this.setUnits(angularUnit,linearUnit,ellipsoid);
        this.originLongitude = originLongitude;
        this.computeConstants();
    }



    /**
     * setUnits must come before computeConstants, which reads the ellipsoid and angular unit; the
     * key matches the one getParamList writes.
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
     * Equal only to another EckertVI with the same units and ellipsoid and an exactly equal origin
     * longitude, with no tolerance.
     */
    public boolean equals(Projection projection)
    {
        if ( projection instanceof EckertVI )
        {
            EckertVI eckertVI = (EckertVI)projection;
            return (
                super.sameUnitsAndEllipsoid(eckertVI) &&
                this.originLongitude == eckertVI.originLongitude);
        }
        return false;
    }



    public int getType()
    {
        return 15;
    }



    /**
     * Converts the origin longitude from this projection's angular unit into the requested one.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        return new double[] {angularUnit.convert(this.originLongitude,super.angularUnit)};
    }



    private void computeConstants()
    {
        this.semiMajorAxis = super.ellipsoid.a();
        // sqrt(2 + pi)
        this.radiusScale = this.semiMajorAxis / Math.sqrt(5.141592653589793);
        this.yScale = this.radiusScale * 2.0;
        this.centralMeridian = AngularUnit.radian.convertClipX(this.originLongitude,super.angularUnit);
        return;
    }



    /**
     * Repeats forward's solve for theta and returns the east-west scale radiusScale (1 + cos
     * theta) / (a cos phi); at the equator theta is 0, giving 2 / sqrt(2 + pi), about 0.882.
     */
    public double getScaleFactor(double meridianInExternalUnit,double parallelInExternalUnit)
    {
        // Are we at a pole
        double parallelInRadians = AngularUnit.radian.convertClipY(parallelInExternalUnit,super.angularUnit);
        double cosPhi = Math.cos(parallelInRadians);
        if ( cosPhi != 0.0 )
        {
            // Not at the pole; 2.5707963267948966 is 1 + pi / 2
            double targetSineTheta = 2.5707963267948966 * Math.sin(parallelInRadians);
            double theta = parallelInRadians;
            double cosTheta;
            // Newton step for f(theta) = theta + sin theta - target, whose derivative is 1 + cos
            // theta; starting at theta = phi, the equator has target 0 and stops at once, and so
            // does a pole since pi/2 + 1 equals the target there.
            while (true)
            {
                cosTheta = Math.cos(theta);
                double deltaTheta =
                    (theta + Math.sin(theta) - targetSineTheta) / (1.0 + cosTheta);
                 if ( deltaTheta > -1.0e-7 && deltaTheta < 1.0e-7 )
                 {
                     // Converged
                     break;
                 }
                 theta -= deltaTheta;
            }
            return this.radiusScale * (1.0 + cosTheta) / (this.semiMajorAxis * cosPhi);
        }
        else
        {
            // At a pole
            return 1.0e+9;
        }
    }



    public void forward(double[] source, int sourceOffset, double[] target, int targetOffset, int number)
    {
        while ((number--) > 0)
        {
            double meridian = AngularUnit.radian.convertClipX(source[sourceOffset++],super.angularUnit);
            double parallel = AngularUnit.radian.convertClipY(source[sourceOffset++],super.angularUnit);
            double theta = parallel;
            double targetSineTheta = 2.5707963267948966 * Math.sin(parallel);
            double cosTheta;
            while (true)
            {
                cosTheta = Math.cos(theta);
                double deltaTheta = (theta + Math.sin(theta) - targetSineTheta) / (1.0 + cosTheta);
                 if ( deltaTheta > -1.0e-7 && deltaTheta < 1.0e-7 )
                 {
                     // Converged
                     break;
                 }
                 theta -= deltaTheta;
            }
            // The factor (1 + cos theta) falls from 2 at the equator to 1 at theta = pi/2, so a
            // pole maps to a line half the equator's length.
            double x = this.radiusScale * (meridian - this.centralMeridian) * (1.0 + cosTheta);
            double y = this.yScale * theta;
            // Converts from axisUnit into the projection's linear unit before writing the (x, y)
            // pair.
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
            double x     = super. axisUnit.convert(source[sourceOffset++],super.linearUnit);
            // Clipping theta to plus or minus pi/2 keeps 1 + cos theta at 1 or more, so the
            // longitude division below cannot hit zero.
            double theta = super. axisUnit.convert(source[sourceOffset++],super.linearUnit) / this.yScale;
            theta = MathUtil.clip(theta,-1.5707963267948966,+1.5707963267948966);
            double sineParallel = (theta + Math.sin(theta)) / 2.5707963267948966;
            // The clip keeps rounding from pushing the sine past 1 before asin.
            double parallel = Math.asin(MathUtil.clip(sineParallel,-1.0,+1.0));
            double meridian = this.centralMeridian + x / (this.radiusScale * (1.0 + Math.cos(theta)));
            // Both angles go back into the projection's angular unit and are written as
            // (longitude, latitude).
            meridian = angularUnit.convert(meridian,AngularUnit.radian);
            parallel = angularUnit.convert(parallel,AngularUnit.radian);
            target[targetOffset++] = meridian;
            target[targetOffset++] = parallel;
        }
    }
}
