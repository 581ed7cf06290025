package com.zalberio.coordsys.proj;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each projection of coordsys.proj, made from its MapBasic CoordSys clause, transforms a point
 * from long/lat forward and back. The expected coordinates were computed once with PROJ 9.1
 * (proj-bin), with the equivalent definition given in each row.
 */
@RunWith(Parameterized.class)
public class ProjectionTest
{
  /**
   * The {0} pattern names each run after the first column of its row.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> data()
  {
    return Arrays.asList(new Object[][] {
      // +proj=cea +lon_0=-96 +lat_ts=30 +R=6378137
      {"CylindricalEqualArea", "2, 104, \"m\", -96, 30", -80, 40, 1542488.1114, 4734026.7601},
      // +proj=lcc +lon_0=-96 +lat_0=23 +lat_1=29.5 +lat_2=45.5 +x_0=500000 +y_0=100000 +ellps=WGS84
      {"LambertConformalConic", "3, 104, \"m\", -96, 23, 29.5, 45.5, 500000, 100000", -80, 40, 1847636.6080, 2098886.1689},
      // +proj=laea +lon_0=-100 +lat_0=90 +R=6378137
      {"LambertAzimuthalEqualArea", "4, 104, \"m\", -100, 90, 90", -80, 40, 1843842.3391, -5065915.1916},
      // +proj=aeqd +lon_0=-100 +lat_0=90 +R=6378137
      {"AzimuthalEquidistant", "5, 104, \"m\", -100, 90, 90", -80, 40, 1903675.4098, -5230305.2024},
      // +proj=eqdc +lon_0=-96 +lat_0=23 +lat_1=29.5 +lat_2=45.5 +x_0=500000 +y_0=100000 +ellps=WGS84
      {"EquidistantConic", "6, 104, \"m\", -96, 23, 29.5, 45.5, 500000, 100000", -80, 40, 1847595.0480, 2099447.4058},
      // +proj=omerc +no_uoff +lonc=-86 +lat_0=45 +alpha=337.25556 +k=0.9996 +x_0=2546731.496 +y_0=-4354009.816 +ellps=WGS84
      {"HotineObliqueMercator", "7, 104, \"m\", -86, 45, 337.25556, 0.9996, 2546731.496, -4354009.816", -80, 40, 1025310.4708, -40542.1672},
      // +proj=tmerc +lon_0=-75 +k=0.9996 +x_0=500000 +ellps=WGS84
      {"TransverseMercator", "8, 104, \"m\", -75, 0, 0.9996, 500000, 0", -73, 41, 668207.8852, 4540683.5293},
      // +proj=aea +lon_0=-96 +lat_0=23 +lat_1=29.5 +lat_2=45.5 +x_0=500000 +y_0=100000 +ellps=WGS84
      {"AlbersEqualAreaConic", "9, 104, \"m\", -96, 23, 29.5, 45.5, 500000, 100000", -80, 40, 1847574.6265, 2100686.6141},
      // +proj=merc +lon_0=-96 +ellps=WGS84
      {"Mercator", "10, 104, \"m\", -96", -80, 40, 1781111.8527, 4838471.3981},
      // +proj=mill +lon_0=-96 +R=6378137
      {"Miller", "11, 104, \"m\", -96", -80, 40, 1781111.8527, 4704138.2839},
      // +proj=robin +lon_0=-96 +R=6378137
      {"Robinson", "12, 104, \"m\", -96", -80, 40, 1393117.8425, 4276351.5838},
      // +proj=moll +lon_0=-96 +R=6378137
      {"Mollweide", "13, 104, \"m\", -96", -80, 40, 1358842.4292, 4789399.1499},
      // +proj=eck4 +lon_0=-96 +R=6378137
      {"EckertIV", "14, 104, \"m\", -96", -80, 40, 1358068.5492, 5010105.4600},
      // +proj=eck6 +lon_0=-96 +R=6378137
      {"EckertVI", "15, 104, \"m\", -96", -80, 40, 1285328.0560, 4956568.9670},
      // +proj=sinu +lon_0=-96 +R=6378137
      {"Sinusoidal", "16, 104, \"m\", -96", -80, 40, 1364410.8373, 4452779.6317},
      // +proj=gall +lon_0=-96 +R=6378137
      {"Gall", "17, 104, \"m\", -96", -80, 40, 1259436.2691, 3962966.4822},
      // +proj=nzmg +ellps=intl
      {"NewZealandMapGrid", "18, 31, \"m\", 173, -41, 2510000, 6023150", 174.76, -36.85, 2667368.2629, 6482219.9083},
      // +proj=stere +lon_0=5.387638889 +lat_0=52.156160556 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=WGS84
      {"Stereographic", "20, 104, \"m\", 5.387638889, 52.156160556, 0.9999079, 155000, 463000", 6, 52.5, 196582.5978, 501432.6553},
      // +proj=somerc +lon_0=7.439583333 +lat_0=46.952405556 +k_0=1 +x_0=600000 +y_0=200000 +ellps=WGS84
      {"SwissObliqueMercator", "25, 104, \"m\", 7.439583333, 46.952405556, 600000, 200000", 8, 47.2, 642463.7717, 227677.5012},
    });
  }

  private final String mapBasic;
  private final double lon, lat, x, y;

  /**
   * The name is only used to label the run.
   */
  public ProjectionTest(String name, String mapBasic, double lon, double lat, double x, double y)
  {
    this.mapBasic = mapBasic;
    this.lon = lon;
    this.lat = lat;
    this.x = x;
    this.y = y;
  }

  @Test
  public void forwardAndBack() throws Exception
  {
    // The row's second column follows "CoordSys Earth Projection" unchanged.
    CoordSys projected = CoordSys.createFromMapBasic("CoordSys Earth Projection " + mapBasic);
    // The long/lat system is projection 1 with the same second field, so the two systems differ
    // only in projection. For example, "2, 104, ..." gives "CoordSys Earth Projection 1, 104", and
    // the New Zealand row gives "... 1, 31". Field 1 is taken by splitting on commas, so the
    // fields before it must hold no comma.
    CoordSys longLat = CoordSys.createFromMapBasic("CoordSys Earth Projection 1, "
      + mapBasic.split(",")[1].trim());
    // The transform goes from long/lat to the projection, so forward projects and inverse
    // unprojects.
    CoordTransform transform = new CoordTransform(longLat, projected);

    DoublePoint p = new DoublePoint(lon, lat);
    // The transform changes p in place, so inverse below starts from the projected x and y.
    transform.forward(p);
    // A tolerance of 1 unit on coordinates given in metres.
    assertEquals("x", x, p.x, 1.0);
    assertEquals("y", y, p.y, 1.0);

    transform.inverse(p);
    // A tolerance of 1e-5 degree on the way back, about 1.1 m of latitude.
    assertEquals("longitude", lon, p.x, 1e-5);
    assertEquals("latitude", lat, p.y, 1e-5);
  }
}
