package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

/**
 * Represents a point item in a shape file.
 */
class ShapePointGeometry
                extends ShapeGeometry
                implements PointGeometry
{
    /**
     * Kept in the file's raw CoordSys; it is only reprojected on output.
     */
    private DoublePoint point = new DoublePoint();
    private DoubleRect rawBounds = new DoubleRect();

    ShapePointGeometry(ShapeFile shapeFile, CoordSys coordSys)
    {
        super(shapeFile, coordSys);
    }

    void readRecord(int geoType, ShapeRecordReader reader)
            throws IOException
    {
        // Reads the point coordinates; geoType is ignored for points.
        point.read(reader.getInput());
        // A point's bounds are the degenerate rect at the point itself.
        rawBounds.set(point, point);
    }

    /**
     * Get the type of the geometry.
     * @return Geometry.TYPE_POINT, the point type.
     */
    public int getType()
    {
        return Geometry.TYPE_POINT;
    }

    /**
     * Get the geographic location of this geometry.
     * The point is reprojected before it is returned.
     *
     * @return The point in real world coordinates.
     */
    public DoublePoint getPoint(DoublePoint point_ret)
    {
        // The caller's object is filled when given, so the raw point is never changed by the
        // transform.
        if(point_ret != null)
        {
            point_ret.set(point);
        }
        else
        {
            point_ret = new DoublePoint(point);
        }
        transform.forward(point_ret);
        return point_ret;
    }

    DoubleRect getRawBounds()
    {
        return rawBounds;
    }

    /**
     * Reset the geometry to the first part.
     */
    public void rewind()
    {
    }

    public Geometry getCopy()
    {
        ShapePointGeometry copy = new ShapePointGeometry(shapeFile, coordSys);
        copy.point.set(point);
        copy.rawBounds.set(point, point);
        return copy;
    }
}
