/*
 * Round-trips a point, a one-part line, a two-part line and a two-ring region through the HG blob
 * codec, writing with createHGBlob and reading with createGeometry, and compares the coordinates
 * exactly.
 */
package com.zalberio.dp.jdbc.soa.blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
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
 * The HG blob codec, through which the SQL Server, Informix and DB2 SpatialWare providers write
 * and read geometries, reads back the points, lines and regions it writes.
 */
public class HGBlobConverterTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;

    /**
     * Writes the geometry to a blob and reads it straight back in CS.
     */
    private static Geometry roundTrip(Geometry g) throws Exception
    {
        return HGBlobConverter.createGeometry(HGBlobConverter.createHGBlob(g), CS, null);
    }

    /**
     * Flattens a point list into x,y pairs: 3 points give 6 doubles.
     */
    private static double[] points(PointList list) throws Exception
    {
        double[] pts = new double[2 * list.getPointCount()];
        list.getNextPoints(pts, 0, list.getPointCount());
        return pts;
    }

    @Test
    public void pointLinesAndRegionsComeBack() throws Exception
    {
        DoublePoint p = ((PointGeometry) roundTrip(new PointGeometryImpl(3.5, -2.25, CS))).getPoint(null);
        assertEquals(3.5, p.x, 0);
        assertEquals(-2.25, p.y, 0);

        double[] a = {0, 0, 3, 1, 5, 4};
        double[] b = {10, 10, 11, 12};
        // a one-part line is written as a compact line
        VectorGeometry line = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a)}));
        assertEquals(2, line.getType());
        assertArrayEquals(a, points(line.getNextPointList()), 0);
        // The one-part line has a single point list, so asking for a second one yields null.
        assertNull(line.getNextPointList());

        VectorGeometry multiLine = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a), new PointListImpl(b)}));
        assertEquals(2, multiLine.getType());
        assertEquals(2, multiLine.getPointListCount());
        assertArrayEquals(a, points(multiLine.getNextPointList()), 0);
        assertArrayEquals(b, points(multiLine.getNextPointList()), 0);

        // open rings are written closed
        VectorGeometry region = (VectorGeometry) roundTrip(new VectorGeometryImpl(3, CS,
                new PointListImpl[] {new PointListImpl(new double[] {0, 0, 4, 0, 4, 4}),
                                     new PointListImpl(new double[] {10, 10, 12, 10, 12, 12, 10, 10})}));
        assertEquals(3, region.getType());
        assertEquals(2, region.getPointListCount());
        // The first ring had 3 points and comes back with 4, (0,0) repeated at the end.
        assertArrayEquals(new double[] {0, 0, 4, 0, 4, 4, 0, 0}, points(region.getNextPointList()), 0);
        // The second ring was already closed and comes back with its 4 points, no point added.
        assertArrayEquals(new double[] {10, 10, 12, 10, 12, 12, 10, 10}, points(region.getNextPointList()), 0);
    }
}
