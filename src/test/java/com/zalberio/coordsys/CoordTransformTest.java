package com.zalberio.coordsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.util.DoublePoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Datum changes between coordinate systems. The expected values of the datum shifts were computed
 * once with PROJ 9.1 (cs2cs); the NADCON values follow from the linear shift field written into
 * the test's grid files.
 */
public class CoordTransformTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void closeGrids() throws IOException
  {
    // Runs after every test so that grids loaded by one test do not carry into the next.
    Nadcon.terminate();
  }

  private static DoublePoint forward(String from, String to, double x, double y) throws Exception
  {
    CoordTransform t = new CoordTransform(CoordSys.createFromPRJ(from), CoordSys.createFromPRJ(to));
    DoublePoint p = new DoublePoint(x, y);
    // forward changes the point in place.
    t.forward(p);
    return p;
  }

  @Test
  public void datumShifts() throws Exception
  {
    // NAD 27 long/lat to WGS 84 UTM zone 17:
    // cs2cs +proj=longlat +ellps=clrk66 +towgs84=-8,160,176 +to +proj=utm +zone=17 +datum=WGS84
    DoublePoint p = forward("1, 62", "8, 104, 7, -81, 0, 0.9996, 500000, 0", -80, 40);
    // Projected results are checked to one metre, long/lat results to 1e-5 degrees.
    assertEquals(585380.3279, p.x, 1.0);
    assertEquals(4428239.1257, p.y, 1.0);

    // custom three-parameter datum on the International ellipsoid:
    // cs2cs +proj=longlat +ellps=intl +towgs84=-87,-98,-121 +to +proj=longlat +datum=WGS84
    p = forward("1, 999, 4, -87, -98, -121", "1, 104", -80, 40);
    assertEquals(-80.00120254, p.x, 1e-5);
    assertEquals(39.99788411, p.y, 1e-5);

    // seven-parameter datum; the rotations are in the coordinate frame convention, that is
    // cs2cs +proj=longlat +ellps=WGS84 +towgs84=100,50,-20,-1,-2,-3,4 +to +proj=longlat +datum=WGS84
    p = forward("1, 9999, 28, 100, 50, -20, 1, 2, 3, 4, 0", "1, 104", -80, 40);
    assertEquals(-79.99999422, p.x, 1e-5);
    assertEquals(40.00041626, p.y, 1e-5);

    // and back
    CoordTransform t = new CoordTransform(CoordSys.createFromPRJ("1, 62"), CoordSys.createFromPRJ("1, 104"));
    // The inverse must land back on -80, 40 to within 1e-5 degrees.
    p = new DoublePoint(-79.99976690, 40.00002557);
    t.inverse(p);
    assertEquals(-80, p.x, 1e-5);
    assertEquals(40, p.y, 1e-5);
  }

  // grid: 25 columns from -82 by 0.25 degrees, 9 rows from 38 by 0.25 degrees
  private static final int COLUMNS = 25, ROWS = 9;
  /**
   * The grid spans -82 to -76 in longitude (-82 + 24 * 0.25) and 38 to 40 in latitude (38 + 8 *
   * 0.25).
   */
  private static final float XMIN = -82, YMIN = 38, SPACING = 0.25f;

  /** Longitude shift in seconds (positive west), linear so that interpolation is exact. */
  private static double los(double lon, double lat)
  {
    // At -80.1, 38.6 this gives -1 + 0.19 - 0.24 = -1.05 seconds. The latitude shift there is 0.5
    // + 0.38 + 0.18 = 1.06.
    return -1.0 + 0.1 * (lon - XMIN) - 0.4 * (lat - YMIN);
  }

  /** Latitude shift in seconds. */
  private static double las(double lon, double lat)
  {
    return 0.5 + 0.2 * (lon - XMIN) + 0.3 * (lat - YMIN);
  }

  /**
   * Writes a NADCON grid pair: a header record, then one record per row, each record being
   * COLUMNS + 1 little-endian floats of which the first is unused.
   */
  private static void writeGrid(File dir, String name, float xmin, float ymin) throws IOException
  {
    for (int f = 0; f < 2; f++)
    {
      boolean lat = f == 1;
      // Each record is 26 floats, 104 bytes, so the file is ten records, 1040 bytes.
      int record = (COLUMNS + 1) * 4;
      ByteBuffer buf = ByteBuffer.allocate(record * (ROWS + 1)).order(ByteOrder.LITTLE_ENDIAN);
      // The header fields start at byte 64 of the first record and end at byte 96, inside its 104
      // bytes.
      buf.position(64);
      buf.putInt(COLUMNS).putInt(ROWS).putInt(1)
        .putFloat(xmin).putFloat(SPACING).putFloat(ymin).putFloat(SPACING).putFloat(0);
      for (int r = 1; r <= ROWS; r++)
        for (int c = 1; c <= COLUMNS; c++)
        {
          double lon = xmin + (c - 1) * SPACING, la = ymin + (r - 1) * SPACING;
          // Row r starts at r * record and column c at c * 4, so the first float of each record is
          // skipped.
          buf.putFloat(r * record + c * 4, (float) (lat ? las(lon, la) : los(lon, la)));
        }
      RandomAccessFile file = new RandomAccessFile(new File(dir, name + (lat ? ".las" : ".los")), "rw");
      try
      {
        file.write(buf.array());
      }
      finally
      {
        file.close();
      }
    }
  }

  /** Writes the conus grid and, far from the test points, the other grids that must exist; loads them. */
  private void initNadcon() throws Exception
  {
    File dir = folder.newFolder("nadcon");
    writeGrid(dir, "conus", XMIN, YMIN);
    String[] others = {"hawaii", "prvi", "stlrnc", "stgeorge", "stpaul", "alaska"};
    for (int i = 0; i < others.length; i++)
      writeGrid(dir, others[i], -170 + 10 * i, -60);
    Nadcon.init(dir);
  }

  @Test
  public void nadconGridShift() throws Exception
  {
    initNadcon();
    assertTrue(Nadcon.isInitialized());

    CoordSys nad27 = CoordSys.createFromPRJ("1, 62");
    CoordSys nad83 = CoordSys.createFromPRJ("1, 74");
    CoordTransform t = new CoordTransform(nad27, nad83);

    double lon = -80.1, lat = 38.6;
    DoublePoint p = new DoublePoint(lon, lat);
    t.forward(p);
    // The longitude shift is positive west, so it is subtracted: -80.1 + 1.05 / 3600.
    assertEquals(lon - los(lon, lat) / 3600, p.x, 1e-9);
    assertEquals(lat + las(lon, lat) / 3600, p.y, 1e-9);

    // NAD 83 back to NAD 27 inverts the grid shift by iteration
    t.inverse(p);
    // The iteration must recover the NAD 27 point to 1e-8 degrees.
    assertEquals(lon, p.x, 1e-8);
    assertEquals(lat, p.y, 1e-8);
  }

  @Test
  public void nadconInverseLeavingTheGridFallsBackFromTheGivenPoint() throws Exception
  {
    initNadcon();
    CoordSys nad27 = CoordSys.createFromPRJ("1, 62");
    CoordSys nad83 = CoordSys.createFromPRJ("1, 74");

    // just inside the grid's west edge in NAD 83; its NAD 27 position lies west of the grid
    DoublePoint p = new DoublePoint(-81.9999, 38.5);
    new CoordTransform(nad27, nad83).inverse(p);
    DoublePoint expected = new DoublePoint(-81.9999, 38.5);
    // The grid transform's inverse must give the same point as the transform built with false, to
    // 1e-9.
    new CoordTransform(nad27, nad83, false).inverse(expected);
    assertEquals(expected.x, p.x, 1e-9);
    assertEquals(expected.y, p.y, 1e-9);
  }

  @Test
  public void albersOnASphereForwardAndBack() throws Exception
  {
    // long/lat and Albers on the sphere (ellipsoid 12), as
    // proj +proj=aea +lon_0=-96 +lat_0=23 +lat_1=29.5 +lat_2=45.5 +x_0=500000 +y_0=100000 +R=6370997
    CoordTransform t = new CoordTransform(CoordSys.createFromPRJ("1, 999, 12, 0, 0, 0"),
      CoordSys.createFromPRJ("9, 999, 12, 0, 0, 0, 7, -96, 23, 29.5, 45.5, 500000, 100000"));
    DoublePoint p = new DoublePoint(-80, 40);
    // The Albers forward result is checked to one metre, then the inverse must give -80, 40 back.
    t.forward(p);
    assertEquals(1844154.1492, p.x, 1.0);
    assertEquals(2105707.5147, p.y, 1.0);
    t.inverse(p);
    assertEquals(-80, p.x, 1e-5);
    assertEquals(40, p.y, 1e-5);
  }
}
