/*
 * Reads a rectangle feature from a map file block and hands it out as one closed ring of five
 * corner points, converted to destination coordinates as they are requested. read fills the
 * integer bounds and looks up the pen and brush in the file's style tables. rewind resets two
 * cursors that getNextPointList and getNextPoints advance. A caller takes the single point list,
 * pulls its points in order until five are used, and calls rewind before walking the ring again.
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

import java.io.IOException;

class MapRectGeometry extends MapGeometry implements VectorGeometry, PointList {
    /**
     * Bounds in integer file units as read; corner points are built from it and transformed only
     * when handed out.
     */
    private IntRect m_Bounds = new IntRect();

    /**
     * Cursors for the one point list and its five points; rewind sets both to zero, and read and
     * the copy constructor call rewind.
     */
    private int m_CurPointList;
    private int m_CurPoint;

    private Pen m_Pen;
    private Brush m_Brush;

    MapRectGeometry(MapFile file, CoordSys coordSys) {
        super(file, coordSys);
    }

    MapRectGeometry(MapRectGeometry geometry) throws Exception {
        super(geometry);
        m_Bounds = new IntRect(geometry.m_Bounds);
        m_Brush = geometry.m_Brush;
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
            case 19:
            case 20:
                // Short records hold the coordinates as offsets from the block's base point; long
                // records hold full integers.
                if (typeIsShort(internalType)) {
                    m_Bounds.read(mapFileBlock, mapFileBlock.getBasePointX(),
                                  mapFileBlock.getBasePointY());
                } else {
                    m_Bounds.read(mapFileBlock);
                }
                // Each style byte is an unsigned index into the file's pen or brush table.
                m_Pen = m_MapFile.getPen(mapFileBlock.readUnsignedByte());
                m_Brush = m_MapFile.getBrush(mapFileBlock.readUnsignedByte());
                rewind();
                break;
            default:
                throw new MapFileException("Invalid rectangle feature type");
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
        return new MapRectGeometry(this);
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
        // Four corners plus the closing point.
        return 5;
    }

    public void getNextPoints(double[] outPoints, int offset, int numPoints)
                 throws IOException {
        // Requests past the closing point are refused, so asking for three points at cursor 3
        // throws.
        if (m_CurPoint + numPoints > 5) {
            throw new MapFileException("Tried to get too many points.");
        }

        for (int i = 0, done = offset; i < numPoints; i++) {
            // Corners run xmin,ymin, then xmin,ymax, xmax,ymax, xmax,ymin and back to xmin,ymin,
            // so point 4 closes the ring.
            outPoints[done++] = (m_CurPoint == 2 || m_CurPoint == 3) ?
                                 m_Bounds.xmax : m_Bounds.xmin;
            outPoints[done++] = (m_CurPoint == 1 || m_CurPoint == 2) ?
                                m_Bounds.ymax : m_Bounds.ymin;
            ++m_CurPoint;
        }
        // Transforms the filled pairs in place, so outPoints needs room for offset plus twice
        // numPoints values.
        m_CoordTransform.forward(outPoints, offset, numPoints);
    }


    // Rendition
    Rendition getRendition() {
        return new TABRendition(new Style[] { m_Pen, m_Brush });
    }

}
