package com.zalberio.mapj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

/**
 * Builds features in the numeric coordinate system of a MapJ, for instance the regions drawn by
 * the selection tools.
 */
public class FeatureFactory implements Serializable
{
    /** Circle radius measured on the plane of the numeric coordinate system. */
    public static final int CARTESIAN = 0;
    /** Circle radius measured on the earth's surface. */
    public static final int SPHERICAL = 1;

    private final MapJ map;

    public FeatureFactory(MapJ map)
    {
        this.map = map;
    }

    /**
     * Creates a region feature from a single closed ring given as x0,y0,x1,y1,... in the
     * numeric coordinate system. The ring is closed if its last point differs from its first.
     */
    public Feature createRegion(double[] points, Rendition rendition, Attribute[] attributes, PrimaryKey key)
        throws Exception
    {
        int n = points.length;
        // A ring that is already closed is used as given, not copied.
        double[] ring = points;
        // Example: {0,0, 1,0, 1,1} becomes {0,0, 1,0, 1,1, 0,0}. Arrays with fewer than two values
        // are passed on unchanged.
        if (n >= 2 && (points[0] != points[n - 2] || points[1] != points[n - 1]))
        {
            ring = new double[n + 2];
            System.arraycopy(points, 0, ring, 0, n);
            ring[n] = points[0];
            ring[n + 1] = points[1];
        }
        VectorGeometryImpl geometry = new VectorGeometryImpl(Geometry.TYPE_REGION, map.getNumericCoordSys(),
                                                             new PointListImpl[] {new PointListImpl(ring)});
        return new FeatureImpl(key, geometry, attributes, rendition, null, null);
    }

    /**
     * Creates a region approximating a circle with the given number of segments.
     *
     * @param coordinateType CARTESIAN or SPHERICAL: how the radius is measured
     * @param center center in the numeric coordinate system
     * @param radius radius in <code>unit</code>
     */
    public Feature createCircularRegion(int coordinateType, DoublePoint center, double radius, LinearUnit unit,
                                        int segments, Rendition rendition, Attribute[] attributes, PrimaryKey key)
        throws Exception
    {
        // Length, in unit, of a small step along each axis of the numeric coordinate system.
        final double step = 1.0E-3;
        DoublePoint px = new DoublePoint(center.x + step, center.y);
        DoublePoint py = new DoublePoint(center.x, center.y + step);
        double dx, dy;
        if (coordinateType == CARTESIAN)
        {
            // dx and dy are units per numeric coordinate along x and along y. Example: if a 0.001
            // step east measures 0.111 km, dx is 111 km per coordinate.
            dx = map.getNumericCoordSys().cartesianDistance(center, px, unit) / step;
            dy = map.getNumericCoordSys().cartesianDistance(center, py, unit) / step;
        }
        else
        {
            dx = map.getNumericCoordSys().sphericalDistance(center, px, unit) / step;
            dy = map.getNumericCoordSys().sphericalDistance(center, py, unit) / step;
        }
        // The semi-axes in numeric coordinates. With dx 111 km, a 10 km radius gives rx of about
        // 0.09. rx and ry differ where x and y steps cover different distances.
        double rx = radius / dx;
        double ry = radius / dy;
        // Room for segments points plus a closing copy of the first point, two values each.
        double[] ring = new double[2 * (segments + 1)];
        for (int i = 0; i < segments; i++)
        {
            // Point i is at angle 2πi/segments starting from +x; with 4 segments the angles are 0,
            // 90, 180 and 270 degrees.
            double a = 2.0 * Math.PI * i / segments;
            ring[2 * i] = center.x + rx * Math.cos(a);
            ring[2 * i + 1] = center.y + ry * Math.sin(a);
        }
        // Closing the ring here means createRegion uses the array as it is.
        ring[2 * segments] = ring[0];
        ring[2 * segments + 1] = ring[1];
        return createRegion(ring, rendition, attributes, key);
    }
}
