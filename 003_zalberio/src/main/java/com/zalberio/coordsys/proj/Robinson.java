/*
 * Maps longitude and latitude to a pseudocylindrical grid by linear interpolation in a table
 * sampled every 5 degrees of latitude. The first column scales the longitude offset into x, and
 * the second column gives y; both are multiplied by fixed multiples of the semi-major axis.
 * computeDerived sets those multiples and the radian origin after setUnits. inverse finds the
 * table band holding |y| and reverses forward's interpolation.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ParamList;

public class Robinson extends MIProProjection {
    private double originLongitude;

    private double originLongitudeRad;
    private double xScale;
    private double yScale;

    /**
     * Row i holds the (x factor, y factor) for latitude 5·i degrees, i = 0..18; row 19 repeats row
     * 18 so that latInt + 1 stays in range when |latitude| is exactly 90.
     */
    private static final double[][] parallelTable = {{1,			0},
						     {.9986,		.062},
						     {.9954,		.124},
						     {.99,		.186},
						     {.9822,		.248},
						     {.973,		.31},
						     {.96,		.372},
						     {.9427,		.434},
						     {.9216,		.4958},
						     {.8962,		.5571},
						     {.8679,		.6176},
						     {.835,		.6769},
						     {.7986,		.7346},
						     {.7597,		.7903},
						     {.7186,		.8435},
						     {.6732,		.8936},
						     {.6213,		.9394},
						     {.5722,		.9761},
						     {.5322,		1},
						     {.5322,		1}};

    public Robinson() {
        super("Robinson");
    }

    public Robinson(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, double originLongitude) {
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
        if (projection instanceof Robinson) {
            Robinson _proj = (Robinson) projection;
            return (super.sameUnitsAndEllipsoid(_proj) &&
                    originLongitude == _proj.originLongitude);
        } else {
            return false;
        }
    }

    public int getType() {
        return 12;
    }

    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[]{
            angularUnit.convert(originLongitude, this.angularUnit),
        };
    }

    /**
     * Runs after setUnits in both the constructor and init because it reads the ellipsoid and
     * angular unit.
     */
    private void computeDerived() {
        double semiMajor = super.ellipsoid.getSemiMajorAxis();
        xScale = .8487 * semiMajor;
        yScale = 1.3523 * semiMajor;
        originLongitudeRad = AngularUnit.radian.convertClipX(originLongitude, angularUnit);
    }

    /**
     * Depends only on latitude y, and x is unused. A zero cosine returns the value 1e9 instead of
     * dividing. Example: 12.5 degrees gives band 2 with dlat .5 and factor (.9954+.99)/2 = .9927,
     * so the result is .8487·.9927/cos(12.5°) ≈ .863.
     */
    public double getScaleFactor(double x, double y) {
        double lat = AngularUnit.degree.convertClipY(y, angularUnit);
        double latCos = Math.cos(AngularUnit.radian.convert(lat, AngularUnit.degree));
        if (latCos == 0) {
            return 1e9;
        } else {
            lat = Math.abs(lat) / 5;
            int latInt = (int) lat;
            double dlat = lat - latInt;
            double a = parallelTable[latInt][0];
            double b = parallelTable[latInt + 1][0];
            return .8487 * (a + dlat * (b - a)) / latCos;
        }
    }

    public void forward(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        // cache units, table and scales in locals before the loop
        AngularUnit degree = AngularUnit.degree;
        AngularUnit radian = AngularUnit.radian;
        AngularUnit angularUnit = this.angularUnit;
        LinearUnit linearUnit = super.linearUnit;
        LinearUnit axisUnit = super.axisUnit;
        double[][] parallelTable = Robinson.parallelTable;
        double xScale = this.xScale;
        double yScale = this.yScale;

	while (length-- > 0) {
            double lon = radian.convertClipX(inArray[inOffset++], angularUnit);
            double lat = degree.convertClipY(inArray[inOffset++], angularUnit);
            // Band index and fraction from |lat|: -37 degrees gives 7.4, so latInt is 7 and dlat
            // is about .4. The sign is restored on y afterwards.
            double dlat = Math.abs(lat) / 5;
            int latInt = (int) dlat;
            dlat -= latInt;
            double a = parallelTable[latInt][0];
            double b = parallelTable[latInt + 1][0];
            // x interpolates column 0 and scales the radian longitude offset; this class applies
            // no false easting or northing.
            double x = xScale * (a + dlat * (b - a)) * (lon - originLongitudeRad);
            double c = parallelTable[latInt][1];
            double d = parallelTable[latInt + 1][1];
            double y = yScale * (c + dlat * (d - c));
            if (lat < 0) {
                y = -y;
            }
            // Converts from the axis unit into the output linear unit.
            outArray[outOffset++] = linearUnit.convert(x, axisUnit);
            outArray[outOffset++] = linearUnit.convert(y, axisUnit);
        }
    }

    public void inverse(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        while (length-- > 0) {
            double x = axisUnit.convert(inArray[inOffset++], super.linearUnit);
            double y = axisUnit.convert(inArray[inOffset++], super.linearUnit);
            double lat = 90;
            double latFactor = 1.0;
            double dlat;
            double tableY;
            // A |y| at or beyond the top of the table is treated as the pole: lat stays 90 and row
            // 18's x factor is used.
            if (((tableY = Math.abs(y / yScale)) >= 1)) {
                latFactor = parallelTable[18][0];
            } else {
                int latInt = 0;
                // Finds the first band whose upper y value exceeds tableY; row 19's y is 1 and
                // tableY is below 1 here, so some band always matches.
                for (int band = 0; band < 19; band++) {
                    if (parallelTable[band + 1][1] > tableY) {
                        latInt = band;
                        break;
                    }
                }
                // This inverts the linear interpolation within that band. For example, tableY =
                // .155 falls between .124 and .186, so dlat is .5 and the latitude is 12.5
                // degrees.
                dlat = (tableY - parallelTable[latInt][1]) / (parallelTable[latInt + 1][1] - parallelTable[latInt][1]);
                lat = (latInt + dlat) * 5;
                double a = parallelTable[latInt][0];
                double b = parallelTable[latInt + 1][0];
                latFactor = a + dlat * (b - a);
            }
            // Divides out the same interpolated factor that forward multiplied in, then converts
            // from radians with clipping.
            double lon = x / (latFactor * xScale) + originLongitudeRad;
            lon = angularUnit.convertClipX(lon, AngularUnit.radian);
            // The latitude takes the sign of y, matching the negation in forward.
            lat = y < 0 ? -lat : lat;
            lat = angularUnit.convert(lat, AngularUnit.degree);
            outArray[outOffset++] = lon;
            outArray[outOffset++] = lat;
        }
    }
}
