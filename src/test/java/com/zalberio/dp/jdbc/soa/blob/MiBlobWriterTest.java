/*
 * Writes geometries with MiBlobWriter and reads them with HGBlobConverter.createGeometry, checking
 * that a point, a two-part line and a region survive with exact coordinates.
 */
package com.zalberio.dp.jdbc.soa.blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
 * Geometries written in the MI blob layout of SQL Server SpatialWare are read back by the blob
 * reader the SQL Server provider uses as the same points, lines and regions.
 */
public class MiBlobWriterTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;

    /**
     * Writer and reader differ: MiBlobWriter.write produces the bytes and
     * HGBlobConverter.createGeometry decodes them in CS.
     */
    private static Geometry roundTrip(Geometry g) throws Exception
    {
        return HGBlobConverter.createGeometry(MiBlobWriter.write(g), CS, null);
    }

    /**
     * Flattens a point list into x,y pairs, 2 doubles per point.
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
        DoublePoint p = ((PointGeometry) roundTrip(new PointGeometryImpl(-71.5, 42.25, CS))).getPoint(null);
        assertEquals(-71.5, p.x, 0);
        assertEquals(42.25, p.y, 0);

        double[] a = {0, 0, 3, 1, 5, 4};
        double[] b = {10, 10, 11, 12};
        VectorGeometry line = (VectorGeometry) roundTrip(new VectorGeometryImpl(2, CS,
                new PointListImpl[] {new PointListImpl(a), new PointListImpl(b)}));
        assertEquals(2, line.getType());
        // Both parts survive as separate point lists, read back in the order they were written.
        assertEquals(2, line.getPointListCount());
        assertArrayEquals(a, points(line.getNextPointList()), 0);
        assertArrayEquals(b, points(line.getNextPointList()), 0);

        // open rings are written closed
        VectorGeometry region = (VectorGeometry) roundTrip(new VectorGeometryImpl(3, CS,
                new PointListImpl[] {new PointListImpl(new double[] {0, 0, 4, 0, 4, 4})}));
        assertEquals(3, region.getType());
        assertEquals(1, region.getPointListCount());
        // Three points go in and four come out: the first point (0,0) closes the ring.
        assertArrayEquals(new double[] {0, 0, 4, 0, 4, 4, 0, 0}, points(region.getNextPointList()), 0);
    }
}
