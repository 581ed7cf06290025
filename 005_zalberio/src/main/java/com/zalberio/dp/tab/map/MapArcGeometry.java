/*
 * Reads an arc record of type 10 or 11 from a map file block and presents it as a single point
 * list of 360 points sampled from the begin angle to the end angle on the ellipse inscribed in its
 * ellipse bounds. read must run before any points are drawn, because it derives the center and
 * radii and resets both cursors. getNextPoints may be called repeatedly to fill x,y pairs in
 * chunks, transforming each chunk through m_CoordTransform. rewind resets the cursors so the arc
 * can be walked again.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.IntRect;
import com.zalberio.util.MathUtil;

import java.io.IOException;

class MapArcGeometry
  extends MapGeometry
  implements VectorGeometry, PointList {

  MapArcGeometry(MapFile mapFile, CoordSys crsXForm) {
    super(mapFile, crsXForm);
  }

  MapArcGeometry(MapArcGeometry geom) throws Exception {
    super(geom);
    m_Bounds = new IntRect(geom.m_Bounds);
    m_EllipseBounds = new IntRect(geom.m_EllipseBounds);
    m_pen = geom.m_pen;
    m_BeginAngle = geom.m_BeginAngle;
    m_EndAngle = geom.m_EndAngle;
    m_RadiusX = geom.m_RadiusX;
    m_RadiusY = geom.m_RadiusY;
    m_CenterX = geom.m_CenterX;
    m_CenterY = geom.m_CenterY;
    // The copy gets its own IntRect objects but shares the pen, and it starts from the first point
    // list and point whatever the source's cursors were.
    rewind();
  }

  void read(int type, MapFileBlock in) throws IOException {
    int basePtX, basePtY;
    super.read(type, in);

    // For a deleted record the arc fields stay unset, and the record's remaining bytes are skipped
    // so the block is left at the next record.
    if(m_bDeleted) {
      in.skipBytes(m_MapFile.getGeometrySize(type) - 5);
    } else {
      switch(type) {
        case 10:
        case 11:
          // Angles are stored as tenths of a degree, so a raw value of 900 becomes 90.0 degrees.
          m_BeginAngle = in.readShort()/10.0;
          m_EndAngle = in.readShort()/10.0;

          // the ending angle must be > than the starting angle
          while(m_EndAngle <= m_BeginAngle) {
            // For example, begin 350 and end 10 make end 370, a sweep of 20 degrees; equal angles
            // become a full 360-degree sweep.
            m_EndAngle += 360.0;
          }

          // Short types store coordinates relative to the block's base point, and the other type
          // stores absolute coordinates.
          if(typeIsShort(type)) {
            basePtX = in.getBasePointX();
            basePtY = in.getBasePointY();
            m_EllipseBounds.read(in, basePtX, basePtY);
            m_Bounds.read(in, basePtX, basePtY);
          } else {
            m_EllipseBounds.read(in);
            m_Bounds.read(in);
          }
          m_pen = m_MapFile.getPen(in.readUnsignedByte());

          // An ellipse box with xmin 0 and width 100 gives radius 50 and center x 50.
          m_RadiusX = m_EllipseBounds.width() / 2.0;
          m_RadiusY = m_EllipseBounds.height() / 2.0;
          m_CenterX = m_EllipseBounds.xmin + m_RadiusX;
          m_CenterY = m_EllipseBounds.ymin + m_RadiusY;
          rewind();
          break;

        default:
          throw new MapFileException("Invalid arc feature type");
      }
    }
  }

  // VectorGeometry methods

  public int getType() {
    return 2;
  }

  public int getPointListCount() {
    return 1;
  }

  public PointList getNextPointList() {
    // The post-increment makes the first call return this arc and each later call return null
    // until rewind.
    if(m_CurPointList++ < 1)
      return this;
    return null;
  }

  // PointList methods

  public int getPointCount() {
    return 360;
  }

  public void getNextPoints(double[] outPts, int offset, int ptCount) throws IOException {
    // The total number of points taken across calls may not exceed 360, and the check runs before
    // anything is written to outPts.
    if((m_CurPoint + ptCount) > m_NumPoints) {
      throw new MapFileException("Tried to get too many points.");
    }

    double angle;

    for(int numGrabbed=0, outIndex=offset; numGrabbed<ptCount; ++numGrabbed) {
      // Interpolates linearly with 359 steps, so point 0 lies at the begin angle and point 359
      // lies exactly at the end angle; for begin 0 and end 90, point 1 falls at about 0.25
      // degrees.
      angle = m_BeginAngle + m_CurPoint * (m_EndAngle - m_BeginAngle) / (m_NumPoints - 1);
      angle = MathUtil.degreesToRadians(angle);

      outPts[outIndex++] = m_CenterX + (m_RadiusX * Math.cos(angle));
      outPts[outIndex++] = m_CenterY + (m_RadiusY * Math.sin(angle));
      m_CurPoint++;
    }
    // The coordinates are converted in place, and only after all ptCount pairs have been written.
    m_CoordTransform.forward(outPts, offset, ptCount);
  }

  public Rendition getRendition() {
    return new TABRendition(new Style[] {m_pen});
  }

  IntRect getIntBounds() {
    return m_Bounds;
  }

  public void rewind() {
    m_CurPoint = 0;
    m_CurPointList = 0;
  }

  public Geometry getCopy() throws Exception {
    return new MapArcGeometry(this);
  }

  private IntRect     m_Bounds = new IntRect();
  private IntRect     m_EllipseBounds = new IntRect();
  private int         m_CurPointList;
  private int         m_CurPoint;
  private final int   m_NumPoints = 360;
  private double      m_BeginAngle, m_EndAngle;
  private double      m_RadiusX, m_RadiusY;
  private double      m_CenterX, m_CenterY;
  private Pen         m_pen;
}
