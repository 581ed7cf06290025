/*
 * Projects longitude/latitude onto an ellipsoidal equidistant cone set by two standard parallels,
 * a latitude of origin and false easting/northing, and reverses it. computeConstants runs from the
 * full constructor or from init, after setUnits. It converts the parameters to radians and fills
 * the shared fields: nested coefficients of a meridional-distance series, the cone constant n, the
 * origin radii and coefficients of an inverse latitude series. forward evaluates the series to get
 * each point's radius rho from the apex and turns it by the cone angle. inverse recovers rho and
 * the angle, then latitude from the inverse series. Coordinates move in pairs through flat arrays.
 */
package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ParamList;
import com.zalberio.util.MathUtil;

public class EquidistantConic extends MIProProjection {

    /**
     * x is the central meridian and y the latitude of origin, in the projection's angular unit.
     */
    private DoublePoint origin;
    private double standardParallel1;
    private double standardParallel2;
    private double falseEasting;
    private double falseNorthing;

	private double eccentricity;
    private double originLongitudeRadians;
    /**
     * Cone constant n, the ratio of map angle to longitude difference; computeConstants never
     * leaves it at zero.
     */
    private double coneConstant;
    /**
     * originRadius is a times G, the value a meridional distance is subtracted from to give rho;
     * originOffset is rho at the latitude of origin, so forward yields y = 0 there before false
     * northing.
     */
    private double originRadius;
    private double originOffset;
    /**
     * Coefficients of M(phi) = A phi + sin 2phi (B + cos 2phi (C + cos 2phi D)), already
     * multiplied by the semi-major axis.
     */
    private double meridianCoefA;
    private double meridianCoefB;
    private double meridianCoefC;
    private double meridianCoefD;
    /**
     * Coefficients that turn the angle mu into latitude, in the same nested sin/cos form.
     */
    private double inverseCoefA;
    private double inverseCoefB;
    private double inverseCoefC;
    private double inverseCoefD;
    /**
     * When n is negative, inverse flips the signs of rho and both coordinates so that atan2
     * returns the angle in the cone's own orientation.
     */
    private boolean negativeCone;



	public EquidistantConic()
	{
		super("Equidistant Conic");
    }



    public EquidistantConic(AngularUnit angularUnit,
                            LinearUnit linearUnit,
                            Ellipsoid ellipsoid,
                            DoublePoint origin,
                            double standardParallel1,
                            double standardParallel2,
                            double falseEasting,
                            double falseNorthing)
    {
        this();
        this.setUnits(angularUnit,linearUnit,ellipsoid);
        this.origin = new DoublePoint(origin);
        this.standardParallel1 = standardParallel1;
        this.standardParallel2 = standardParallel2;
        this.falseEasting      = falseEasting;
        this.falseNorthing     = falseNorthing;
        this.computeConstants();
    }



