/*
 * Reads an ellipse record of type 25 or 26, which holds a bounding rectangle, a pen and a brush,
 * and presents it as a single closed point list of 361 points around the inscribed ellipse. read
 * fills the fields and rewinds, and getNextPoints then hands out x,y pairs in chunks, transforming
 * each chunk in place. getRendition combines the pen and the brush.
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

class MapEllipseGeometry
  extends MapGeometry
  implements VectorGeometry, PointList {

  MapEllipseGeometry(MapFile mapFile, CoordSys crsXForm) {
    super(mapFile, crsXForm);
  }

  MapEllipseGeometry(MapEllipseGeometry geom) throws Exception {
    // The copy gets its own bounds rectangle, shares the pen and the brush, and is rewound.
    super(geom);
    m_Bounds = new IntRect(geom.m_Bounds);
    m_CenterX = geom.m_CenterX;
    m_CenterY = geom.m_CenterY;
    m_RadiusX = geom.m_RadiusX;
    m_RadiusY = geom.m_RadiusY;
    m_pen = geom.m_pen;
    m_brush = geom.m_brush;
    rewind();
  }

  void read(int type, MapFileBlock in) throws IOException {
    super.read(type, in);

    // For a deleted record the remaining record bytes are skipped and the shape fields stay unset.
    if(m_bDeleted) {
      in.skipBytes(m_MapFile.getGeometrySize(type) - 5);
    } else {
      switch(type) {
        case 25:
        case 26:
          // Short types read the rectangle relative to the block's base point, and the other type
          // reads absolute values.
          if(typeIsShort(type)) {
            m_Bounds.read(in, in.getBasePointX(), in.getBasePointY());
          } else {
            m_Bounds.read(in);
          }
          m_pen = m_MapFile.getPen(in.readUnsignedByte());
          m_brush = m_MapFile.getBrush(in.readUnsignedByte());
          // Bounds spanning x 10 to 30 give radius 10 and center x 20.
          m_RadiusX = m_Bounds.width() / 2.0;
          m_RadiusY = m_Bounds.height() / 2.0;
          m_CenterX = m_Bounds.xmin + m_RadiusX;
          m_CenterY = m_Bounds.ymin + m_RadiusY;
          rewind();
          break;

        default:
          throw new MapFileException("Invalid ellipse feature type");
      }
    }
  }

  // VectorGeometry methods

  public int getType() {
    return 3;
  }

  public int getPointListCount() {
    return 1;
  }

  public PointList getNextPointList() {
    // Returns this ellipse on the first call and null afterwards until rewind.
    if(m_CurPointList++ < 1)
      return this;
    return null;
  }

  // PointList methods

  public int getPointCount() {
    return m_NumPoints;
  }

  public void getNextPoints(double[] outPts, int offset, int ptCount) throws IOException {
    // The total number of points requested across calls may not exceed 361.
    if((m_CurPoint + ptCount) > m_NumPoints) {
      throw new MapFileException("Tried to get too many points.");
    }

    double angle;

    for(int numGrabbed=0, outIndex=offset; numGrabbed<ptCount; ++numGrabbed) {
      // With 361 points, point k lies at k degrees. The last point uses angle 0 instead of 360, so
      // it repeats the first point exactly and the ring closes without a rounding gap.
      angle =
        (m_CurPoint != m_NumPoints-1) ?
          MathUtil.degreesToRadians(360.0 * m_CurPoint / (m_NumPoints - 1)) : 0;
      outPts[outIndex++] = m_CenterX + (m_RadiusX * Math.cos(angle));
      outPts[outIndex++] = m_CenterY + (m_RadiusY * Math.sin(angle));
      m_CurPoint++;
    }
    m_CoordTransform.forward(outPts, offset, ptCount);
  }

  Rendition getRendition() {
    return new TABRendition(new Style[] {m_pen, m_brush});
  }

  IntRect getIntBounds() {
    return m_Bounds;
  }

  public void rewind() {
    m_CurPoint = 0;
    m_CurPointList = 0;
  }

  public Geometry getCopy() throws Exception {
    return new MapEllipseGeometry(this);
  }

  private IntRect       m_Bounds = new IntRect();
  private int           m_CurPointList;
  private int           m_CurPoint;
  private final int     m_NumPoints = 361;
  private double        m_RadiusX, m_RadiusY;
  private double        m_CenterX, m_CenterY;
  private Brush         m_brush;
  private Pen           m_pen;
}
