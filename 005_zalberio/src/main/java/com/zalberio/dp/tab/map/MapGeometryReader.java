package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;

import java.io.IOException;

/**
 * Chooses the geometry object for each geometry block. All kinds except text share one instance
 * per reader, so each read overwrites the previous result of that kind. Callers that keep a result
 * past the next read must take getCopy() first.
 */
class MapGeometryReader {
   // These are a few geometries that we keep around and reuse instead of
   // having to allocate a new one for each feature geometry that is read in.
   private MapGeometry m_ArcGeometry = null;
   private MapGeometry m_LineGeometry = null;
   private MapGeometry m_PointGeometry = null;
   private MapGeometry m_PolyGeometry = null;
   private MapGeometry m_RectGeometry = null;
   private MapGeometry m_RoundRectGeometry = null;
   private MapGeometry m_EllipseGeometry = null;
   private MapFile m_MapFile;
   private CoordSys m_DestCoordSys;

   MapGeometryReader(MapFile mapFile) {
      // The destination coordinate system defaults to the map file's own.
      this(mapFile, mapFile.getCoordSys());
   }

   MapGeometryReader(MapFile mapFile, CoordSys destCoordSys) {
      m_MapFile = mapFile;
      m_DestCoordSys = destCoordSys;
   }

   MapGeometry read(MapFileBlock block) throws IOException {
      MapGeometry result = null;
      int blockType = block.getType();

      // Only block type 2 holds geometry records. Any other block is rejected before its type byte
      // is read.
      if (blockType != 2) {
         throw new MapFileException("Invalid geometry block");
      }

      int geometryType = MapGeometry.readType(block);
      switch (geometryType) {
         // Text Geometry is created new for each read.
         case 16:
         case 17:
            // Text gets a fresh object on every read, so earlier text results are never
            // overwritten.
            result = new MapTextGeometry(m_MapFile, m_DestCoordSys);
            break;

         // Point Geometry
         case 1:
         case 2:
         case 40:
         case 41:
         case 43:
         case 44:
            if (m_PointGeometry == null) {
               m_PointGeometry = new MapPointGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_PointGeometry;
            break;

         // Poly Geometry
         case 7:
         case 8:
         case 13:
         case 14:
         case 37:
         case 38:
         case 46:
         case 47:
         case 49:
         case 50:
         case 61:
         case 62:
         case 64:
         case 65:
            if (m_PolyGeometry == null) {
               m_PolyGeometry = new MapPolyGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_PolyGeometry;
            break;

         // Line Geometry
         case 4:
         case 5:
            if (m_LineGeometry == null) {
               m_LineGeometry = new MapLineGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_LineGeometry;
            break;

         // Arc Geometry
         case 10:
         case 11:
            if (m_ArcGeometry == null) {
               m_ArcGeometry = new MapArcGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_ArcGeometry;
            break;

         // Ellipse Geometry
         case 25:
         case 26:
            if (m_EllipseGeometry == null) {
               m_EllipseGeometry = new MapEllipseGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_EllipseGeometry;
            break;

         // Rect Geometry
         case 19:
         case 20:
            if (m_RectGeometry == null) {
               m_RectGeometry = new MapRectGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_RectGeometry;
            break;

         // RoundRect Geometry
         case 22:
         case 23:
            if (m_RoundRectGeometry == null) {
               m_RoundRectGeometry = new MapRoundRectGeometry(m_MapFile, m_DestCoordSys);
            }
            result = m_RoundRectGeometry;
            break;

         // Codes inside the header's table but not handled here are skipped by their table size.
         // Returning null then leaves the block positioned at the next record.
         default:
            // If the geometry type is not defined in the table, then we have an exception.
            if (geometryType >= m_MapFile.m_mapHeader.m_NumGeometryTypes) {
               throw new MapFileException("Invalid geometry type");
            }

            //  If we encounter an unsupported geometry type, skip over it.
            // The type byte has already been read.
            int geometrySize = m_MapFile.getGeometrySize(geometryType);
            block.skipBytes(geometrySize - 1);
            return (null);
      }

      // Fills the shared instance in place from the current block position.
      result.read(geometryType, block);
      return (result);
   }
}
