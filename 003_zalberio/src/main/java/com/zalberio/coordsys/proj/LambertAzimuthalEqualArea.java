package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

/** Creates a LambertAzimuthalEqualArea projection ("Lambert Azimuthal Equal Area", type 4).
 */
public class LambertAzimuthalEqualArea extends MIProProjection {
  private DoublePoint origin;        // (long, lat)
  private double range;              // range angle

  private double diameter;           // diameter of ellipsoid
  private double centralLongitude;   // long in radian
  private double maxRadius;          // max radius
  private double lowerLimit;
  private double upperLimit;
  private boolean northPolar;

  public LambertAzimuthalEqualArea() {
    super("Lambert Azimuthal Equal Area");
  }

  /** Creates a LambertAzimuthalEqualArea projection ("Lambert Azimuthal Equal Area", type 4)
   *  @param au the angular units. Cannot be null.
   *  @param lu the linear units. Cannot be null.
   *  @param el the ellipsoidal model of the Earth. Cannot be null.
   *  @param ori the origin.
   *  @param range the range. (angle)
   */
  public LambertAzimuthalEqualArea(AngularUnit au, LinearUnit lu, Ellipsoid el, DoublePoint ori, double range) {
    this();
    // parameters are not checked
    setUnits(au, lu, el);
    origin = new DoublePoint(ori);
    this.range = range;
    computeConstants();
  }

  /** Initializes the projection from a parameter list.
   *  parameter list contains following info.
   *    <pre>
   *    Key              Type
   *
   *    "origin"      -> DoublePoint
   *    "range"       -> Double
   *    </pre>
   *
   *  This method never checks unit. All parameters are in same unit.
   */
  public void init(AngularUnit au, LinearUnit lu, Ellipsoid el, ParamList pl) throws Exception {
    // parameters are not checked
    setUnits(au, lu, el);
    origin = new DoublePoint(pl.getParamList("origin"));
    range = pl.getDouble("range");
    computeConstants();
  }

  public ParamList getParamList() {
    ParamList result = new ParamList();
    result.put("origin", origin.getParamList());
    result.put("range", range);
    return result;
  }

  public String getWellKnownText() {
    StringBuffer sb = new StringBuffer();
    sb.append("PROJECTION[\"").append(getName()).append("\"],");
    sb.append("PARAMETER[\"Longitude_of_Center\",").append(origin.x).append("],");
    sb.append("PARAMETER[\"Latitude_of_Center\",").append(origin.y).append("]");
    return sb.toString();
  }

  public boolean equals(Projection that) {
    if(that instanceof LambertAzimuthalEqualArea) {
      LambertAzimuthalEqualArea tm = (LambertAzimuthalEqualArea)that;
      return sameUnitsAndEllipsoid(tm) &&
          this.origin.equals(tm.origin) &&
          this.range == tm.range;
    }
    else
      return false;
  }

  public int getType() { return 4; }

  /** Returns the projection parameters converted into the given angular unit. */
  public double[] getParamArray(AngularUnit au, LinearUnit lu) {
    return new double[] {au.convert(origin.x, angularUnit),
                         au.convert(origin.y, angularUnit),
                         au.convert(range, angularUnit)};
  }

  private void computeConstants() {
    centralLongitude = AngularUnit.radian.convertClipX(origin.x, angularUnit);
    // A latitude of exactly 0 selects the south aspect.
    northPolar = origin.y > 0;
    diameter = ellipsoid.getSemiMajorAxis() * 2.0;
    // convert range into radian
    double r = AngularUnit.radian.convertClip(range, angularUnit, 1.0, 180.0);
    // This is the chord length from the pole. For example, r = pi/2 gives about 0.7071 * diameter,
    // and r = pi gives the full diameter.
    maxRadius = diameter * Math.sin(r/2.0);
    if (northPolar) {
      upperLimit = Math.PI/2.0;
      lowerLimit = Math.PI/2.0 - r;
    } else {
      upperLimit = -Math.PI/2.0 + r;
      lowerLimit = -Math.PI/2.0;
    }
  }

  /** scale factor between actual scale and nominal scale at the given point. */
  public double getScaleFactor(double x, double y) {
    // Returns the same constant at every point: 4 * sin(pi/4) / pi, about 0.9003.
    return 4*Math.sin(Math.PI/4)/Math.PI;
  }

  public void forward(double src[], int so, double dst[], int sd, int asz) {
    while(asz-->0) {
      // read a data point.
      double lon = AngularUnit.radian.convertClipX(src[so++], angularUnit);
      double lat = AngularUnit.radian.convertClipY(src[so++], angularUnit);
      double tempCC = lon-centralLongitude;
      double u, v;     // x and y coord of dst
      if(northPolar) {
        // The radius is 0 at the north pole and about 0.7071 * diameter at the equator. The
        // negative v puts the central meridian below the pole.
        double temp = diameter*Math.sin(Math.PI/4 - lat/2);
        u = temp * Math.sin(tempCC);
        v = -temp * Math.cos(tempCC);
      } else {
        // The cosine form gives radius 0 at lat = -pi/2, mirroring the north case.
        double temp = diameter*Math.cos(Math.PI/4 - lat/2);
        u = temp * Math.sin(tempCC);
        v = temp * Math.cos(tempCC);
      }
      // limit the point to the maximum radius
      double squareRadius = u*u + v*v;
      // Points beyond the range are pulled onto the boundary circle, so inverse gives a boundary
      // location for them, not the input.
      if ( Math.sqrt( squareRadius ) > maxRadius ) {
        double adjustment = maxRadius/Math.sqrt(squareRadius);
        u *= adjustment;
        v *= adjustment;
      }
      // fill in the destination in the axis unit.
      dst[sd++] = linearUnit.convert(u, axisUnit);
      dst[sd++] = linearUnit.convert(v, axisUnit);
    }
  }

  public void inverse(double[] src, int so, double dst[], int sd, int asz) {
    while(asz-->0) {
      // reproject into my units
      double u = axisUnit.convert(src[so++], linearUnit);
      double v = axisUnit.convert(src[so++], linearUnit);
      double dist = Math.sqrt(u*u+v*v);
      // The clip keeps asin defined for points farther than one diameter from the pole.
      double eConst = 2*Math.asin( MathUtil.clip(dist/diameter, -1, 1) );
      double longitude;
      if( u==0&&v==0) {
        longitude = centralLongitude;
      } else {
        if(northPolar)
          longitude = centralLongitude + Math.atan2(u, -v);
        else
          longitude = centralLongitude + Math.atan2(u, v);
      }
      // eConst is the angular distance from the pole, so the latitude is +/-(pi/2 - eConst).
      double latitude = Math.asin(northPolar ? Math.cos(eConst) : -Math.cos(eConst));
      // This keeps the result within the band set by the range.
      latitude = MathUtil.clip(latitude, lowerLimit, upperLimit);
      // fill in my result
      dst[sd++] = angularUnit.convert(longitude, AngularUnit.radian);
      dst[sd++] = angularUnit.convert(latitude, AngularUnit.radian);
    }
  }
}
