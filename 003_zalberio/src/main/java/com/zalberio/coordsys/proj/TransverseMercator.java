/*
 * Projects geographic coordinates onto a transverse Mercator grid and back, using series
 * expansions in the ellipsoid's eccentricity around a central meridian and an origin latitude.
 * init or the full constructor stores the parameters, then computeCoefficients derives the
 * meridian-arc and footpoint-latitude coefficients that forward, inverse and getScaleFactor read.
 * The type value adds extra steps: types 21, 22 and 23 pass the grid result through a complex
 * polynomial taken from a fixed table, type 23 also clamps its input to a fixed rectangle, and
 * type 24 applies a small rotation and scaling in the projected plane. forward and inverse share
 * three ComplexNumber scratch objects, so both are synchronized.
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

/**
 * forward takes (longitude, latitude) pairs in angularUnit and returns (x, y) in linearUnit, and
 * inverse does the reverse with the same pair layout. Every derived field below holds a usable
 * value only after computeCoefficients has run.
 */
public class TransverseMercator extends MIProProjection
{
    /**
     * x is the central meridian and y the latitude of origin, both in angularUnit;
     * computeCoefficients converts them to radians.
     */
    private DoublePoint origin;
    private double scaleFactor;
    private double falseEasting;
    private double falseNorthing;
    /**
     * computeCoefficients replaces any value that isValidType rejects with 8, so after setup type
     * is one of 8, 21, 22, 23 or 24.
     */
    private int type;

    /**
     * e'² = e²/(1 − e²); for example, e² = 0.00669438 gives about 0.0067395.
     */
    private double secondEccentricitySquared;
    private double centralMeridian;
    /**
     * Equals scaleFactor, except that 0 becomes 1, so the divisions by it in inverse never divide
     * by zero.
     */
    private double effectiveScale;
    /**
     * Meridian arc from the equator to the origin latitude; each point's arc has it subtracted, so
     * y is 0 on the origin parallel.
     */
    private double originMeridianArc;
    /**
     * After computeCoefficients, Terms 2 to 6 hold the cos(2φ)-nested form, not the plain
     * sine-series coefficients.
     */
    private double meridianArcTerm0;
    private double meridianArcTerm2;
    private double meridianArcTerm4;
    private double meridianArcTerm6;

    /**
     * Footpoint-latitude coefficients, stored in the same nested cos(2μ) form as the meridian-arc
     * terms.
     */
    private double inverseSeries1;
    private double inverseSeries2;
    private double inverseSeries3;
    private double inverseSeries4;

    /**
     * These objects are reused for every point by both forward and inverse, so concurrent calls
     * would overwrite each other without the synchronized methods.
     */
    private ComplexNumber argument = new ComplexNumber();
    private ComplexNumber accumulator = new ComplexNumber();
    private ComplexNumber coefficient = new ComplexNumber();

    /**
     * Set only for type 23: geographicBounds is in angularUnit, and projectedBounds is in final
     * forward output coordinates.
     */
    private DoubleRect geographicBounds;
    private DoubleRect projectedBounds;

    /**
     * Each row is one complex coefficient {real, imaginary}, and the row index is the power of the
     * argument it multiplies in the Horner loop of forward or inverse.
     */
    private static final double[][] forwardSeriesZone21 = {
        {199371.14647, -265381.72775},
        {1.0001365021, 0.019995520454},
        {-1.648605326e-11, 3.4452862838e-10},
        {-1.8877421278e-17, -9.6740792784e-17}
    };

    private static final double[][] inverseSeriesZone21 = {
        {6232935.0512, 595335.58288},
        {0.99950870832, -0.019984265541},
        {-2.27324697e-11, -3.3921905837e-10},
        {2.6264691305e-17, 9.4810550416e-17}
    };

    private static final double[][] forwardSeriesZone22 = {
        {96432.190004, -119353.22229},
        {0.99980074884, 0.019555849611},
        {-7.207782018e-12, 2.1675209626e-09},
        {6.2510854612e-17, -2.521500272e-16}
    };

    private static final double[][] inverseSeriesZone22 = {
        {6232935.6122, 595335.3482},
        {0.9994550822, -0.019979251874},
        {-7.3897597436e-11, -2.0717946709e-09},
        {-5.2080308192e-17, 2.5703781294e-16}
    };

