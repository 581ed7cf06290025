package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

/**
 * Hotine Oblique Mercator, type 7. Every derived field below is set only by computeConstants,
 * which the constructor and init call after the units and ellipsoid are set. Change a parameter
 * and the constants must be recomputed.
 */
public class HotineObliqueMercator extends MIProProjection {
  private DoublePoint origin;        // (long, lat)
  private double azimuth;            // azimuth of the central line
  private double scaleFactor;        // mercator system scale
  private double falseEasting;       // false easting
  private double falseNorthing;      // false northing

  private double eccentricity;
  private double centralLongitude;
  private double scaleConstant;
  private double bCoefficient;
  private double dConstant;

  private double sinAzimuth;
  private double cosAzimuth;
  private double centralLatitudeU;
  private double sinGamma0;
  private double cosGamma0;

  private double seriesA;
  private double seriesB;
  private double seriesC;
  private double seriesD;

  public HotineObliqueMercator() {
    super("Hotine Oblique Mercator");
  }

  /** Creates a HotineObliqueMercator projection ("Hotine Oblique Mercator", type 7).
   *  @param au the angular units. Cannot be null.
   *  @param lu the linear units. Cannot be null.
   *  @param el the ellipsoidal model of the Earth. Cannot be null.
   *  @param ori central point of origin. (central longitude, central latitude)
   *  @param az Azimuth
   *  @param scale the scale factor. (dimensionless fraction, 0 is treated as 1)
   *  @param fe false easting.
   *  @param fn false northing.
   */
  public HotineObliqueMercator(AngularUnit au, LinearUnit lu, Ellipsoid el, DoublePoint ori, double az, double scale, double fe, double fn) {
    this();
    // parameters are not checked
    setUnits(au, lu, el);
    origin = new DoublePoint(ori);
    azimuth = az;
    scaleFactor = scale;
    falseEasting = fe;
    falseNorthing = fn;
    // Must follow setUnits: computeConstants reads angularUnit and the ellipsoid.
    computeConstants();
  }

  /** Initializes the projection from a parameter list.
   *  parameter list contains following info.
   *    <pre>
   *    Key              Type
   *
   *    "origin"      -> DoublePoint
   *    "azimuth"     -> Double
   *    "scalefactor" -> Double
   *    "falseeasting"-> Double
   *    "falsenorthing"-> Double
   *    </pre>
   *
   *  This method never checks unit. All parameters are in same unit.
   */
  public void init(AngularUnit au, LinearUnit lu, Ellipsoid el, ParamList pl) throws Exception {
    // parameters are not checked
    setUnits(au, lu, el);
    origin = new DoublePoint(pl.getParamList("origin"));
    azimuth = pl.getDouble("azimuth");
    scaleFactor = pl.getDouble("scalefactor");
    falseEasting = pl.getDouble("falseeasting");
    falseNorthing = pl.getDouble("falsenorthing");
    computeConstants();
  }

  public ParamList getParamList() {
    ParamList result = new ParamList();
    result.put("origin", origin.getParamList());
    result.put("azimuth", azimuth);
    result.put("scalefactor", scaleFactor);
    result.put("falseeasting", falseEasting);
    result.put("falsenorthing", falseNorthing);
    return result;
  }

  public String getWellKnownText() {
    StringBuffer sb = new StringBuffer();
    sb.append("PROJECTION[\"").append(getName()).append("\"],");
    sb.append("PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],");
    sb.append("PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("],");
    sb.append("PARAMETER[\"Azimuth\",").append(azimuth).append("],");
    sb.append("PARAMETER[\"Scale_Factor\",").append(scaleFactor).append("],");
    sb.append("PARAMETER[\"False_Easting\",").append(falseEasting).append("],");
    sb.append("PARAMETER[\"False_Northing\",").append(falseNorthing).append("]");
    return sb.toString();
  }

  public boolean equals(Projection that) {
    if(that instanceof HotineObliqueMercator) {
      HotineObliqueMercator tm = (HotineObliqueMercator)that;
      return sameUnitsAndEllipsoid(tm) &&
          this.origin.equals(tm.origin) &&
          this.azimuth == tm.azimuth &&
          this.scaleFactor == tm.scaleFactor &&
          this.falseEasting == tm.falseEasting &&
          this.falseNorthing == tm.falseNorthing;
    }
    else
      return false;
  }

  public int getType() { return 7; }

