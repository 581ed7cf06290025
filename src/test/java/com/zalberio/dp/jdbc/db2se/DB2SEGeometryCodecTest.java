/*
 * Checks the DB2 Spatial Extender codec by writing geometries to bytes and reading them back
 * through a buffered stream, then comparing type codes, point-list counts and coordinates exactly.
 * Two tests read hand-made bytes instead of written ones, and one feeds the written bytes to the
 * reader in small chunks.
 */
package com.zalberio.dp.jdbc.db2se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The DB2 Spatial Extender codec reads back the shapes it writes for points, lines and polygons.
 */
public class DB2SEGeometryCodecTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;

    /**
     * The reader takes a stream, so the bytes are wrapped in a BufferedInputStream over a
     * ByteArrayInputStream; the CS instance passed in is the one the result carries.
     */
    private static Geometry roundTrip(Geometry g) throws Exception
    {
        byte[] bytes = DB2SEGeometryCodec.mxtjToDB2SEGeometry(g);
        return DB2SEGeometryCodec.db2seGeometryToMxtj(
                new BufferedInputStream(new ByteArrayInputStream(bytes)), CS, null);
    }

    /**
     * Reads every point of a list into a flat x,y array: a list of 3 points fills 6 doubles, pairs
     * in list order.
     */
    private static double[] points(PointList list) throws Exception
    {
        double[] pts = new double[2 * list.getPointCount()];
        list.getNextPoints(pts, 0, list.getPointCount());
        return pts;
    }

    @Test
    public void pointLineAndPolygonComeBack() throws Exception
    {
        Geometry point = roundTrip(new PointGeometryImpl(12.5, -7.25, CS));
        assertEquals(1, point.getType());
        DoublePoint p = ((PointGeometry) point).getPoint(null);
        assertEquals(12.5, p.x, 0);
        assertEquals(-7.25, p.y, 0);

        double[] a = {0, 0, 3, 1, 5, 4};
        double[] b = {10, 10, 11, 12};
        VectorGeometry line = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a), new PointListImpl(b)}));
        assertEquals(2, line.getType());
        assertEquals(2, line.getPointListCount());
        assertArrayEquals(a, points(line.getNextPointList()), 0);
        assertArrayEquals(b, points(line.getNextPointList()), 0);

        // an open ring comes back closed
        double[] ring = {0, 0, 4, 0, 4, 4, 0, 4};
        VectorGeometry polygon = (VectorGeometry) roundTrip(new VectorGeometryImpl(3, CS,
                new PointListImpl[] {new PointListImpl(ring)}));
        assertEquals(3, polygon.getType());
        assertEquals(1, polygon.getPointListCount());
        // The ring went in with 4 points and comes back with 5: the first point (0,0) is appended
        // after (0,4).
        assertArrayEquals(new double[] {0, 0, 4, 0, 4, 4, 0, 4, 0, 0}, points(polygon.getNextPointList()), 0);
        // Identity, not equality: the reader keeps the very CoordSys object it was given.
        assertTrue(polygon.getCoordSys() == CS);
    }

    @Test
    public void nullShapeGivesNoGeometry() throws Exception
    {
        // A shape holding only a zero type int reads back as null rather than as an empty
        // geometry.
        byte[] nullShape = {0, 0, 0, 0};
        assertNull(DB2SEGeometryCodec.db2seGeometryToMxtj(
                new BufferedInputStream(new ByteArrayInputStream(nullShape)), CS, null));
    }

    @Test
    public void theSameLineConvertsTwice() throws Exception
    {
        VectorGeometry line = new VectorGeometryImpl(2, CS, new PointListImpl[] {new PointListImpl(new double[] {0, 0, 3, 1})});
        // Two conversions of the same instance give equal bytes, so converting leaves the geometry
        // readable for the next conversion.
        assertArrayEquals(DB2SEGeometryCodec.mxtjToDB2SEGeometry(line), DB2SEGeometryCodec.mxtjToDB2SEGeometry(line));
    }

    @Test
    public void aLineComesBackFromAStreamGivingFewBytesAtATime() throws Exception
    {
        double[] a = {0, 0, 3, 1, 5, 4, 7, 2};
        byte[] bytes = DB2SEGeometryCodec.mxtjToDB2SEGeometry(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a)}));
        // Each read hands back at most 5 bytes and available() reports 0, so the reader has to
        // keep reading until it has everything; trusting a single read or available() would cut
        // the 4-point line short.
        ByteArrayInputStream network = new ByteArrayInputStream(bytes)
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 5));
            }

            public synchronized int available()
            {
                return 0;
            }
        };
        VectorGeometry line = (VectorGeometry) DB2SEGeometryCodec.db2seGeometryToMxtj(new BufferedInputStream(network), CS, null);
        assertArrayEquals(a, points(line.getNextPointList()), 0);
    }

    @Test
    public void aMultiPointZCopies() throws Exception
    {
        // Buffer size: a 4-byte type int, then 36 bytes of four doubles and the point count 2,
        // then two points of three doubles (24 bytes) each, all little-endian.
        ByteBuffer shape = ByteBuffer.allocate(4 + 36 + 2 * 24).order(ByteOrder.LITTLE_ENDIAN);
        shape.putInt(20).putDouble(1).putDouble(2).putDouble(4).putDouble(5).putInt(2);
        shape.putDouble(1).putDouble(2).putDouble(9).putDouble(4).putDouble(5).putDouble(9);
        Geometry points = DB2SEGeometryCodec.db2seGeometryToMxtj(
                new BufferedInputStream(new ByteArrayInputStream(shape.array())), CS, null);
        // The copy, not the geometry read, is checked: its first point keeps x 1 and y 2 from the
        // first stored point, leaving the third double out.
        DoublePoint p = ((PointGeometry) points.getCopy()).getPoint(null);
        assertEquals(1, p.x, 0);
        assertEquals(2, p.y, 0);
    }
}
