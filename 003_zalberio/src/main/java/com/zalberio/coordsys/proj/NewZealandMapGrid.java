/*
 * Projects geographic points to grid coordinates. The latitude offset from the origin becomes a
 * real polynomial, which is paired with the longitude offset as a complex number z and passed
 * through a complex power series scaled by the ellipsoid's semi-major axis. The inverse evaluates
 * a reverse series and then refines it with one Newton step. The constructor and init set the
 * units and parameters and then call computeDerived, which fixes the origin values, a ±15 degree
 * clip window and the grid-space window that inverse clips to. forward, inverse and getScaleFactor
 * share mutable ComplexNumber fields as working storage, so they are synchronized on the instance.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ComplexNumber;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

public class NewZealandMapGrid extends MIProProjection {
    private DoublePoint origin;
    private double falseEasting;
    private double falseNorthing;

    /**
     * Origin latitude in degrees and origin longitude in radians, the units in which the series
     * code measures offsets; only computeDerived assigns them.
     */
    private double originLatitude;
    private double originLongitudeRad;

    /**
     * Clip windows: degreeBounds is the origin ±15 degrees, passed through angularUnit.convert
     * from degrees and used to clip forward input; projectedBounds is the box around its projected
     * corners and clips inverse input.
     */
    private DoubleRect degreeBounds;
    private DoubleRect projectedBounds;

    /**
     * Working values reused for every point instead of being allocated per call; because they are
     * shared instance state, the methods that touch them are synchronized.
     */
    ComplexNumber seriesValue = new ComplexNumber();
    ComplexNumber powerTerm = new ComplexNumber();
    ComplexNumber scratch = new ComplexNumber();
    ComplexNumber forwardSum = new ComplexNumber();
    ComplexNumber inverseSum = new ComplexNumber();
    ComplexNumber inversePower = new ComplexNumber();
    ComplexNumber inverseDenominator = new ComplexNumber();

    /**
     * Real polynomial in the scaled latitude offset; entry 0 is the constant term and the loops
     * add powers 1 through 10.
     */
    private static final double[] scaleCoefficients = {
        0.0, 0.6399175073, -0.1358797613, 0.063294409, -0.02526853,
        0.0117879, -0.0055161, 0.0026906, -0.001333, 0.00067, -0.00034};

    /**
     * Real polynomial in the real part of the inverse's refined z, giving the scaled latitude
     * offset that inverse divides by .036.
     */
    private static final double[] inverseLatCoefficients = {
        0.0, 1.5627014243, 0.5185406398, -0.03333098, -0.1052906,
        -0.0368594, 0.007317, 0.0122, 0.00394, -0.0013};

    /**
     * Polynomial in forward's latitude polynomial value, read only by getScaleFactor.
     */
    private static final double[] scaleFactorCoefficients = {
        1.3230946238, -0.8680281742, 0.6629999306, -0.14371346, 0.05551665,
        -0.00729966, 0.001708, -0.00021};

    /**
     * Complex coefficients B[k] as (real, imaginary) of f(z) = sum B[k]·z^k for k = 0..6; inverse
     * also uses them for f and its derivative.
     */
    private static final double[][] forwardCoefficients = {
        {0.0, 0.0}, {0.7557853228, 0.0}, {0.249204646, 0.003371507},
        {-0.001541739, 0.04105856}, {-0.10162907, 0.01727609},
        {-0.26623489, -0.36249218}, {-0.6870983, -1.1651967}};

    /**
     * Complex coefficients of the first-guess reverse series in the normalized grid point w.
     */
    private static final double[][] inverseCoefficients = {
        {0.0, 0.0}, {1.3231270439, 0.0}, {-0.577245789, -0.007809598},
        {0.508307513, -0.112208952}, {-0.15094762, 0.18200602},
        {1.01418179, 1.64497696}, {1.9660549, 2.5127645}};

    public NewZealandMapGrid() {
        super("New Zealand Map Grid");
    }

    public NewZealandMapGrid(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, DoublePoint origin, double falseEasting, double falseNorthing) {
        this();
        setUnits(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(origin);
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        // computeDerived must run last because it reads the units, ellipsoid, origin and offsets
        // and calls forward.
        computeDerived();
    }

    /**
     * Reads the same keys that getParamList writes, so the two round-trip; an exception from the
     * list propagates and computeDerived is then not reached.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList paramList) throws Exception {
        setUnits(angularUnit, linearUnit, ellipsoid);
        this.origin = new DoublePoint(paramList.getParamList("origin"));
        this.falseEasting = paramList.getDouble("falseeasting");
        this.falseNorthing = paramList.getDouble("falsenorthing");
        computeDerived();
    }

    public ParamList getParamList() {
        ParamList paramList = new ParamList();
        paramList.put("origin", origin.getParamList());
        paramList.put("falseeasting", falseEasting);
        paramList.put("falsenorthing", falseNorthing);
        return paramList;
    }

    /**
     * Values are written as stored, in this projection's own units, with origin.x as the central
     * meridian and origin.y as the latitude of origin.
     */
    public String getWellKnownText() {
      return new StringBuffer()
       .append("PROJECTION[\"").append(getName()).append("\"],")
       .append("PARAMETER[\"Central_Meridian\",").append(origin.x).append("],")
       .append("PARAMETER[\"Latitude_of_Origin\",").append(origin.y).append("],")
       .append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],")
       .append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]")
       .toString();
    }

    /**
     * The false offsets are compared with ==, so values that differ only by rounding make the
     * projections unequal.
     */
    public boolean equals(Projection projection) {
        if (projection instanceof NewZealandMapGrid) {
            NewZealandMapGrid _proj = (NewZealandMapGrid) projection;
            return (super.sameUnitsAndEllipsoid(_proj) &&
                    origin.equals(_proj.origin) &&
                    falseEasting == _proj.falseEasting &&
                    falseNorthing == _proj.falseNorthing);
        } else {
            return false;
        }
    }

    public int getType() {
        return 18;
    }

    /**
     * The parameters name the target units and shadow the fields; the order is longitude,
     * latitude, false easting, false northing.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) {
        return new double[]{
            angularUnit.convert(origin.x, this.angularUnit),
            angularUnit.convert(origin.y, this.angularUnit),
            linearUnit.convert(falseEasting, this.linearUnit),
            linearUnit.convert(falseNorthing, this.linearUnit)
        };
    }

    private void computeDerived() {
        double originX = AngularUnit.degree.convertClipX(origin.x, angularUnit);
        double originY = AngularUnit.degree.convertClipY(origin.y, angularUnit);
        originLatitude = originY;
        originLongitudeRad = AngularUnit.radian.convertClipX(origin.x, angularUnit);

        // Example: origin (173, -41) gives a window of 158..188 by -56..-26 degrees before
        // conversion.
        degreeBounds = new DoubleRect(originX - 15, originY - 15, originX + 15, originY + 15);
        angularUnit.convert(degreeBounds, AngularUnit.degree);

        double[] ptArray = new double[8];
        degreeBounds.get(ptArray, 4);
        // Projects the four corners in place; forward reads both inputs of a point before writing
        // its outputs, so in and out may be the same array, but degreeBounds and the origin fields
        // must already be set.
        forward(ptArray, 0, ptArray, 0, 4);
        projectedBounds = new DoubleRect(ptArray, 4);
    }

    /**
     * Builds the same z as forward, but sums the derivative k·B[k]·z^(k-1). Multiplying by the
     * semi-major axis and then dividing by it cancels, so the result is the scale polynomial in
     * dlatSum times the norm of that derivative.
     */
    public synchronized double getScaleFactor(double x, double y) {
        double clippedX = MathUtil.clip(x, degreeBounds.xmin, degreeBounds.xmax);
        double clippedY = MathUtil.clip(y, degreeBounds.ymin, degreeBounds.ymax);
        // Latitude offset in degrees scaled by .036, longitude offset in radians; forward repeats
        // these two steps.
        double dLat = (AngularUnit.degree.convert(clippedY, angularUnit) - originLatitude) * .036;
        double lon = AngularUnit.radian.convert(clippedX, angularUnit) - originLongitudeRad;

        double dlatPower = 1, dlatSum = scaleCoefficients[0];

        for (int power = 1; power < scaleCoefficients.length; power++) {
            dlatPower *= dLat;
            dlatSum += scaleCoefficients[power] * dlatPower;
        }

        seriesValue.set(dlatSum, lon);

        powerTerm.set(1, 0);
        forwardSum.set(forwardCoefficients[1][0], forwardCoefficients[1][1]);

        // B[1] is the starting term, and powers 1..5 add k·B[k]·z^(k-1) for k = 2..6.
        for (int power = 1; power < forwardCoefficients.length - 1; power++) {
            powerTerm.mult(seriesValue);
            scratch.set(forwardCoefficients[power + 1][0], forwardCoefficients[power + 1][1]);
            scratch.mult(powerTerm);
            scratch.mult(power + 1);
            forwardSum.add(scratch);
        }

        forwardSum.mult(super.ellipsoid.getSemiMajorAxis());

        double scalePower = 1, scaleSum = scaleFactorCoefficients[0];

        for (int power = 1; power < scaleFactorCoefficients.length; power++) {
            scalePower *= dlatSum;
            scaleSum += scaleFactorCoefficients[power] * scalePower;
        }
        return scaleSum * forwardSum.norm() / super.ellipsoid.getSemiMajorAxis();
    }

    /**
     * Reads (longitude, latitude) pairs, clips each to degreeBounds and writes (easting, northing)
     * pairs; length counts points, not array slots.
     */
    public synchronized void forward(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        while (length-- > 0) {
            double clippedX = MathUtil.clip(inArray[inOffset++], degreeBounds.xmin, degreeBounds.xmax);
            double clippedY = MathUtil.clip(inArray[inOffset++], degreeBounds.ymin, degreeBounds.ymax);
            double dLat = (AngularUnit.degree.convert(clippedY, angularUnit) - originLatitude) * .036;
            double lon = AngularUnit.radian.convert(clippedX, angularUnit) - originLongitudeRad;

            double dlatPower = 1.0, dlatSum = scaleCoefficients[0];

            for (int power = 1; power < scaleCoefficients.length; power++) {
                dlatPower *= dLat;
                dlatSum += scaleCoefficients[power] * dlatPower;
            }

            // z has the latitude polynomial as its real part and the longitude offset as its
            // imaginary part.
            seriesValue.set(dlatSum, lon);

            powerTerm.set(1, 0);
            forwardSum.set(forwardCoefficients[0][0], forwardCoefficients[0][1]);

            // Sums B[k]·z^k for k = 1..6 (B[0] is zero), building each z^k incrementally in
            // powerTerm.
            for (int power = 1; power < forwardCoefficients.length; power++) {
                powerTerm.mult(seriesValue);
                scratch.set(forwardCoefficients[power][0], forwardCoefficients[power][1]);
                scratch.mult(powerTerm);
                forwardSum.add(scratch);
            }

            forwardSum.mult(super.ellipsoid.getSemiMajorAxis());

            // The real part is northing and the imaginary part is easting, so the output order
            // swaps them.
            double northing = forwardSum.getReal();
            double easting = forwardSum.getImaginary();

            // Converts from the axis unit into the output linear unit; the false offsets are added
            // after conversion, so they are in the linear unit.
            outArray[outOffset++] = super.linearUnit.convert(easting, super.axisUnit) + falseEasting;
            outArray[outOffset++] = super.linearUnit.convert(northing, super.axisUnit) + falseNorthing;
        }
    }

    /**
     * Clips to projectedBounds, removes the false offsets, converts to axis units, then forms w =
     * (northing, easting)/a to mirror forward's layout.
     */
    public synchronized void inverse(double[] inArray, int inOffset, double[] outArray, int outOffset, int length) {
        while (length-- > 0) {
            double x = MathUtil.clip(inArray[inOffset++], projectedBounds.xmin, projectedBounds.xmax);
            double y = MathUtil.clip(inArray[inOffset++], projectedBounds.ymin, projectedBounds.ymax);
            x = super.axisUnit.convert(x - falseEasting, this.linearUnit);
            y = super.axisUnit.convert(y - falseNorthing, this.linearUnit);

            inverseSum.set(y / super.ellipsoid.getSemiMajorAxis(), x / super.ellipsoid.getSemiMajorAxis());

            inversePower.set(1, 0);
            // First guess z0 = sum C[k]·w^k from inverseCoefficients, accumulated in seriesValue.
            seriesValue.set(inverseCoefficients[0][0], inverseCoefficients[0][1]);

            for (int power = 1; power < inverseCoefficients.length; power++) {
                inversePower.mult(inverseSum);
                scratch.set(inverseCoefficients[power][0], inverseCoefficients[power][1]);
                scratch.mult(inversePower);
                seriesValue.add(scratch);
            }

            // the numerator keeps the normalized input point as its starting term
            powerTerm.set(1, 0);
            // The numerator is w + sum (k-1)·B[k]·z^k and the denominator is f'(z) = sum
            // k·B[k]·z^(k-1); their quotient equals z - (f(z) - w)/f'(z), one Newton step toward
            // f(z) = w.
            inverseDenominator.set(forwardCoefficients[1][0], forwardCoefficients[1][1]);

            for (int power = 1; power < forwardCoefficients.length; power++) {
                powerTerm.mult(seriesValue);
                if (power > 1) {
                    scratch.set(forwardCoefficients[power][0], forwardCoefficients[power][1]);
                    scratch.mult(powerTerm);
                    scratch.mult(power - 1);
                    inverseSum.add(scratch);
                }
                if (power + 1 < forwardCoefficients.length) {
                    scratch.set(forwardCoefficients[power + 1][0], forwardCoefficients[power + 1][1]);
                    scratch.mult(powerTerm);
                    scratch.mult(power + 1);
                    inverseDenominator.add(scratch);
                }
            }

            // inverseSum, which held w, now holds the refined z.
            inverseSum.div(inverseDenominator);

            double thetaReal = inverseSum.getReal();
            double thetaImaginary = inverseSum.getImaginary();

            // Latitude comes from the real part through its own polynomial; longitude is the
            // imaginary part directly.
            double dlatPower = 1.0, dlatSum = inverseLatCoefficients[0];
            for (int power = 1; power < inverseLatCoefficients.length; power++) {
                dlatPower *= thetaReal;
                dlatSum += inverseLatCoefficients[power] * dlatPower;
            }

            x = originLongitudeRad + thetaImaginary;
            // Dividing by .036 undoes forward's scaling and gives degrees, while longitude stays
            // in radians, so each output conversion names its matching source unit.
            y = originLatitude + dlatSum / .036;

            outArray[outOffset++] = angularUnit.convert(x, AngularUnit.radian);
            outArray[outOffset++] = angularUnit.convert(y, AngularUnit.degree);
        }
    }
}
