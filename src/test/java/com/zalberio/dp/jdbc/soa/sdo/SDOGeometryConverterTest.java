/*
 * Converts geometries to SDOGeometryObject values and back in CS, checking type codes, point-list
 * counts and coordinates. Two further tests build SDO point geometries read through a transform
 * from CS to UTM zone 31 and check that getCopy keeps the transformed coordinates.
 */
package com.zalberio.dp.jdbc.soa.sdo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;

import org.junit.Test;

/**
 * Geometries turned into Oracle SDO geometry values by the converter the Oracle Spatial provider
 * uses come back as the same points, lines and polygons.
 */
public class SDOGeometryConverterTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;

    /**
     * Two steps: mxtjToSDOGeometry builds the SDO value, and sdoToMXTJGeometry reads it back in CS
     * with no transform.
     */
    private static Geometry roundTrip(Geometry g) throws Exception
    {
        SDOGeometryObject sdo = SDOGeometryConverter.mxtjToSDOGeometry(g);
        return SDOGeometryConverter.sdoToMXTJGeometry(sdo, CS, null);
    }

    private static double[] points(PointList list) throws Exception
    {
        double[] pts = new double[2 * list.getPointCount()];
        list.getNextPoints(pts, 0, list.getPointCount());
        return pts;
    }

    @Test
    public void pointLinesAndPolygonComeBack() throws Exception
    {
        // The point is converted on its own so its SDO value can be inspected before it is read
        // back; the test fixes its full gtype at 2001 and its SRID at 8307.
        SDOGeometryObject sdoPoint = SDOGeometryConverter.mxtjToSDOGeometry(new PointGeometryImpl(3.5, -2.25, CS));
        assertEquals(2001, sdoPoint.getFullGtype());
        assertEquals(8307, sdoPoint.getSrid());
        DoublePoint p = ((PointGeometry) SDOGeometryConverter.sdoToMXTJGeometry(sdoPoint, CS, null)).getPoint(null);
        assertEquals(3.5, p.x, 0);
        assertEquals(-2.25, p.y, 0);

        double[] a = {0, 0, 3, 1, 5, 4};
        double[] b = {10, 10, 11, 12};
        VectorGeometry line = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a)}));
        assertEquals(2, line.getType());
        assertArrayEquals(a, points(line.getNextPointList()), 0);
        // A one-part line becomes a single point list, so the next request gives null.
        assertNull(line.getNextPointList());

        VectorGeometry multiLine = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a), new PointListImpl(b)}));
        assertEquals(2, multiLine.getPointListCount());
        assertArrayEquals(a, points(multiLine.getNextPointList()), 0);
        assertArrayEquals(b, points(multiLine.getNextPointList()), 0);

        double[] ring = {0, 0, 4, 0, 4, 4, 0, 4, 0, 0};
        VectorGeometry polygon = (VectorGeometry) roundTrip(new VectorGeometryImpl(3, CS,
                new PointListImpl[] {new PointListImpl(ring)}));
        assertEquals(3, polygon.getType());
        assertEquals(1, polygon.getPointListCount());
        // The ring was already closed, so its 5 points come back unchanged.
        assertArrayEquals(ring, points(polygon.getNextPointList()), 0);
    }

    /** a point read with a transform (long/lat to UTM zone 31), as the provider reads it */
    private static final CoordSys UTM31 = CoordSysFactory.createCoordSys("EPSG:32631");

    @Test
    public void copyOfATransformedPointIsTheTransformedPoint() throws Exception
    {
        // The stored point (3, 45) is long/lat, and the transform to UTM31 is handed over with it.
        PointGeometry p = new SDOPointGeometry(SDOGeometryObject.createPoint(new double[] {3, 45}, 2, 0), UTM31,
                new CoordTransform(CS, UTM31));
        DoublePoint copy = ((PointGeometry) p.getCopy()).getPoint(null);
        // Longitude 3 is the central meridian of UTM zone 31, so the transformed x is that zone's
        // false easting, 500000 metres; y is compared with the original's transformed y rather
        // than a fixed number.
        assertEquals(500000, copy.x, 1e-6);
        assertEquals(p.getPoint(null).y, copy.y, 1e-6);
    }

    @Test
    public void copyOfATransformed3DPointIsTheTransformedPoint() throws Exception
    {
        SDOPointGeometry3D p = new SDOPointGeometry3D(SDOGeometryObject.createPoint(new double[] {3, 45, 7}, 3, 0), UTM31,
                new CoordTransform(CS, UTM31));
        // Compares the whole coordinate arrays from getPoint(null, 0) of the original and of its
        // copy, within 1e-6.
        assertArrayEquals(p.getPoint(null, 0), ((SDOPointGeometry3D) p.getCopy()).getPoint(null, 0), 1e-6);
    }
}