    private static final double[][] forwardSeriesZone23 = {
        { 42579.934018, -42993.547686},
        {1.0004053319, -0.0014643915438},
        {-7.7039294168e-11, -4.7898338026e-10},
        {4.7460391692e-15, 3.7432077762e-14},
        {1.8259975589e-18, -4.8899686702e-18},
        {-2.072795996e-22, 2.0540300545e-22},
        {7.0257273976e-27, -2.9421011013e-27},
        {-8.0529957628e-32, 1.5387577766e-33}
    };

    /**
     * The zone 23 tables have eight rows, which gives a degree-seven polynomial, against degree
     * three for zones 21 and 22.
     */
    private static final double[][] inverseSeriesZone23 = {
        { 6107427.3382, 493007.25696},
        {0.99959968336, 0.0014686762273},
        {1.2072957024e-10, 5.4905973626e-10},
        {-9.459344988e-15, 2.151083324e-15},
        {6.5994864072e-19, -1.0163477904e-18},
        {2.4410466467e-23, 4.4726583308e-23},
        {-2.8946629725e-27, -1.1066966998e-27},
        {8.0282195772e-32, -5.8658108998e-34}
    };

    /**
     * Used only for type 24: forward multiplies by the matrix [[s, −r], [r, s]] built from
     * scaleCorrection s and rotationCorrection r, then adds the two shifts, and inverse undoes
     * this.
     */
    private static final double scaleCorrection = 1.0000007515;
    private static final double rotationCorrection = 4.3933e-06;
    private static final double eastingShift = -61.5805;
    private static final double northingShift = 95.6691;

    /**
     * Leaves every parameter unset, so init must be called before forward, inverse or
     * getScaleFactor.
     */
    public TransverseMercator()
    {
        super("Transverse Mercator");
    }

    /**
     * setUnits has to come before computeCoefficients, which reads ellipsoid and angularUnit.
     */
    public TransverseMercator(
        AngularUnit _angularUnit, LinearUnit _linearUnit,
        Ellipsoid _ellipsoid, DoublePoint _origin,
        double _scaleFactor,
        double _falseEasting, double _falseNorthing,
        int _type)
    {
        this();
        setUnits(_angularUnit, _linearUnit, _ellipsoid);
        origin = new DoublePoint(_origin);
        scaleFactor = _scaleFactor;
        falseEasting = _falseEasting;
        falseNorthing = _falseNorthing;
        type = _type;
        computeCoefficients();
    }

    /**
     * Missing keys fall back to scale factor 1, zero false offsets and type 8; origin is read as a
     * nested parameter list.
     */
    public void init(
        AngularUnit _angularUnit,
        LinearUnit _linearUnit,
        Ellipsoid _ellipsoid,
        ParamList list) throws Exception
    {
        setUnits(_angularUnit, _linearUnit, _ellipsoid);
        origin = new DoublePoint(list.getParamList("origin"));
        scaleFactor = list.getDouble("scalefactor", 1.0);
        falseEasting = list.getDouble("falseeasting", 0.0);
        falseNorthing = list.getDouble("falsenorthing", 0.0);
        type = list.getInt("type", 8);
        computeCoefficients();
    }

    /**
     * Reports type after computeCoefficients has normalized it, so a rejected type comes back as
     * 8.
     */
    public ParamList getParamList()
    {
        ParamList list = new ParamList();
        list.put("origin", origin.getParamList());
        list.put("scalefactor", scaleFactor);
        list.put("falseeasting", falseEasting);
        list.put("falsenorthing", falseNorthing);
        list.put("type", type);
        return list;
    }

