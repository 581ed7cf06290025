/*
 * Decodes poly features whose coordinates live in a separate data block and streams them as point
 * lists. read parses the header, loads the data block at the stored offset and reads one
 * PointListInfo per list, remembering the position after them. Callers then alternate
 * getNextPointList and getNextPoints, while the class tracks the block position and a running byte
 * offset used to match each list to its info. rewind returns to the first list, and getCopy clones
 * the block and infos so the copy iterates on its own.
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
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MapPolyGeometry extends MapGeometry implements VectorGeometry, PointList {
   private MapFileBlock m_InDataBlock;
   private int m_Type;
   private int m_NumBytes;
   private int m_NumPointLists;
   /**
    * This list grows as needed and is never shrunk, so only the first m_NumPointLists entries
    * belong to the current feature.
    */
   private ArrayList m_PointListInfos = new ArrayList();
   private int m_CurPointList;
   private PointListInfo m_CurPointListInfo;
   private int m_CurPoint;
   /**
    * Byte position within the data section, advanced by 8 per point; it is compared with each
    * info's m_Offset to find the list that starts there.
    */
   private int m_CurOffset;
   /**
    * Data block offset right after the point list records; rewind reloads the block there.
    */
   private int m_RewindOffset;
   private IntPoint m_Centroid = new IntPoint();
   private IntRect m_Bounds = new IntRect();
   private boolean m_bSmooth;
   private boolean m_bUseBasePoint;
   private boolean m_bMultiPointList;
   private boolean m_bShortNumPoints;
   private boolean m_bHasZM;
   private IntPoint m_BasePoint;
   private Pen m_pen;
   private Brush m_brush = null;
   private byte m_ZMValue;

   MapPolyGeometry(MapFile mapFile, CoordSys destCoordSys) {
      super(mapFile, destCoordSys);
   }

   MapPolyGeometry(MapPolyGeometry o) throws Exception {
      super(o);
      if (o.m_BasePoint != null)
         m_BasePoint = new IntPoint(o.m_BasePoint);
      m_bMultiPointList = o.m_bMultiPointList;
      m_Bounds = new IntRect(o.m_Bounds);
      m_bShortNumPoints = o.m_bShortNumPoints;
      m_bSmooth = o.m_bSmooth;
      m_bUseBasePoint = o.m_bUseBasePoint;
      m_Centroid = new IntPoint(o.m_Centroid);
      m_InDataBlock = new MapFileBlock(o.m_InDataBlock);
      m_NumBytes = o.m_NumBytes;
      m_NumPointLists = o.m_NumPointLists;
      m_bHasZM = o.m_bHasZM;
      m_ZMValue = o.m_ZMValue;

      Iterator iter = o.m_PointListInfos.iterator();
      while (iter.hasNext())
         m_PointListInfos.add(new PointListInfo((PointListInfo) iter.next()));

      m_pen = o.m_pen;
      m_brush = o.m_brush;
      m_RewindOffset = o.m_RewindOffset;
      m_Type = o.m_Type;
      rewind();
   }

   void read(int geometryType, MapFileBlock block) throws IOException {
      super.read(geometryType, block);
      m_brush = null;
      m_pen = null;
      if (m_bDeleted) {
         int myPtrSize = 5;
         block.skipBytes(m_MapFile.getGeometrySize(geometryType) - myPtrSize);
         return;
      }

      switch (geometryType) {
         case 7:
         case 8:
            // Type 2 reads only a pen and gives no label point, while type 3 also reads a brush.
            m_Type = 2;
            m_bMultiPointList = false;
            m_bShortNumPoints = false;
            m_bHasZM = false;
            break;

         case 13:
         case 14:
            m_Type = 3;
            m_bMultiPointList = true;
            m_bShortNumPoints = true;
            m_bHasZM = false;
            break;

         case 37:
         case 38:
            m_Type = 2;
            m_bMultiPointList = true;
            m_bShortNumPoints = true;
            m_bHasZM = false;
            break;

         case 46:
         case 47:
            m_Type = 3;
            m_bMultiPointList = true;
            m_bShortNumPoints = false;
            m_bHasZM = false;
            break;

         case 49:
         case 50:
            m_Type = 2;
            m_bMultiPointList = true;
            m_bShortNumPoints = false;
            m_bHasZM = false;
            break;

         case 61:
         case 62:
            m_Type = 3;
            m_bMultiPointList = true;
            m_bShortNumPoints = false;
            m_bHasZM = true;
            break;

         case 64:
         case 65:
            m_Type = 2;
            m_bMultiPointList = true;
            m_bShortNumPoints = false;
            m_bHasZM = true;
            break;

         default:
            throw new MapFileException("Invalid poly geometry type");
      }

      int myDataOffset = block.readInt();
      m_NumBytes = block.readInt();
      // The smoothing flag shares its word with the byte count, so it is tested first and then
      // masked off.
      m_bSmooth = (m_NumBytes & GEOMETRY_SMOOTHED) != 0;
      m_NumBytes &= NUMBYTES_MASK;
      // Z/M forms store the list count as an int and other multi-list forms as a short;
      // single-list forms have exactly one list.
      if (m_bMultiPointList && m_bHasZM)
         m_NumPointLists = block.readInt();
      else if (m_bMultiPointList)
         m_NumPointLists = block.readShort();
      else
         m_NumPointLists = 1;

      // Each list record counts as 24 bytes with short counts and 28 otherwise, so 11 short lists
      // need 264 bytes and fail against 240. The long cast keeps a huge count from overflowing.
      if (m_bMultiPointList
            && (long) m_NumPointLists * (m_bShortNumPoints ? 4 * (3 + 3) : 4 * (4 + 3)) > m_NumBytes)
         throw new MapFileException("Invalid point list count");

      if (m_bHasZM) {
         // One Z/M byte is kept and the next 32 bytes are skipped.
         m_ZMValue = block.readByte();
         block.skipBytes(32);
      }

      // Short forms read the centroid as two shorts before the base point, then set both the
      // centroid and the bounds relative to that base point.
      if (typeIsShort(geometryType)) {
         short cx = block.readShort();
         short cy = block.readShort();
         m_bUseBasePoint = true;
         if (m_BasePoint == null)
            m_BasePoint = new IntPoint();
         m_BasePoint.read(block);
         m_Centroid.set(cx, cy, m_BasePoint);
         m_Bounds.read(block, m_BasePoint);
      }
      else {
         m_bUseBasePoint = false;
         m_Centroid.read(block);
         m_Bounds.read(block);
      }

      m_pen = m_MapFile.getPen(block.readUnsignedByte());
      if (m_Type == 3)
         m_brush = m_MapFile.getBrush(block.readUnsignedByte());
      else
         m_brush = null;

      // The data block object is reused across reads and reloaded at this feature's offset.
      if (m_InDataBlock == null)
         m_InDataBlock = new MapFileBlock(m_MapFile);
      m_InDataBlock.readBlock(myDataOffset);

      if (m_InDataBlock.getType() != 3)
         throw new MapFileException("Invalid data block");

      // Single-list features have no list records; their point count comes from the data size, at
      // 4 bytes per short-coordinate point or 8 otherwise, so 40 bytes of int coordinates give 5
      // points.
      for (int i = 0; i < m_NumPointLists; ++i) {
         PointListInfo pti;
         if (i < m_PointListInfos.size())
            pti = (PointListInfo) m_PointListInfos.get(i);
         else {
            pti = new PointListInfo();
            m_PointListInfos.add(pti);
         }
         if (m_bMultiPointList)
            pti.read(m_InDataBlock);
         else
            pti.m_NumPoints = m_NumBytes / (typeIsShort(geometryType) ? 4 : 8);
      }
      m_RewindOffset = m_InDataBlock.getOffset();
      rewind();
   }

   public int getType() {
      return m_Type;
   }

   public int getPointListCount() {
      return m_NumPointLists;
   }

   /**
    * Returns null once the last list is current. Before moving on, any unread points of the
    * current list are skipped, so with 5 points and 3 read, 2 are skipped; after rewind the index
    * is -1 and nothing is skipped.
    */
   public PointList getNextPointList() throws IOException {
      if (m_CurPointList >= m_NumPointLists - 1)
         return null;
      if (m_CurPointList >= 0)
         skipPoints(m_CurPointListInfo.m_NumPoints - m_CurPoint);

      ++m_CurPointList;
      m_CurPoint = 0;
      // Multi-list infos are found by matching m_Offset against the running offset rather than by
      // index; if nothing matches, it throws.
      if (m_bMultiPointList) {
         m_CurPointListInfo = null;
         for (int i = 0; i < m_NumPointLists; ++i) {
            PointListInfo pti = (PointListInfo) m_PointListInfos.get(i);
            if (pti.m_Offset == m_CurOffset) {
               m_CurPointListInfo = pti;
               break;
            }
         }
         if (m_CurPointListInfo == null)
            throw new MapFileException("Can't find CurOffset");
      } else
         m_CurPointListInfo = (PointListInfo) m_PointListInfos.get(m_CurPointList);
      return this;
   }

   public int getPointCount() {
      return m_CurPointListInfo.m_NumPoints;
   }

   public void getNextPoints(double[] pntArray, int offset, int count) throws IOException {
      // The cursor is advanced before reading, so a request that is too long throws before any
      // bytes are consumed.
      m_CurPoint += count;
      if (m_CurPoint > m_CurPointListInfo.m_NumPoints) {
         throw new MapFileException("Tried to get too many points.");
      }
      int i;
      int max;
      MapFileBlock mfb = m_InDataBlock;

      // Short coordinates are added to the base point; long ones are absolute.
      if (m_bUseBasePoint) {
         int px = m_BasePoint.x;
         int py = m_BasePoint.y;
         for (i = offset, max = offset + 2 * count; i < max;) {
            pntArray[i++] = px + (double) mfb.readShort();
            pntArray[i++] = py + (double) mfb.readShort();
         }
      }
      else {
         for (i = offset, max = offset + 2 * count; i < max;) {
            pntArray[i++] = (double) mfb.readInt();
            pntArray[i++] = (double) mfb.readInt();
         }
      }

      m_CurOffset += count * 8;
      m_CoordTransform.forward(pntArray, offset, count);
   }

   /**
    * Consumes count points without storing them, keeping m_CurPoint and m_CurOffset in step with
    * getNextPoints.
    */
   private void skipPoints(int count) throws IOException {
      m_CurPoint += count;
      if (m_CurPoint > m_CurPointListInfo.m_NumPoints) {
         throw new MapFileException("Tried to skip too many points.");
      }

      for (int i = 0; i < count; ++i) {
         if (m_bUseBasePoint) {
            m_InDataBlock.readShort();
            m_InDataBlock.readShort();
         }
         else {
            m_InDataBlock.readInt();
            m_InDataBlock.readInt();
         }
      }
      m_CurOffset += count * 8;
   }

   Rendition getRendition() {
      if (m_brush == null)
         return new TABRendition(new Style[]{m_pen});
      else
         return new TABRendition(new Style[]{m_pen, m_brush});
   }

   boolean isSmooth() {
      return m_bSmooth;
   }

   IntRect getIntBounds() {
      return m_Bounds;
   }

   /**
    * Returns null unless getReturnLabelPoint is true and the type is not 2; otherwise it fills the
    * caller's point, or a new one, with the transformed centroid.
    */
   public DoublePoint getLabelPoint(DoublePoint point) {
      DoublePoint ret = null;
      if (getReturnLabelPoint() && m_Type != 2) {
         if (point == null)
            ret = new DoublePoint();
         else
            ret = point;
         ret.set(m_Centroid);
         m_CoordTransform.forward(ret);
      }
      return ret;
   }

   public void rewind() throws IOException {
      m_CurPointList = -1;
      // Starts the running offset past the list records; for example, 3 short-count lists give 3 *
      // 24 = 72, the value the first list's m_Offset must match.
      m_CurOffset = m_NumPointLists * (m_bShortNumPoints ? 4 * (3 + 3) : 4 * (4 + 3));
      m_InDataBlock.readBlock(m_RewindOffset);
   }

   public Geometry getCopy() throws Exception{
     return new MapPolyGeometry(this);
   }

   public List getPointListInfos(){
     return m_PointListInfos;
   }
   public int getNumPointLists(){
     return m_NumPointLists;
   }
   public PointListInfo getCurPointListInfo(){
     return m_CurPointListInfo;
   }


   /**
    * Header of one point list: point count, m_Within, bounds and the data offset. It reads through
    * the outer instance's flags, so those must be set before read is called.
    */
   public final class PointListInfo {
      int m_NumPoints;
      int m_Within;
      IntRect m_Bounds = new IntRect();
      int m_Offset;

      PointListInfo() {
      }

      PointListInfo(PointListInfo o) {
         m_NumPoints = o.m_NumPoints;
         m_Within = o.m_Within;
         m_Bounds = new IntRect(o.m_Bounds);
         m_Offset = o.m_Offset;
      }

      void read(DataInput inputStream) throws IOException {
         if (m_bShortNumPoints)
            m_NumPoints = inputStream.readShort();
         else
            m_NumPoints = inputStream.readInt();
         if (m_bHasZM)
            m_Within = inputStream.readInt();
         else
            m_Within = inputStream.readShort();

         if (m_bUseBasePoint)
            m_Bounds.read(inputStream, m_BasePoint);
         else
            m_Bounds.read(inputStream);
         m_Offset = inputStream.readInt();
      }
   }
}
