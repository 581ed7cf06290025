/*
 * Represents a single-point feature whose record is one of three forms: a symbol point, a font
 * point with a font pen, or a point drawn with an external file style. read decodes the position
 * and the style indexes for the given type, resolving them through the map file, and getRendition
 * chooses the styles by which of those fields were set. getPoint returns the position after the
 * coordinate transform.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.BitmapSymbol;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class MapPointGeometry extends MapGeometry implements PointGeometry {
   private IntPoint m_Point = new IntPoint();
   private IntRect m_Bounds = new IntRect();
   private FontPen m_FontPen = null;
   private Symbol m_Symbol;
   private Font m_Font;
   private BitmapSymbol m_BitmapSymbol;
   private float m_Angle;
   private boolean m_bUseExternalFile;
   private int m_ExternalFileType;
   private int m_ExternalFileStyle;

   MapPointGeometry(MapFile mapFile, CoordSys destCoordSys) {
      super(mapFile, destCoordSys);
   }

   MapPointGeometry(MapPointGeometry o) throws Exception {
      super(o);
      m_Angle = o.m_Angle;
      m_Bounds = new IntRect(o.m_Bounds);
      m_bUseExternalFile = o.m_bUseExternalFile;
      m_Point = new IntPoint(o.m_Point);
      m_Font = o.m_Font;
      m_FontPen = o.m_FontPen;
      m_Symbol = o.m_Symbol;
      m_BitmapSymbol = o.m_BitmapSymbol;
      rewind();
   }

   void read(int geometryType, MapFileBlock block) throws IOException {
      super.read(geometryType, block);
      // Clearing these before the deleted check means a deleted record keeps no style from a
      // previous read, since getRendition branches on them.
      m_Font = null;
      m_FontPen = null;
      m_Symbol = null;
      if (m_bDeleted) {
         int myPtrSize = 5;
         // Skips the rest of the fixed-size record, counting 5 bytes as already read.
         block.skipBytes(m_MapFile.getGeometrySize(geometryType) - myPtrSize);
         return;
      }

      m_bUseExternalFile = false;

      switch (geometryType) {
         case 1:
         case 2:
            if (typeIsShort(geometryType)) {
               int x = block.getBasePointX();
               int y = block.getBasePointY();
               m_Point.read(block, x, y);
            }
            else
               m_Point.read(block);
            m_Symbol = m_MapFile.getSymbol(block.readUnsignedByte());
            break;

         case 40:
         case 41:
            // In this form the font pen bytes come before the coordinates, and the font index
            // follows them.
            m_FontPen = MapFileHeader.readFontPen(block);
            if (typeIsShort(geometryType)) {
               int x = block.getBasePointX();
               int y = block.getBasePointY();
               m_Point.read(block, x, y);
            }
            else {
               m_Point.read(block);
            }
            m_Font = m_MapFile.getFont(block.readUnsignedByte());
            break;

         case 43:
         case 44:
            m_bUseExternalFile = true;
            // Two bytes, file type then style, come before the coordinates; the style is passed on
            // to the bitmap symbol.
            m_ExternalFileType = block.readUnsignedByte();
            m_ExternalFileStyle = block.readUnsignedByte();
            if (typeIsShort(geometryType)) {
               int x = block.getBasePointX();
               int y = block.getBasePointY();
               m_Point.read(block, x, y);
            }
            else
               m_Point.read(block);
            m_Symbol = m_MapFile.getSymbol(block.readUnsignedByte());
            m_Font = m_MapFile.getFont(block.readUnsignedByte());
            // The bitmap symbol combines the font's name with the symbol's color and point size.
            m_BitmapSymbol = new BitmapSymbol(m_Font.getName(), m_Symbol.getColor(), m_Symbol.getPointSize(), m_ExternalFileStyle);
            break;

         default:
            throw new MapFileException("Invalid point feature type");
      }
   }

   public int getType() {
      return 1;
   }

   /**
    * Fills the caller's point when one is given, avoiding an allocation, and otherwise creates
    * one; either way the result is transformed in place and returned.
    */
   public DoublePoint getPoint(DoublePoint point) {
      if (point != null)
         point.set(m_Point);
      else
         point = new DoublePoint(m_Point);
      m_CoordTransform.forward(point);
      return point;
   }

   IntRect getIntBounds() {
      m_Bounds.set(m_Point, m_Point);
      return m_Bounds;
   }

   Rendition getRendition() {
      // A font pen means types 40/41 (font and pen); neither font pen nor font means types 1/2
      // (symbol); a font without a font pen means types 43/44 (bitmap symbol).
      if (m_FontPen == null) {
         if (m_Font == null)
            return new TABRendition(new Style[]{m_Symbol});
         else
            return new TABRendition(new Style[]{m_BitmapSymbol});
      }
      else
         return new TABRendition(new Style[]{m_Font, m_FontPen});
   }

   /**
    * A single point has no cursor, so there is nothing to reset.
    */
   public void rewind(){

   }

   public Geometry getCopy()  throws Exception{
     return new MapPointGeometry(this);
   }
}