    /**
     * Writes the stored values in their own units without conversion, and leaves type out.
     */
    public String getWellKnownText()
    {
        StringBuffer wkt = new StringBuffer();
        wkt.append("PROJECTION[\"").append(getName()).append("\"],");
        wkt.append("PARAMETER[\"Central_Meridian\",").append(origin.x).append("],");
        wkt.append("PARAMETER[\"Latitude_of_Origin\",").append(origin.y).append("],");
        wkt.append("PARAMETER[\"Scale_Factor\",").append(scaleFactor).append("],");
        wkt.append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],");
        wkt.append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]");
        return wkt.toString();
    }

    /**
     * Doubles are compared with ==, so two projections whose parameters differ only by rounding
     * are not equal.
     */
    public boolean equals(Projection projection)
    {
        if(projection instanceof TransverseMercator)
        {
            TransverseMercator tmProjection = (TransverseMercator)projection;
            return sameUnitsAndEllipsoid(tmProjection) &&
                origin.equals(tmProjection.origin) &&
                (scaleFactor == tmProjection.scaleFactor) &&
                (falseEasting == tmProjection.falseEasting) &&
                (falseNorthing == tmProjection.falseNorthing) &&
                (type == tmProjection.type);
        }
        return false;
    }

    public static boolean isValidType(int _type)
    {
        switch(_type)
        {
            case 8:
            case 21:
            case 22:
            case 23:
            case 24:
                return true;
            default:
                return false;
        }
    }

    public int getType()
    {
        return type;
    }

    /**
     * The array order is central meridian, latitude of origin, scale factor, false easting, false
     * northing; angles are converted from angularUnit to newAngularUnit and offsets from
     * linearUnit to projectedUnit, while type is not included.
     */
    public double[] getParamArray(
        AngularUnit newAngularUnit,
        LinearUnit projectedUnit)
    {
        return new double[]{
            newAngularUnit.convert(origin.x, angularUnit),
            newAngularUnit.convert(origin.y, angularUnit),
            scaleFactor,
            projectedUnit.convert(falseEasting, linearUnit),
            projectedUnit.convert(falseNorthing, linearUnit)};
    }

    /**
     * Reads ellipsoid, angularUnit, origin, scaleFactor and type, so these must all be set first;
     * forward and inverse use every field it fills.
     */
    private void computeCoefficients()
    {
        if(!isValidType(type))
        {
            type = 8;
        }
        secondEccentricitySquared = ellipsoid.e2() / (1.0 - ellipsoid.e2());
        centralMeridian = AngularUnit.radian.convertClipX(origin.x, angularUnit);
        double originLatitude = AngularUnit.radian.convertClipY(origin.y, angularUnit);
        effectiveScale = scaleFactor;
        if (effectiveScale == 0.0)
        {
            effectiveScale = 1.0;
        }
        double eccentricitySquaredSquared = ellipsoid.e2() * ellipsoid.e2();
        double eccentricitySquaredCubed = ellipsoid.e2() * eccentricitySquaredSquared;
        // The arc is M(φ) = a0·φ + a2·sin2φ + a4·sin4φ + a6·sin6φ, with the signs folded into the
        // coefficients so that every term is added.
        meridianArcTerm0 = ellipsoid.getSemiMajorAxis() * (1.0
            - ellipsoid.e2() / 4
            - 3.0 * eccentricitySquaredSquared / 64.0
            - 5.0 * eccentricitySquaredCubed / 256.0);
        meridianArcTerm2 = -ellipsoid.getSemiMajorAxis() * (3.0 * ellipsoid.e2() / 8.0
            + 3.0 * eccentricitySquaredSquared / 32.0
            + 45.0 * eccentricitySquaredCubed / 1024.0);
        meridianArcTerm4 = ellipsoid.getSemiMajorAxis() * (15.0 * eccentricitySquaredSquared / 256.0
            + 45.0 * eccentricitySquaredCubed / 1024.0);
        meridianArcTerm6 = -ellipsoid.getSemiMajorAxis() * 35.0 * eccentricitySquaredCubed / 3072.0;

        // Rewrite the sine series in powers of cos(2*latitude)
        meridianArcTerm2 -= meridianArcTerm6;
        // Because sin4φ = 2·sin2φ·cos2φ and sin6φ = sin2φ·(4cos²2φ − 1), Term2 has already
        // absorbed −a6 using the unscaled a6, so the scaling of Term6 must come after that
        // subtraction.
        meridianArcTerm4 *= 2.0;
        meridianArcTerm6 *= 4.0;

        double twiceOriginLatitude = 2.0 * originLatitude;
        double cosineTwiceOriginLatitude = Math.cos(twiceOriginLatitude);
        // Nested evaluation: M0 = a0·φ0 + sin2φ0·(A2 + cos2φ0·(A4 + cos2φ0·A6)); an origin on the
        // equator gives M0 = 0.
        originMeridianArc =
            meridianArcTerm0 * originLatitude
            + Math.sin(twiceOriginLatitude)
                * (meridianArcTerm2
                    + cosineTwiceOriginLatitude
                        * (meridianArcTerm4
                            + cosineTwiceOriginLatitude * meridianArcTerm6));

        // sqrt(1 − e²) is the ratio b/a of the semi-axes, and the next line forms e1 = (1 −
        // b/a)/(1 + b/a).
        double polarRadius = Math.sqrt(1.0 - ellipsoid.e2());
        double polarRadiusRatio = (1.0 - polarRadius) / (1.0 + polarRadius);

        double polarRadiusRatioSquared = polarRadiusRatio * polarRadiusRatio;
        double polarRadiusRatioCubed = polarRadiusRatioSquared * polarRadiusRatio;
        double polarRadiusRatioFourth = polarRadiusRatioSquared * polarRadiusRatioSquared;

        // Footpoint latitude series, also in powers of cos(2*latitude)
        double coefficient;
        // J1 to J4 here are the coefficients of sin2μ, sin4μ, sin6μ and sin8μ in the footpoint
        // series.
        inverseSeries1 = 3.0 * polarRadiusRatio / 2.0 - 27.0 * polarRadiusRatioCubed / 32.0;
        inverseSeries2 = 21.0 * polarRadiusRatioSquared / 16.0 - 55.0 * polarRadiusRatioFourth / 32.0;
        coefficient = 151.0 * polarRadiusRatioCubed / 96.0;
        inverseSeries3 = coefficient;
        coefficient = 1097.0 * polarRadiusRatioFourth / 512.0;
        inverseSeries4 = coefficient;
        // Since sin8μ = sin2μ·(8cos³2μ − 4cos2μ), J1 absorbs −J3 and J2 becomes 2·J2 − 4·J4
        // through the local coefficient; J1 must take J3 before inverseSeries3 is multiplied by 4.
        inverseSeries1 -= inverseSeries3;
        inverseSeries2 *= 2.0;
        coefficient *= 4.0;
        inverseSeries2 -= coefficient;
        inverseSeries3 *= 4.0;
        inverseSeries4 *= 8.0;

        if(type==23)
        {
            // The bounds are given in degrees and converted to angularUnit. forward clamps with
            // geographicBounds, so it must be set before the forward call below.
            geographicBounds = new DoubleRect(14.3, 54.8, 15.6, 55.6);
            angularUnit.convert(geographicBounds, AngularUnit.degree);
            // The eight doubles hold four coordinate pairs, which forward projects in place;
            // because type is already 23, the polynomial is applied, so projectedBounds ends up in
            // final output coordinates.
            double[] tempArray = new double[8];
            geographicBounds.get(tempArray, 4);
            forward(tempArray, 0, tempArray, 0, 4);
            projectedBounds = new DoubleRect(tempArray, 4);
        }
    }

    /**
     * x and y are longitude and latitude in angularUnit; at a pole the result is just
     * effectiveScale.
     */
    public double getScaleFactor(double x, double y)
    {
        // This local shadows the field of the same name, and the field is not read in this method.
        double scaleFactor;

        double[] projectedPoint = new double[2];
        double[] originPoint = new double[2];

        double latitude = AngularUnit.radian.convertClipY(y, angularUnit);
        double longitude = AngularUnit.radian.convertClipX(x, angularUnit);
        double cosineLatitude = Math.cos(latitude);
        if (cosineLatitude == 0.0)
        {
            scaleFactor = effectiveScale;
        }
        else
        {
            originPoint[0] = x;
            originPoint[1] = y;
            switch(type)
            {
                case 21:
                    forward(originPoint, 0, projectedPoint, 0, 1);
                    // Uses the full forward output, including the polynomial. For example, x =
                    // −265000 gives offset 0 and scale 0.99995, while x = 0 gives offset −2.65 and
                    // scale about 1.000811.
                    double offset = -2.65 - projectedPoint[0] * 0.00001;
                    scaleFactor = 0.99995 + 0.00012259 * offset * offset;
                    break;
                case 22:
                    forward(originPoint, 0, projectedPoint, 0, 1);
                    offset = -1.19 - projectedPoint[0] * 0.00001;
                    scaleFactor = 0.999978 + 0.00012261 * offset * offset;
                    break;
                case 23:
                    // Type 23 always reports 1.0, whatever scaleFactor holds.
                    scaleFactor = 1.0;
                    break;
                default:
                    // Also used for types 8 and 24, with A = (λ − λ0)·cosφ, T = tan²φ and C =
                    // e'²·cos²φ; the type 24 similarity transform is not reflected in this value.
                    double tangentLatitude = Math.tan(latitude);
                    double tangentLatitudeSquared = tangentLatitude * tangentLatitude;
                    double tangentLatitudeFourth = tangentLatitudeSquared * tangentLatitudeSquared;
                    double conditionedLatitudeSquared = secondEccentricitySquared * cosineLatitude * cosineLatitude;
                    double conditionedLatitudeFourth = conditionedLatitudeSquared * conditionedLatitudeSquared;
                    double deltaLongitude = (longitude - centralMeridian) * cosineLatitude;
                    double deltaLongitudeSquared = deltaLongitude * deltaLongitude;
                    double deltaLongitudeFourth = deltaLongitudeSquared * deltaLongitudeSquared;
                    scaleFactor =
                        effectiveScale
                            * (1.0
                                + (1.0 + conditionedLatitudeSquared) * deltaLongitudeSquared / 2.0
                                + (5.0
                                    - 4.0 * tangentLatitudeSquared
                                    + 42.0 * conditionedLatitudeSquared
                                    + 13.0 * conditionedLatitudeFourth
                                    - 28.0 * secondEccentricitySquared)
                                    * deltaLongitudeFourth
                                    / 24.0
                                + (61.0
                                    - 148.0 * tangentLatitudeSquared
                                    + 16.0 * tangentLatitudeFourth)
                                    * (deltaLongitudeFourth * deltaLongitudeSquared)
                                    / 720.0);
                    break;
            }
        }
        return scaleFactor;
    }

    /**
     * Converts count pairs, reading from src at srcIndex and writing to dest at dstIndex. Each
     * pair is read before it is written, so src and dest may be the same array, as
     * computeCoefficients relies on.
     */
    public synchronized void forward(double src[], int srcIndex, double dest[], int dstIndex, int count)
    {
        double[][] series = null;
        boolean writeZone = false;
        while (count-- > 0)
        {
            double longitude = src[srcIndex++];
            double latitude = src[srcIndex++];

            // Clamping happens in angularUnit, before conversion to radians, matching how
            // geographicBounds is stored.
            if(type==23)
            {
                longitude = MathUtil.clip(longitude, geographicBounds.xmin, geographicBounds.xmax);
                latitude = MathUtil.clip(latitude, geographicBounds.ymin, geographicBounds.ymax);
            }

            longitude = AngularUnit.radian.convertClipX(longitude, angularUnit);
            latitude = AngularUnit.radian.convertClipY(latitude, angularUnit);

            double twiceLatitude = 2.0 * latitude;
            double cosineTwiceLatitude = Math.cos(twiceLatitude);
            // This is the meridian arc at the point's latitude, evaluated in the same nested form
            // as originMeridianArc.
            double mi =
                meridianArcTerm0 * latitude
                    + Math.sin(twiceLatitude)
                        * (meridianArcTerm2
                            + cosineTwiceLatitude * (meridianArcTerm4
                                + cosineTwiceLatitude * meridianArcTerm6));

            double positiveX, positiveY;
            double cosineLatitude = Math.cos(latitude);
            // At a pole tan φ is unbounded, so the series is skipped, x is set to 0 and y is the
            // scaled arc difference.
            if (cosineLatitude == 0.0)
            {
                positiveX = 0.0;
                positiveY = effectiveScale * (mi - originMeridianArc);
            }
            else
            {
                double sineLatitude = Math.sin(latitude);
                // nu is the radius of curvature in the prime vertical at this latitude.
                double nu = ellipsoid.getSemiMajorAxis() / Math.sqrt(1.0 - ellipsoid.e2() * sineLatitude * sineLatitude);
                double tangentLatitude = Math.tan(latitude);
                double tangentLatitudeSquared = tangentLatitude * tangentLatitude;
                double tangentLatitudeFourth = tangentLatitudeSquared * tangentLatitudeSquared;
                double conditionedLatitudeSquared = secondEccentricitySquared * cosineLatitude * cosineLatitude;
                double conditionedLatitudeFourth = conditionedLatitudeSquared * conditionedLatitudeSquared;
                double deltaLongitude = (longitude - centralMeridian) * cosineLatitude;
                double deltaLongitudeSquared = deltaLongitude * deltaLongitude;
                double deltaLongitudeCubed = deltaLongitude * deltaLongitudeSquared;
                double deltaLongitudeFourth = deltaLongitudeSquared * deltaLongitudeSquared;
                double deltaLongitudeFifth = deltaLongitudeSquared * deltaLongitudeCubed;
                double deltaLongitudeSixth = deltaLongitudeCubed * deltaLongitudeCubed;
                // This is the easting series in odd powers of A up to A⁵, scaled by k0·nu.
                positiveX =
                    effectiveScale
                        * nu
                        * (deltaLongitude
                            + (1.0 - tangentLatitudeSquared + conditionedLatitudeSquared)
                                * deltaLongitudeCubed
                                / 6.0
                            + (5.0
                                - 18.0 * tangentLatitudeSquared
                                + tangentLatitudeFourth
                                + 72.0 * conditionedLatitudeSquared
                                - 58.0 * secondEccentricitySquared)
                                * deltaLongitudeFifth
                                / 120.0);
                // This is the northing: the arc difference plus even powers of A up to A⁶, all
                // scaled by k0.
                positiveY =
                    effectiveScale
                        * (mi
                            - originMeridianArc
                            + nu
                                * tangentLatitude
                                * (deltaLongitudeSquared / 2.0
                                    + (5.0
                                        - tangentLatitudeSquared
                                        + 9.0 * conditionedLatitudeSquared
                                        + 4.0 * conditionedLatitudeFourth)
                                        * deltaLongitudeFourth
                                        / 24.0
                                    + (61.0
                                        - 58.0 * tangentLatitudeSquared
                                        + tangentLatitudeFourth
                                        + 600.0 * conditionedLatitudeSquared
                                        - 330.0 * secondEccentricitySquared)
                                        * deltaLongitudeSixth
                                        / 720.0));
            }

            // Type 24: small similarity transform applied to the projected coordinates
            if(type == 24)
            {
                // The plane is shifted by 500000 before rotating and shifted back afterwards.
                // Worked example: X = Y = 0 gives newY ≈ −2.19665 − 61.5805 = −63.77715 and newX ≈
                // 500000.37575 + 95.6691 − 500000 = 96.04485.
                double shiftedX = positiveX + 500000.0;
                double newY = scaleCorrection*positiveY - rotationCorrection*shiftedX
                    + eastingShift;
                double newX = rotationCorrection*positiveY + scaleCorrection*shiftedX
                    + northingShift
                    - 500000.0;
                positiveY = newY;
                positiveX = newX;
            }

            // The series yields values in axisUnit; they are converted to linearUnit first, so
            // falseEasting and falseNorthing are taken in linearUnit.
            double x = super.linearUnit.convert(positiveX, super.axisUnit) + falseEasting;
            double y = super.linearUnit.convert(positiveY, super.axisUnit) + falseNorthing;

            // The argument's real part is the northing offset and its imaginary part the easting
            // offset; the three ifs are exclusive because type holds a single value.
            if(type == 21 )
            {
                argument.set(y-6231000, x-530000);
                series = forwardSeriesZone21;
                writeZone = true;
            }
            if(type == 22)
            {
                argument.set(y-6131000, x-678000);
                series = forwardSeriesZone22;
                writeZone = true;
            }
            if(type == 23)
            {
                argument.set(y-6100000, x-500000);
                series = forwardSeriesZone23;
                writeZone = true;
            }

            // Evaluate the complex polynomial correction by Horner's scheme
            if(writeZone)
            {
                // Horner evaluation from the top row down: each step computes acc = acc·z + c_k,
                // so four rows give c0 + c1·z + c2·z² + c3·z³. The real part becomes y and the
                // imaginary part x, replacing the earlier x and y entirely.
                accumulator.set(0.0, 0.0);
                int seriesIndex = series.length-1;
                while(seriesIndex>=0)
                {
                    coefficient.set(series[seriesIndex][0],
                        series[seriesIndex--][1]);
                    accumulator.mult(argument);
                    accumulator.add(coefficient);
                }
                x = accumulator.getImaginary();
                y = accumulator.getReal();
            }

            dest[dstIndex++] = x;
            dest[dstIndex++] = y;
        }
    }

    /**
     * Runs the steps of forward in reverse order: polynomial, false offsets, unit conversion,
     * undoing type 24, and then the footpoint series.
     */
    public synchronized void inverse(double src[], int srcIndex, double dest[], int dstIndex, int count)
    {
        boolean writeZone = false;
        double[][] series = null;

        while (count-- > 0)
        {
            double x = src[srcIndex++];
            double y = src[srcIndex++];

            // Clamping to projectedBounds keeps the input within the image of the geographic
            // rectangle that forward clamps to.
            if(type==23)
            {
                x = MathUtil.clip(x, projectedBounds.xmin, projectedBounds.xmax);
                y = MathUtil.clip(y, projectedBounds.ymin, projectedBounds.ymax);
            }

            // The inverse tables use their own argument offsets, and their output still contains
            // the false offsets, which are removed below.
            if (type == 21)
            {
                argument.set(y-200000, x+200000);
                series = inverseSeriesZone21;
                writeZone = true;
            }
            if (type == 22)
            {
                argument.set(y-200000, x+200000);
                series = inverseSeriesZone22;
                writeZone = true;
            }
            if (type == 23)
            {
                argument.set(y-50000, x+50000);
                series = inverseSeriesZone23;
                writeZone = true;
            }

            if (writeZone)
            {
                accumulator.set(0.0, 0.0);
                int seriesIndex = series.length-1;
                while (seriesIndex >= 0)
                {
                    coefficient.set(series[seriesIndex][0],
                        series[seriesIndex--][1]);
                    accumulator.mult(argument);
                    accumulator.add(coefficient);
                }
                x = accumulator.getImaginary();
                y = accumulator.getReal();
            }

            // The false offsets are removed in linearUnit, before conversion to axisUnit,
            // mirroring forward, which adds them after conversion.
            y -= falseNorthing;
            x -= falseEasting;

            // Only y is clamped to ±1e9, which bounds the footpoint-latitude input; x is not
            // clamped.
            y = MathUtil.clip(super.axisUnit.convert(y, super.linearUnit), -1.0E9, 1.0E9);
            x = super.axisUnit.convert(x, super.linearUnit);

            // Undo the type 24 similarity transform
            if(type==24)
            {
                // iscale is the matrix determinant s² + r², that is 1.0000007515² + (4.3933e-6)² ≈
                // 1.0000015030199.
                double iscale = 1.0000015030198657;
                double conditionedY = y-eastingShift;
                // 499904.3309 equals 500000 − northingShift, so after removing the shifts,
                // multiplying by the transposed matrix and dividing by iscale recovers the
                // pre-transform Y and X exactly.
                double conditionedX = x+499904.3309;
                double newY=(scaleCorrection*conditionedY+rotationCorrection*conditionedX)/iscale;
                double newX=(-rotationCorrection*conditionedY+scaleCorrection*conditionedX)/iscale-500000.0;
                x=newX;
                y=newY;
            }

            // μ = (y/k0 + M0)/a0 is the latitude that the arc length alone would give if the
            // periodic terms were ignored; with y = 0 and the origin on the equator it is 0.
            double footLatitude =
                (y / effectiveScale + originMeridianArc) / meridianArcTerm0;
            double twiceFootLatitude = 2.0 * footLatitude;
            double cosineTwiceFootLatitude = Math.cos(twiceFootLatitude);
            // The footpoint latitude φ1 = μ + sin2μ·(J1 + cos2μ·(J2 + cos2μ·(J3 + cos2μ·J4))),
            // using the nested coefficients.
            double conditionedFootLatitude = footLatitude
                + Math.sin(twiceFootLatitude)
                    * (inverseSeries1
                        + cosineTwiceFootLatitude
                            * (inverseSeries2
                                + cosineTwiceFootLatitude
                                    * (inverseSeries3
                                        + cosineTwiceFootLatitude
                                            * inverseSeries4)));

            double latitude, longitude;
            double cosineFootLatitude = Math.cos(conditionedFootLatitude);
            // At a pole the longitude is undefined, so it is set to the central meridian; the sign
            // of y after removing false northing picks the pole, and y = 0 gives the south pole.
            if (cosineFootLatitude == 0.0)
            {
                latitude = y > 0.0 ? Math.PI / 2 : -Math.PI / 2;
                longitude = centralMeridian;
            }
            else
            {
                // C1, T1, nu (N1) and rho (R1, the meridian radius) are all taken at the footpoint
                // latitude, with D = x/(N1·k0).
                double conditionedFootLatitudeSquared = secondEccentricitySquared * cosineFootLatitude * cosineFootLatitude;
                double conditionedFootLatitudeFourth = conditionedFootLatitudeSquared * conditionedFootLatitudeSquared;
                double footLatitudeTangent = Math.tan(conditionedFootLatitude);
                double footLatitudeTangentSquared = footLatitudeTangent * footLatitudeTangent;
                double footLatitudeTangentFourth = footLatitudeTangentSquared * footLatitudeTangentSquared;
                double footLatitudeSine = Math.sin(conditionedFootLatitude);
                double footLatitudeDenominator = 1.0 - ellipsoid.e2() * footLatitudeSine * footLatitudeSine;
                double nu = ellipsoid.getSemiMajorAxis() / Math.sqrt(footLatitudeDenominator);
                double rho = ellipsoid.getSemiMajorAxis() * (1.0 - ellipsoid.e2()) / Math.pow(footLatitudeDenominator, 1.5);
                double conditionedX = x / (nu * effectiveScale);
                double conditionedXSquared = conditionedX * conditionedX;
                double conditionedXCubed = conditionedX * conditionedXSquared;
                double conditionedXFourth = conditionedXSquared * conditionedXSquared;
                double conditionedXFifth = conditionedXSquared * conditionedXCubed;
                // The latitude is the footpoint latitude minus even powers of D up to D⁶, scaled
                // by N1·tanφ1/R1.
                latitude = conditionedFootLatitude
                    - (nu * footLatitudeTangent / rho)
                        * (conditionedXSquared / 2.0
                            - (5.0
                                + 3.0 * footLatitudeTangentSquared
                                + 10.0 * conditionedFootLatitudeSquared
                                - 4.0 * conditionedFootLatitudeFourth
                                - 9.0 * secondEccentricitySquared)
                                * conditionedXFourth
                                / 24.0
                            + (61.0
                                + 90.0 * footLatitudeTangentSquared
                                + 298.0 * conditionedFootLatitudeSquared
                                + 45.0 * footLatitudeTangentFourth
                                - 252.0 * secondEccentricitySquared
                                - 3 * conditionedFootLatitudeFourth)
                                * (conditionedXCubed * conditionedXCubed)
                                / 720.0);
                // The longitude offset is the odd-power series in D up to D⁵, divided by cosφ1,
                // which is non-zero in this branch.
                longitude = centralMeridian
                    + (conditionedX
                        - (1.0
                            + 2.0 * footLatitudeTangentSquared
                            + conditionedFootLatitudeSquared)
                            * conditionedXCubed
                            / 6.0
                        + (5.0
                            - 2.0 * conditionedFootLatitudeSquared
                            + 28.0 * footLatitudeTangentSquared
                            - 3.0 * conditionedFootLatitudeFourth
                            + 8.0 * secondEccentricitySquared
                            + 24.0 * footLatitudeTangentFourth)
                            * conditionedXFifth
                            / 120.0) / cosineFootLatitude;
            }

            // Converts back from radians to angularUnit through the clipping conversions,
            // mirroring the conversions at the start of forward.
            longitude = angularUnit.convertClipX(longitude, AngularUnit.radian);
            latitude = angularUnit.convertClipY(latitude, AngularUnit.radian);

            dest[dstIndex++] = longitude;
            dest[dstIndex++] = latitude;
        }
    }
}
