/*
 * Represents one 2D point decoded from a blob. The constructor reads two little-endian doubles at
 * the offset of the first record and, if a transform is given, converts them in place. It stores
 * the result together with the blob, coordinate system and MapInfo flag. Every accessor works only
 * from that stored pair: getBounds returns a zero-size rectangle at the point, and getLabelPoint
 * returns the same coordinates as getPoint. getCopy copies the blob bytes and the coordinates into
 * a new instance.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class HGPointGeometry extends AbstractBlobGeometry implements PointGeometry
{
    /**
     * Holds x and y after any transform; a third coordinate is never read.
     */
    private double[] point = new double[2];

    /**
     * Copies the blob bytes into a new array, but shares the coordinate system reference with the
     * original.
     */
    HGPointGeometry(HGPointGeometry toCopy)
    {
        super(toCopy);
        super.rawBytes = new byte[toCopy.rawBytes.length];
        System.arraycopy(toCopy.rawBytes, 0, super.rawBytes, 0, toCopy.rawBytes.length);
        super.coordSys = toCopy.coordSys;
        super.miBlob = toCopy.miBlob;
        point[0] = toCopy.point[0];
        point[1] = toCopy.point[1];
    }
    HGPointGeometry(final byte[] rawBytes, final List records, final boolean miFormat, final CoordSys coordSys, CoordTransform transform)
    {
        super.rawBytes = rawBytes;
        // points are fixed 2D
        LittleEndianDataInputStream input = new LittleEndianDataInputStream(
                new ByteArrayInputStream(rawBytes));

        // Only the first record is used, and its offset points at the x coordinate.
        HGRecord point = (HGRecord) records.get(0);
        try
        {
            input.skipBytes(point.getOffset());
            this.point[0] = input.readDouble();
            this.point[1] = input.readDouble();
            input.close();
        }
        catch (IOException e)
        {
            // Any IOException during the read is reported as an IllegalSpatialObjectException, and
            // the original exception is not kept.
            throw new IllegalSpatialObjectException();
        }
        if (transform != null)
        {
            // Transforms the single point in place, so the stored coordinates are in the
            // destination system that the reader passes as coordSys.
            transform.forward(this.point, 1);
        }
        super.coordSys = coordSys;
        super.miBlob = miFormat;
    }

    /**
     * Fills and returns the caller's point when one is given; otherwise returns a new point.
     */
    public DoublePoint getPoint(final DoublePoint pt) throws Exception
    {
        if (pt != null)
        {
            pt.set(this.point[0], this.point[1]);
        }
        else
        {
            return new DoublePoint(this.point[0], this.point[1]);
        }
        return pt;
    }

    public int getType()
    {
        return Geometry.TYPE_POINT;
    }

    public DoubleRect getBounds() throws Exception
    {
        return new DoubleRect(this.point[0], this.point[1], this.point[0], this.point[1]);
    }

    public DoublePoint getLabelPoint(final DoublePoint pt) throws Exception
    {
        if (pt != null)
        {
            pt.set(this.point[0], this.point[1]);
        }
        else
        {
            return new DoublePoint(this.point[0], this.point[1]);
        }
        return pt;
    }

    /**
     * There is nothing to reset, because the point is held entirely in memory.
     */
    public void rewind() throws Exception
    {
    }

    public Geometry getCopy() throws Exception
    {
        return new HGPointGeometry(this);
    }
}
