/*
 * Represents a two-point line feature read from a geometry block and exposes it as a single point
 * list. read fills both endpoints and the pen, then rewinds; callers take the one list from
 * getNextPointList and pull up to two points, which are run through the coordinate transform. The
 * same object can be read again, replacing its state, so getCopy gives an independent snapshot.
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
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class MapLineGeometry extends MapGeometry implements VectorGeometry, PointList {
   private IntPoint m_Point1 = new IntPoint();
   private IntPoint m_Point2 = new IntPoint();
   private IntRect m_Bounds = new IntRect();
   private Pen m_pen;
   private int m_CurPointList;
   private int m_CurPoint;

   MapLineGeometry(MapFile mapFile, CoordSys destCoordSys) {
      super(mapFile, destCoordSys);
   }

   MapLineGeometry(MapLineGeometry o) throws Exception {
      super(o);
      m_Bounds = new IntRect(o.m_Bounds);
      m_pen = o.m_pen;
      m_Point1 = new IntPoint(o.m_Point1);
      m_Point2 = new IntPoint(o.m_Point2);
      rewind();
   }


   void read(int geometryType, MapFileBlock block) throws IOException {
      super.read(geometryType, block);
      if (m_bDeleted) {
         // The fixed-size record is treated as having 5 bytes already consumed, so only the rest
         // is skipped and the block stays aligned on the next record.
         int myPtrSize = 5;
         block.skipBytes(m_MapFile.getGeometrySize(geometryType) - myPtrSize);
         return;
      }

      switch (geometryType) {
         case 4:
         case 5:
            // Short forms store coordinates relative to the block's base point.
            if (typeIsShort(geometryType)) {
               int x = block.getBasePointX();
               int y = block.getBasePointY();
               m_Point1.read(block, x, y);
               m_Point2.read(block, x, y);
            }
            else {
               m_Point1.read(block);
               m_Point2.read(block);
            }
            m_pen = m_MapFile.getPen(block.readUnsignedByte());
            break;

         default:
            throw new MapFileException("Invalid line feature type");
      }
      rewind();
   }

   public int getType() {
      return 2;
   }

   public int getPointListCount() {
      return 1;
   }

   public PointList getNextPointList() {
      // The post-increment makes the first call after rewind return this and every later call
      // return null.
      if (m_CurPointList++ < 1)
         return this;
      return null;
   }

   public int getPointCount() {
      return 2;
   }

   public void getNextPoints(double[] pntArray, int offset, int count) throws IOException {
      // Guards against reading past the second point; for example, 1 point already read plus a
      // request for 2 gives 3 and throws.
      if (m_CurPoint + count > 2)
         throw (new MapFileException("Tried to get too many points"));

      for (int i = 0, cnt = offset; i < count; i++) {
         // Index 0 is m_Point1 and any later index maps to m_Point2.
         IntPoint curPoint = (m_CurPoint == 0) ? m_Point1 : m_Point2;
         pntArray[cnt++] = curPoint.x;
         pntArray[cnt++] = curPoint.y;
         m_CurPoint++;
      }
      m_CoordTransform.forward(pntArray, offset, count);
   }

   Rendition getRendition() {
      return new TABRendition(new Style[]{m_pen});
   }

   IntRect getIntBounds() {
      m_Bounds.set(m_Point1, m_Point2);
      return m_Bounds;
   }

   public void rewind(){
      m_CurPoint = 0;
      m_CurPointList = 0;
   }

   public Geometry getCopy()  throws Exception{
     return new MapLineGeometry(this);
   }
}