  /** Returns the projection parameters converted into the given units. */
  public double[] getParamArray(AngularUnit au, LinearUnit lu) {
    // The scale factor is dimensionless, so it is returned as stored. Angles go through the
    // angular unit and the false offsets through the linear unit.
    return new double[] {au.convert(origin.x, angularUnit),
                         au.convert(origin.y, angularUnit),
                         au.convert(azimuth, angularUnit),
      scaleFactor,
      lu.convert(falseEasting, linearUnit),
      lu.convert(falseNorthing, linearUnit) };
  }

  private void computeConstants() {
    double sin1;           // sin of latitude
    double cos1;           // cos of latitude
    double cos2;           // cos of latitude^2
    double x;              // a temporary
    double y;              // a temporary
    double fConstant;
    double mercatorScale;  // a mercator system scale factor
    double originLongitude;
    double centralLatitude;
    double azimuthRadians;
    double cos_term;
    double b4;

    originLongitude = AngularUnit.radian.convertClipX(origin.x, angularUnit);
    centralLatitude = AngularUnit.radian.convertClipY(origin.y, angularUnit);
    azimuthRadians = AngularUnit.radian.convertClipX(azimuth, angularUnit);
    sinAzimuth = Math.sin(azimuthRadians);
    cosAzimuth = Math.cos(azimuthRadians);
    eccentricity = super.ellipsoid.getEccentricity();

    // A zero scale becomes 1 only here. getParamList, equals and the text output still see the
    // stored 0.
    if((mercatorScale=scaleFactor)==0) {
      mercatorScale = 1;
    }

    cos1 = Math.cos(centralLatitude);
    cos2 = cos1 * cos1;
    sin1 = Math.sin(centralLatitude);
    b4 = eccentricity * sin1;
    bCoefficient = Math.sqrt(1 + ellipsoid.getEccentricitySquared()
                             * cos2 * cos2 / (1 - ellipsoid.getEccentricitySquared()));
    scaleConstant = ellipsoid.getSemiMajorAxis() * bCoefficient * mercatorScale
        * Math.sqrt(1 - ellipsoid.getEccentricitySquared()) /
        (1 - b4 * b4);

    // 1 + sin1 is zero only with the central latitude at the south pole. 1e9 stands in for the
    // infinite value so that pow and log stay finite.
    if ((1 + sin1) != 0) {
      x = Math.sqrt((1 - sin1) / (1 + sin1) *
                    Math.pow((1 + b4) / (1 - b4), eccentricity));
    } else {
      x = 1e9;
    }

    // Zero when the central latitude is a pole. y gets a large value instead of a division by
    // zero.
    if ((cos1 * Math.sqrt(1 - b4 * b4)) != 0) {
      y = (bCoefficient * Math.sqrt(1 - ellipsoid.getEccentricitySquared()) /
           (cos1 * Math.sqrt(1 - b4 * b4)));
    } else {
      y = 1e9;
    }

    // For y below 1, sqrt(y*y - 1) would be NaN. A zero term gives F = y.
    if ((y * y) < 1) {
      cos_term = 0.0;
    } else {
      cos_term = Math.sqrt((y * y) - 1);
    }
    // The root's sign follows the hemisphere of the central latitude. A latitude of exactly 0
    // takes the minus branch.
    fConstant = (centralLatitude > 0) ? (y + cos_term) : (y - cos_term);
    dConstant = fConstant * Math.pow(x, bCoefficient);

    if (fConstant != 0) {
      // b4 is reused here to hold (F - 1/F)/2. It no longer holds e*sin(lat).
      b4 = (fConstant - 1 / fConstant) / 2;
    } else {
      b4 = -1e9;
    }
    // The quotient should be between -1 and +1 (inclusive)
    // but it can exceed those bounds under error conditions.  We
    // want to not throw an unchecked exception in that case.
    sinGamma0 = MathUtil.clip(sinAzimuth/y, -1, 1);
    // This holds asin of the clipped sinAzimuth/y, so it lies in [-pi/2, pi/2] and its cosine is
    // never negative.
    centralLatitudeU = Math.asin(sinGamma0);
    cosGamma0 = Math.cos(centralLatitudeU);
    // Again, we're taking the arcsin so values need to be
    // between -1 and +1 (inclusive).  But it may not be.
    y = b4 * Math.tan(centralLatitudeU);
    // The clip keeps asin defined when |b4 * tan| exceeds 1.
    centralLongitude = originLongitude - Math.asin(MathUtil.clip(y, -1, 1))/bCoefficient;

    // Pre-compute coefficients of the latitude series
    double eSq = ellipsoid.getEccentricitySquared();
    double eQu = eSq * eSq;
    double eSe = eSq * eQu;
    double eOc = eQu * eQu;

    double a00 = eSq / 2.0 + 5.0*eQu / 24.0 + eSe / 12.0 + 13*eOc / 360.0;
    double a02 = 7.0 * eQu / 48.0 + 29*eSe / 240.0+ 811.0 * eOc/11520;
    double a04 = 7.0 * eSe / 120.0 + 81*eOc / 1120.0;
    double a06 = 4279.0 * eOc/161280.0;

    this.seriesA =  a00 - a04;
    this.seriesB =  2.0 * a02 - 4.0 * a06;
    this.seriesC =  4.0 * a04;
    this.seriesD = 8.0 * a06;
  }

