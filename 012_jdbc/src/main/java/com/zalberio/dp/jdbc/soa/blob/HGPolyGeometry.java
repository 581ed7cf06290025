/*
 * Holds the line's vertices as one flat array of x, y doubles filled by the reading constructor,
 * and serves them through a single inner PointList whose cursor hands out consecutive vertices in
 * blocks. getNextPointList yields that list once until rewind clears the flag and the cursor.
 * getBounds scans the array on its first call and keeps the result. The copy constructor
 * duplicates the raw bytes and the vertex array.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A single polyline decoded eagerly from a compact line blob (F2DL, F3DL) or an MI polyline: the
 * record's offset is the first vertex and its count the number of vertices, stored as x, y pairs,
 * or x, y, z triplets for the '3' subtype, whose z values are dropped. Any transform is applied
 * once in the constructor.
 */
public class HGPolyGeometry extends AbstractBlobGeometry implements VectorGeometry
{
    /** x, y pairs of the vertices */
    private double[] points;
    private int pointCount;
    private DoubleRect bounds = null;
    private boolean listReturned = false;

    private final PointList pointList = new PolyPointList();

    /**
     * The one point list of the line.
     */
    private class PolyPointList implements PointList
    {
        private int next = 0;

        public int getPointCount()
        {
            return pointCount;
        }

        public void getNextPoints(double[] pts, int ofs, int numPts) throws Exception
        {
            // A request that would pass the last vertex fails without copying: with 5 vertices and
            // next at 4, asking for 2 gives 6 > 5 and throws.
            if (next + numPts > pointCount)
            {
                throw new Exception("Tried to get too many points.");
            }
            // Each vertex takes two doubles, so vertex next starts at 2 * next in points, while
            // ofs is used as an index into the doubles of pts.
            System.arraycopy(points, 2 * next, pts, ofs, 2 * numPts);
            next += numPts;
        }

        public void rewind()
        {
            next = 0;
        }
    }

    HGPolyGeometry(final byte[] rawBytes, final HGRecord record, final boolean miFormat,
                   final CoordSys coordSys, final CoordTransform transform)
    {
        super.rawBytes = rawBytes;
        super.coordSys = coordSys;
        super.miBlob = miFormat;
        pointCount = record.getCount();
        points = new double[2 * pointCount];
        // With the '3' subtype each vertex takes three doubles, 24 bytes, in the blob instead of
        // two.
        boolean threeD = (record.getSubtype() == HGConstants.DIM3_CODE);
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(rawBytes));
        try
        {
            // skipBytes counts bytes, so the record's offset is a byte position from the start of
            // the blob.
            in.skipBytes(record.getOffset());
            for (int i = 0; i < pointCount; i++)
            {
                points[2 * i] = in.readDouble();
                points[2 * i + 1] = in.readDouble();
                if (threeD)
                {
                    in.readDouble(); // z value
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            // A blob too short for the record's vertex count is reported as an invalid spatial
            // object rather than as an IOException.
            throw new IllegalSpatialObjectException("Unexpected end of line blob");
        }
        if (transform != null)
        {
            // The vertices are overwritten with their transformed values, so getBounds measures
            // transformed coordinates.
            transform.forward(points, 0, points, 0, pointCount);
        }
    }

    HGPolyGeometry(final HGPolyGeometry toCopy)
    {
        super(toCopy);
        // Bounds, the returned flag and the list cursor are not copied, so the copy computes its
        // own bounds and starts rewound.
        super.rawBytes = new byte[toCopy.rawBytes.length];
        System.arraycopy(toCopy.rawBytes, 0, super.rawBytes, 0, toCopy.rawBytes.length);
        super.coordSys = toCopy.coordSys;
        super.miBlob = toCopy.miBlob;
        pointCount = toCopy.pointCount;
        points = toCopy.points.clone();
    }

    /**
     * @return 2, a line
     */
    public int getType()
    {
        return Geometry.TYPE_LINE;
    }

    public DoubleRect getBounds() throws Exception
    {
        // Computed once and cached; with no vertices it stays null. For vertices (1, 5) and (3, 2)
        // the bounds run from (1, 2) to (3, 5).
        if (bounds == null && pointCount > 0)
        {
            double xmin = points[0], ymin = points[1], xmax = points[0], ymax = points[1];
            for (int i = 1; i < pointCount; i++)
            {
                xmin = Math.min(xmin, points[2 * i]);
                xmax = Math.max(xmax, points[2 * i]);
                ymin = Math.min(ymin, points[2 * i + 1]);
                ymax = Math.max(ymax, points[2 * i + 1]);
            }
            bounds = new DoubleRect(xmin, ymin, xmax, ymax);
        }
        return bounds;
    }

    public void rewind() throws Exception
    {
        listReturned = false;
        pointList.rewind();
    }

    /**
     * @return 1: a compact line has one part
     */
    public int getPointListCount() throws Exception
    {
        return 1;
    }

    public PointList getNextPointList() throws Exception
    {
        if (listReturned)
        {
            return null;
        }
        // The cursor is reset so the caller starts at the first vertex; a second call before
        // rewind returns null.
        listReturned = true;
        pointList.rewind();
        return pointList;
    }

    public Geometry getCopy() throws Exception
    {
        return new HGPolyGeometry(this);
    }
}