    /**
     * The origin is read from a nested ParamList under origin and the other four values from flat
     * keys; the keys match getParamList, so its output can feed init.
     */
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, ParamList paramList)
            throws Exception
    {
        this.setUnits(angularUnit,linearUnit,ellipsoid);
        this.origin = new DoublePoint(paramList.getParamList("origin"));
        this.standardParallel1 = paramList.getDouble("stdparallel1");
        this.standardParallel2 = paramList.getDouble("stdparallel2");
        this.falseEasting      = paramList.getDouble("falseeasting");
        this.falseNorthing     = paramList.getDouble("falsenorthing");
        this.computeConstants();
    }



    public ParamList getParamList()
    {
        ParamList paramList = new ParamList();
        paramList.put("origin",this.origin.getParamList());
        paramList.put("stdparallel1",this.standardParallel1);
        paramList.put("stdparallel2",this.standardParallel2);
        paramList.put("falseeasting",this.falseEasting);
        paramList.put("falsenorthing",this.falseNorthing);
        return paramList;
    }



    public String getWellKnownText()
    {
        return new StringBuffer().append("PROJECTION[\"").append(this.getName()).append("\"],").
               append("PARAMETER[\"Central_Meridian\",").append(this.origin.x).append("],").
               append("PARAMETER[\"Latitude_of_Origin\",").append(this.origin.y).append("],").
               append("PARAMETER[\"Standard_Parallel_1\",").append(this.standardParallel1).append("],").
               append("PARAMETER[\"Standard_Parallel_2\",").append(this.standardParallel2).append("],").
               append("PARAMETER[\"False_Easting\",").append(this.falseEasting).append("],").
               append("PARAMETER[\"False_Northing\",").append(this.falseNorthing).append("]").toString();
    }



	/**
	 * All six parameters and the units must match exactly; doubles are compared with ==.
	 */
	public boolean equals( Projection projection )
	{
        if ( projection instanceof EquidistantConic )
        {
            EquidistantConic equidistantConic = (EquidistantConic)projection;
            return ( this.sameUnitsAndEllipsoid(equidistantConic) &&
                     this.origin.equals(equidistantConic.origin) &&
                     this.standardParallel1 == equidistantConic.standardParallel1 &&
                     this.standardParallel2 == equidistantConic.standardParallel2 &&
                     this.falseEasting == equidistantConic.falseEasting &&
                     this.falseNorthing == equidistantConic.falseNorthing);
		}
        return false;
	}



    public int getType()
	{
        return 6;
	}



    /**
     * Order is central meridian, latitude of origin, standard parallels 1 and 2, then false
     * easting and northing, each converted into the requested unit.
     */
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit)
    {
        return (new double[] {angularUnit.convert(this.origin.x,super.angularUnit),
                              angularUnit.convert(this.origin.y,super.angularUnit),
                              angularUnit.convert(this.standardParallel1,super.angularUnit),
                              angularUnit.convert(this.standardParallel2,super.angularUnit),
                              linearUnit.convert(this.falseEasting,super.linearUnit),
                              linearUnit.convert(this.falseNorthing,super.linearUnit)});
    }



    private void computeConstants()
    {
        double[] parallel   = new double[3]; // Latitude of origin, standard parallel 1,2
        double[] cosPhi     = new double[3]; // cos(phi) / sqrt(1 - e^2 sin^2(phi)) for the standard parallels
        double[] mFunction  = new double[3]; // Function of meridional distance
		double eccentricitySquared;
        double coefAPrime;
        double coefBPrime;
        double coefCPrime;
        double coefDPrime;
		double originParallelM;

        this.originLongitudeRadians = AngularUnit.radian.convertClipX(this.origin.x,super.angularUnit);
        this.eccentricity = super.ellipsoid.e();
		parallel[0] = AngularUnit.radian.convertClipY(this.origin.y,super.angularUnit);
        parallel[1] = AngularUnit.radian.convertClipY(this.standardParallel1,super.angularUnit);
		parallel[2] = AngularUnit.radian.convertClipY(this.standardParallel2,super.angularUnit);
		eccentricitySquared = super.ellipsoid.e2();
        // coefAPrime and coefBPrime hold e^4 and e^6.
        coefAPrime = eccentricitySquared * eccentricitySquared;
        coefBPrime = eccentricitySquared * coefAPrime;
        // A and B are the phi and sin 2phi terms of the meridional-distance series; coefCPrime and
        // coefDPrime hold the sin 4phi and sin 6phi terms, with their signs.
        this.meridianCoefA = super.ellipsoid.a() *
							 (1.0 - eccentricitySquared / 4.0 -
                                    3.0 * coefAPrime / 64.0 -
                                    5.0 * coefBPrime / 256.0);
        this.meridianCoefB = super.ellipsoid.a() *
							 -(3.0 * eccentricitySquared / 8.0 +
                                     3.0 * coefAPrime / 32.0 +
                                     45.0 * coefBPrime / 1024.0);
        coefCPrime = super.ellipsoid.a() *
							 (15.0 * coefAPrime / 256.0 +
                                    45.0 * coefBPrime / 1024.0);
        coefDPrime = super.ellipsoid.a() *
							 -35.0 * coefBPrime / 3072.0;
        this.meridianCoefB  -= coefDPrime;  // Incorporate D term into B coefficient
		// Using sin 4phi = 2 sin 2phi cos 2phi and sin 6phi = sin 2phi (4 cos^2 2phi - 1) folds
		// the series into the nested form, so C doubles, D is multiplied by 4, and -D' moves into
		// B.
		this.meridianCoefC   = 2.0 * coefCPrime;
        this.meridianCoefD   = 4.0 * coefDPrime;
        for (int i = 0; i < 3; i++)
        {
            // Compute mphi for each of three parallels
            double angle2 = 2.0 * parallel[i];
            double cos2   = Math.cos(angle2);
            mFunction[i] = this.meridianCoefA * parallel[i] +
							   Math.sin(angle2) * (this.meridianCoefB + cos2 * (this.meridianCoefC + cos2 * this.meridianCoefD));
        }
        // m = cos phi / sqrt(1 - e^2 sin^2 phi) is needed only for the two standard parallels.
        for (int i = 1; i < 3; i++)
        {
            double sinPhi = Math.sin(parallel[i]);
            double denom  = Math.sqrt(1.0 - eccentricitySquared * sinPhi * sinPhi);
            cosPhi[i] = Math.cos(parallel[i]) / denom;
		}
        // n = a (m1 - m2) / (M2 - M1); equal standard parallels make the difference zero, and n
        // then falls back to sin phi1.
        double difference = mFunction[2] - mFunction[1];
		if (difference != 0.0)
        {
            this.coneConstant = super.ellipsoid.a() * (cosPhi[1] - cosPhi[2]) / difference;
        }
		else
        {
            this.coneConstant = Math.sin(parallel[1]);
        }
		// Example: both standard parallels on the equator give a difference of 0 and sin 0 = 0, so
		// n becomes 1; otherwise originParallelM and inverse's theta / n would divide by zero.
		if ( this.coneConstant == 0.0 )
        {
            this.coneConstant = 1.0;
        }
        this.negativeCone = this.coneConstant < 0.0;

        // G = m1 / n + M1 / a, so rho(phi) = aG - M(phi); by the definition of n, the second
        // standard parallel gives the same G.
        originParallelM   = cosPhi[1] / this.coneConstant + mFunction[1] / super.ellipsoid.a();
		this.originRadius = super.ellipsoid.a() * originParallelM;
        this.originOffset = this.originRadius - mFunction[0];
		// eTest becomes (1 - sqrt(1 - e^2)) / (1 + sqrt(1 - e^2)), and coefAA to coefDD are the
		// sin 2mu to sin 8mu terms built from its powers.
		double eTest = Math.sqrt(1.0 - super.ellipsoid.e2() );
		eTest = (1.0 - eTest) / (1.0 + eTest);
		double eTest2 = eTest * eTest;
		double eTest3 = eTest2 * eTest;
		double eTest4 = eTest2 * eTest2;
		double coefAA = 3.0 * eTest / 2.0 - 27.0 * eTest3 / 32.0;
		double coefBB = 21.0 * eTest2 / 16.0 - 55.0 * eTest4 / 32.0;
		double coefCC = 151.0 * eTest3 / 96.0;
		double coefDD = 1097.0 * eTest4 / 512.0;
        // Same folding as the forward series, with sin 8mu = sin 2mu (8 cos^3 2mu - 4 cos 2mu)
        // spreading the D term over A and B.
        this.inverseCoefA = coefAA - coefCC;
        this.inverseCoefB = 2.0 * coefBB - 4.0 * coefDD;
		this.inverseCoefC = 4.0 * coefCC;
        this.inverseCoefD = 8.0 * coefDD;
		return;
	}



    /**
     * Returns n rho / (a m) at the given latitude, ignoring longitude; the parameter is reused to
     * hold the latitude after convertClip turns it into radians with the bounds -89.9999 and
     * +89.9999.
     */
    public double getScaleFactor(double meridianInExternalUnit,double parallelInExternalUnit)
    {
        double scaleFactor;
		double eterm;
        double cosPhi;
        double mFunction;


        parallelInExternalUnit = AngularUnit.radian.convertClip(parallelInExternalUnit,super.angularUnit,-89.9999,+89.9999);

        // eterm squared is e^2 sin^2 phi, so cosPhi here is the same m as in computeConstants.
        eterm  = this.eccentricity * Math.sin(parallelInExternalUnit);
        cosPhi = Math.cos(parallelInExternalUnit) / Math.sqrt(1.0 - eterm * eterm);
        double angle2 = 2.0 * parallelInExternalUnit;
        double cos2   = Math.cos(angle2);
        mFunction = this.meridianCoefA * parallelInExternalUnit +
						   Math.sin(angle2) * (this.meridianCoefB + cos2 * (this.meridianCoefC + cos2 * this.meridianCoefD));

		scaleFactor =  (this.originRadius - mFunction) * this.coneConstant /
                       (super.ellipsoid.a() * cosPhi);
        return scaleFactor;
    }



    public void forward(double[] source, int sourceOffset, double[] target, int targetOffset, int number)
    {
        double ey;
        double eeast;
		double mFunction;
		double rho;
		double theta;

        while ((number--) > 0)
        {
            double meridian = AngularUnit.radian.convertClipX(source[sourceOffset++],super.angularUnit);
            double parallel = AngularUnit.radian.convertClipY(source[sourceOffset++],super.angularUnit);

            // theta = n (lambda - lambda0), both longitudes in radians from convertClipX.
            theta = this.coneConstant * (meridian - this.originLongitudeRadians);

            // Meridional distance of the parallel
            double angle2 = 2.0 * parallel;
            double cos2   = Math.cos(angle2);
			mFunction = this.meridianCoefA * parallel +
				Math.sin(angle2) * (this.meridianCoefB + cos2 * (this.meridianCoefC + cos2 * this.meridianCoefD));
            // Then calculate the Rho 
			rho = this.originRadius - mFunction;
			eeast = rho * Math.sin(theta);
			ey    = this.originOffset - rho * Math.cos(theta);
            // False easting and northing are added after conversion, so they are in the
            // projection's linear unit.
            eeast = super.linearUnit.convert(eeast,super.axisUnit);
            ey    = super.linearUnit.convert(ey,super.axisUnit);
			eeast += this.falseEasting;
			ey    += this.falseNorthing;

            target[targetOffset++] = eeast;
            target[targetOffset++] = ey;
        }
    }



    public void inverse(double[] source, int sourceOffset, double[] target, int targetOffset, int number)
    {
        double meridian;
        double parallel;
		double mFunction;
        double eeast;
        double ey;
        double rho;
        double theta;

        while ((number--) > 0)
        {
            // False offsets come off in the linear unit before conversion to axisUnit, mirroring
            // forward.
            eeast = super.axisUnit.convert(source[sourceOffset++] - this.falseEasting,super.linearUnit);
            ey    = super.axisUnit.convert(source[sourceOffset++] - this.falseNorthing,super.linearUnit);
            // Bounds out-of-range input before it is squared for rho.
            eeast = MathUtil.clip(eeast,-1.0e+9,+1.0e+9);
            ey    = MathUtil.clip(ey,-1.0e+9,+1.0e+9);
            // ey now holds rho cos theta, the distance below the apex.
            ey    = this.originOffset - ey;
			rho = Math.sqrt(eeast * eeast + ey * ey);
			if ( this.negativeCone )
            {
                rho   = -rho;
				eeast = -eeast;
				ey    = -ey;
            }
			// Negating 0.0 gives -0.0, and Java's atan2(-0.0, -0.0) is -pi; this test is true for
			// both signed zeros and pins theta to 0 at the apex.
			if ( eeast == 0.0 && ey == 0.0 )
            {
                theta = 0.0;
            }
			else
            {
                theta = Math.atan2(eeast, ey);
            }
			// M = aG - rho, and dividing by A gives mu, which the series then turns into latitude.
			mFunction = (this.originRadius - rho) / this.meridianCoefA;
			// Dividing by n is safe because computeConstants never leaves it at zero.
			meridian = this.originLongitudeRadians + theta / this.coneConstant;
            double angle2 = 2.0 * mFunction;
            double cos2   = Math.cos(angle2);
			parallel  = mFunction +
						 Math.sin(angle2) * (this.inverseCoefA + cos2 * (this.inverseCoefB + cos2 * (this.inverseCoefC + cos2 * this.inverseCoefD)));

			parallel = angularUnit.convert(parallel,AngularUnit.radian);
			meridian = angularUnit.convert(meridian,AngularUnit.radian);
            target[targetOffset++] = meridian;
            target[targetOffset++] = parallel;
		}
		return;
    }

}