  /** scale factor between actual scale and nominal scale at the given point. */
  public double getScaleFactor(double x, double y) {
    double sin_y;
    double e_sin_y;
    double x1;
    double sin_x1;
    double m;
    double cos1;
    double a4;
    double u1;
    double v;
    double scale_factor;

    y = AngularUnit.radian.convertClipY(y, angularUnit);
    x = AngularUnit.radian.convertClipX(x, angularUnit);
    sin_y = Math.sin(y);
    e_sin_y = eccentricity * sin_y;
    x1 = bCoefficient * (x - centralLongitude);
    cos1 = Math.cos(x1);

    // At either pole (1 - sin)/(1 + sin) would be 0 or infinite, so the distance comes straight
    // from the latitude.
    if (sin_y == 1.0) {
      m = ((scaleConstant * y) / bCoefficient);
    } else {
      if (sin_y == -1.0) {
        m = ((scaleConstant * y) / bCoefficient);
      } else {
        u1 = Math.sqrt((1.0 - sin_y) / (1.0 + sin_y) *
                       Math.pow((1.0 + e_sin_y) / (1.0 - e_sin_y),
                                eccentricity));
        v = dConstant/Math.pow(u1, bCoefficient);
        if (v != 0) {
          a4 = (v - 1.0 / v)/2.0;
        } else {
          a4 = -1e9;
        }

        sin_x1 = Math.sin(x1);
        if (cos1 != 0) {
          m = ((scaleConstant *
                Math.atan2(a4 * cosGamma0 + sin_x1 * sinGamma0, cos1))/
               bCoefficient);
        } else {
          m = scaleConstant * x1;
        }
      }
    }

    // The denominator is zero at a pole or where cos1 is zero. 1e9 is returned there in place of
    // an infinite scale.
    if ((ellipsoid.getSemiMajorAxis() * Math.cos(y) * cos1) != 0) {
      scale_factor = (scaleConstant *
                      Math.cos(bCoefficient * m / scaleConstant) *
                      Math.sqrt(1.0 - e_sin_y * e_sin_y) /
                      (ellipsoid.getSemiMajorAxis() * Math.cos(y) * cos1));

    } else {
      scale_factor = 1e9;
    }
    return scale_factor;
  }

  public void forward(double src[], int so, double dst[], int sd, int asz) {
    double m;      // distance from center of projection
    double u1;     // U in Snyder
    double v;      // V in Snyder
    double q1;     // Q temporary
    double qn;     // Q standard
    double s1;     // S temporary
    double som;    // S standard
    double e_sin_y; // temp var

    double sin_lat;
    double dlng;
    double cos_dlng;
    double sin_dlng;
    double tanVal;

    // asz counts points. Each point reads two values from src (lon, lat) and writes two to dst, so
    // so and sd advance by 2 per point.
    while(asz-->0) {
      // read a data point.
      double lon = AngularUnit.radian.convertClipX(src[so++], angularUnit);
      double lat = AngularUnit.radian.convertClipY(src[so++], angularUnit);
      sin_lat = Math.sin(lat);
      e_sin_y = eccentricity * sin_lat;

      // poles are handled separately
      if (sin_lat == 1.0) {
        m = ((scaleConstant * lat) / bCoefficient);
        tanVal = Math.tan((Math.PI / 4.0) - centralLatitudeU/2.0);
        if(tanVal > 0.0)
          v =(scaleConstant/bCoefficient)*Math.log(tanVal);
        else
          v = -1e9;
      } else if(sin_lat == -1.0) {
        m = ((scaleConstant * lat) / bCoefficient);
        tanVal = Math.tan((Math.PI / 4.0) + centralLatitudeU/2.0);
        if(tanVal > 0.0)
          v =(scaleConstant/bCoefficient)*Math.log(tanVal);
        else
          v = -1e9;
      } else {
        u1 = Math.sqrt((1.0 - sin_lat) / (1.0 + sin_lat) *
                       Math.pow((1.0 + e_sin_y) / (1.0 - e_sin_y),
                                eccentricity));
        q1 = dConstant/Math.pow(u1, bCoefficient);
        if (q1 != 0) {
          s1 = (q1 - 1.0/q1)/2.0;
          som = (q1 + 1.0/q1)/2.0;
        } else {
          s1 = -1e9;
          som = 1e9;
        }

        dlng = bCoefficient * (lon - centralLongitude);
        sin_dlng = Math.sin(dlng);
        qn = (-sin_dlng * cosGamma0 + s1 * sinGamma0)/som;

        // qn of exactly +1 or -1 would make the log argument 0 or infinite. A large v of the
        // matching sign is used instead.
        if (qn == 1.0) {
          v = -1e9;
        } else if(qn == -1.0) {
          v = 1e9;
        } else {
          v = (scaleConstant * Math.log((1.0 - qn) / (1.0 + qn)))/
              (2.0 * bCoefficient);
        }

        // When the cosine is exactly zero, a linear distance is used instead of atan2.
        if ((cos_dlng = Math.cos(dlng)) != 0) {
          m = scaleConstant*Math.atan2(s1 * cosGamma0 + sin_dlng * sinGamma0,
                                       cos_dlng) / bCoefficient;
        } else {
          m = scaleConstant * dlng;
        }
      }

      // rotate by the azimuth
      double u = v * cosAzimuth + m * sinAzimuth;
      double vCoord = m * cosAzimuth - v * sinAzimuth;

      // fill in the destination
      dst[sd++] = linearUnit.convert(u, axisUnit) + falseEasting;
      dst[sd++] = linearUnit.convert(vCoord, axisUnit) + falseNorthing;
    }
  }

