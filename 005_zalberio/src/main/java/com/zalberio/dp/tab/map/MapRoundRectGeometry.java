/*
 * Reads a rounded-rectangle feature and hands it out as one closed ring of 41 points, made of four
 * quarter-ellipse corner arcs. read takes the corner radii, the integer bounds, and a pen and
 * brush from the file's style tables. getNextPoints works out each point from its index alone: the
 * index picks the corner, an arc centre moved in from the bounds by the radii, and an angle within
 * that corner. The points are then moved into destination coordinates. rewind resets the list and
 * point cursors, so the ring can be walked again from point 0.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.IntRect;
import com.zalberio.util.MathUtil;

import java.io.IOException;

class MapRoundRectGeometry extends MapGeometry implements VectorGeometry, PointList {
    private IntRect m_Bounds = new IntRect();

    private int m_CurPointList;
    private int m_CurPoint;

    private Pen m_Pen;
    private Brush m_Brush;

    /**
     * Points per ring; getNextPoints uses it as the upper limit and, less one, as the divisor that
     * picks the corner.
     */
    private final int m_NumPoints = 41;
    /**
     * Radii in file units, half of the stored values; getNextPoints drops their signs before use.
     */
    private double m_OvalRadiusX;
    private double m_OvalRadiusY;


    MapRoundRectGeometry(MapFile file, CoordSys coordSys) {
        super(file, coordSys);
    }

    MapRoundRectGeometry(MapRoundRectGeometry geometry) throws Exception {
        super(geometry);
        m_Bounds = new IntRect(geometry.m_Bounds);
        m_Brush = geometry.m_Brush;
        m_CurPoint = geometry.m_CurPoint;
        m_CurPointList = geometry.m_CurPointList;
        m_OvalRadiusX = geometry.m_OvalRadiusX;
        m_OvalRadiusY = geometry.m_OvalRadiusY;
        m_Pen = geometry.m_Pen;
        rewind();
    }

    void read(int internalType, MapFileBlock mapFileBlock)
            throws IOException {
        super.read(internalType, mapFileBlock);
        if (m_bDeleted) {
            // If deleted skip to the next feature.
            mapFileBlock.skipBytes(this.m_MapFile.getGeometrySize(internalType) - 5);
            return;
        }
        switch (internalType) {
            case 22:
            case 23:
                if (typeIsShort(internalType)) {
                    // The stored values are halved to give the radii; the four shorts after them
                    // are bounds offsets from the block's base point.
                    m_OvalRadiusX = mapFileBlock.readShort() / 2.0;
                    m_OvalRadiusY = mapFileBlock.readShort() / 2.0;
                    final int baseX=mapFileBlock.getBasePointX();
                    final int baseY=mapFileBlock.getBasePointY();
                    // Java evaluates arguments left to right, so the four coordinate reads happen
                    // in stream order.
                    m_Bounds.set(baseX + mapFileBlock.readShort(),
                                 baseY + mapFileBlock.readShort(),
                                 baseX + mapFileBlock.readShort(),
                                 baseY + mapFileBlock.readShort());
                } else {
                    m_OvalRadiusX = mapFileBlock.readInt() / 2.0;
                    m_OvalRadiusY = mapFileBlock.readInt() / 2.0;
                    m_Bounds.set(mapFileBlock.readInt(),
                                 mapFileBlock.readInt(),
                                 mapFileBlock.readInt(),
                                 mapFileBlock.readInt());
                }
                // Each style byte is an unsigned index into the file's pen or brush table.
                m_Pen = m_MapFile.getPen(mapFileBlock.readUnsignedByte());
                m_Brush = m_MapFile.getBrush(mapFileBlock.readUnsignedByte());
                rewind();
                break;
            default:
                throw new MapFileException("Invalid round rectangle feature type");
        }
    }

    // Geometry
    public int getType() {
        return 3;
    }

    IntRect getIntBounds() {
        return m_Bounds;
    }

    public void rewind() {
       m_CurPoint = 0;
       m_CurPointList = 0;
    }

    public Geometry getCopy() throws Exception {
        return new MapRoundRectGeometry(this);
    }


    // VectorGeometry
    public int getPointListCount() {
      return 1;
    }

    public PointList getNextPointList() {
        // The post-increment makes the first call after rewind return this and every later call
        // return null.
        if (m_CurPointList++ < 1) {
            return this;
        } else {
            return null;
        }
    }


    // PointList
    public int getPointCount() {
        return m_NumPoints; // four corner arcs of ten points each, plus the closing point
    }

    public void getNextPoints(double[] outPoints, int offset, int numPoints)
                 throws IOException {
        if (m_CurPoint + numPoints > m_NumPoints) {
            throw new MapFileException("Tried to get too many points.");
        }

        // Absolute values move each arc centre inward from the edges even if a stored radius is
        // negative.
        final double ovalRadiusX = Math.abs(m_OvalRadiusX);
        final double ovalRadiusY = Math.abs(m_OvalRadiusY);

        for(int i = 0, done = offset; i < numPoints; i++) {

            // Pick the corner (quadrant) the current point belongs to and
            // the centre of that corner's arc.
            final int quad=m_CurPoint*4/(m_NumPoints-1) % 4;
            // With 41 points, points 0 to 9 give quad 0, 10 to 19 give quad 1, 20 to 29 give quad
            // 2 and 30 to 39 give quad 3. Point 40 gives 160 / 40 = 4, which wraps to 0. Quad 0 is
            // centred near xmax,ymax, quad 1 near xmin,ymax, quad 2 near xmin,ymin and quad 3 near
            // xmax,ymin, each pulled in by the radii.
            final double cx = (quad==0 || quad==3) ?
                              m_Bounds.xmax-ovalRadiusX:
                              m_Bounds.xmin+ovalRadiusX;
            final double cy = ( quad==0 || quad==1) ?
                              m_Bounds.ymax-ovalRadiusY:
                              m_Bounds.ymin+ovalRadiusY;
            final int relpts=10;  // relative points in each quad
            // Angle sweeps through 90 degrees within the current quadrant.
            double degrees = quad * 90.0 +
                          (m_CurPoint % relpts) * 90.0 / (relpts- 1);
            // Point 15, for example, is in quad 1 at 90 + 5 * 10 = 140 degrees. Point 40 is at 0
            // degrees in quad 0, which repeats point 0 and closes the ring.
            final double d = MathUtil.degreesToRadians(degrees);
            // Point 0 lies on the xmax edge at the arc centre's y, and point 9 reaches 90 degrees
            // on the ymax edge.
            outPoints[done++] = cx + ovalRadiusX * Math.cos(d);
            outPoints[done++] = cy + ovalRadiusY * Math.sin(d);
            ++m_CurPoint;
        }

        // Transforms the filled pairs in place, so outPoints needs room for offset plus twice
        // numPoints values.
        m_CoordTransform.forward(outPoints, offset, numPoints);
    }


    // Rendition
    Rendition getRendition() {
        // A new rendition holding the pen and brush is built on each call.
        return new TABRendition(new Style[] { m_Pen, m_Brush });
    }

}