  public void inverse(double[] src, int so, double dst[], int sd, int asz) {
    double longitude;    // temps
    double latitude;
    double qn;           // qN in Snyder
    double m;            // M in Snyder
    double rU;           // common subexpr
    double rV;           // common subexpr
    double q1;           // Q temporary
    double som;          // S standard
    double s1;           // S temporary
    double v1;           // V temporary

    // B/A is fixed for the projection, so it is computed once per call.
    double fbScale = bCoefficient/scaleConstant;

    while(asz-->0) {
      // read a data point.
      double u = axisUnit.convert(src[so++]-falseEasting, linearUnit);
      double v = axisUnit.convert(src[so++]-falseNorthing, linearUnit);

      // Bounding the input keeps rU, rV and their products finite.
      u = MathUtil.clip(u, -1.0e9, 1.0e9);
      v = MathUtil.clip(v, -1.0e9, 1.0e9);

      rU = u * cosAzimuth - v * sinAzimuth;
      rV = v * cosAzimuth + u * sinAzimuth;

      // clamp the exponent of -rU * fbScale
      double ex = -rU*fbScale;
      // Outside [-100, 100], ex is replaced by the value 1e-9 or 1e9, not by exp of the bound.
      // Both q1 and 1/q1 stay finite and non-zero. For example, an exponent of -150 gives q1 =
      // 1e-9 and som = 1e9.
      if( ex < -100. ) {
        ex = 1.e-9;
      } else if( ex > 100. ) {
        ex = 1.e9;
      } else {
        ex = Math.exp( ex );
      }

      q1 = ex;
      som = 1 / ex;
      s1 = (q1 - som) / 2;
      qn = (q1 + som) / 2;

      v1 = Math.sin(rV * fbScale);

      u = (v1 * cosGamma0 + s1 * sinGamma0) / qn;

      // at the poles the longitude is the central longitude
      if (Math.abs(u) >= 1) {
        longitude = centralLongitude;
        latitude = u > 0 ? Math.PI/2.0 : -Math.PI/2.0;
      } else {
        double t = Math.pow(dConstant / Math.sqrt((1 + u) / (1 - u)),
                            (1 / bCoefficient));
        m = (s1 * cosGamma0 - v1 * sinGamma0);
        rV = Math.cos(rV * fbScale);

        if(m == 0 && rV == 0) {
          longitude = centralLongitude;
        } else {
          longitude = centralLongitude -
              (Math.atan2(m, rV) / bCoefficient);
        }

        // This is the conformal latitude. The series below turns it into a geodetic latitude.
        latitude = Math.PI/2.0 - 2*Math.atan(t);

        // Evaluate latitude using the series
        double v2 = 2*latitude;
        double a08 = Math.cos(v2);
        latitude += Math.sin(v2) * (seriesA + a08 * (seriesB +
                                                a08 * (seriesC + a08 * seriesD)));
      }

      // fill in my result
      dst[sd++] = angularUnit.convert(longitude, AngularUnit.radian);
      dst[sd++] = angularUnit.convert(latitude, AngularUnit.radian);
    }
  }
}
