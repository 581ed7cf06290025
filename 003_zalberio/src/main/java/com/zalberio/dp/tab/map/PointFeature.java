/*
 * Reads a point record in one of three layouts, chosen by type code, into an integer position plus
 * rendition data built from the file's style bytes. Each layout ends with a rendition set from one
 * source and merged with a second; the two symbol layouts also keep symbol details. getPoint maps
 * the stored position through the inherited transform on every call. There is no point list to
 * walk, so rewind does nothing.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class PointFeature extends MapGeometry implements PointGeometry {

    private IntPoint pointPosition = new IntPoint();
    private IntRect bounds = new IntRect();
    private PointStyle pointStyle = new PointStyle();
    private SymbolStyle pointSymbol = new SymbolStyle();
    private FontStyle projection = new FontStyle();
    private Rendition rendition = new RenditionImpl();
    private float symbolScale;
    private int symbolIndex, symbolSize;
    private boolean hasSymbol, scaled, sized;

    PointFeature (MapFile mapFile, CoordSys cs) {
      super (mapFile, cs);
    }
    
    void readRecord (int t, BlockReader input) throws IOException {
      super.readRecord (t, input);
      // Cleared first so that flags left by an earlier call cannot carry over when this object
      // reads another record.
      hasSymbol = scaled = sized = false;
      switch (t) {
        case 1:
        case 2:
          projection.setFontName ("MapInfo 3.0 Compatible");
          // Here and in the other cases, the first code of each pair reads the position as offsets
          // from the block origin and the second reads absolute values.
          if (isMod3Equal1 (t)) {
            pointPosition.read (input, input.getOriginX (), input.getOriginY ());
          } else {
            pointPosition.read (input);        
          }
          rendition.set (mapFile.getRegionRendition (input.readUnsignedByte ()));
          rendition.merge (mapFile.relativeTextRendition (projection));
          break;
        case 40:
        case 41:
          hasSymbol = scaled = true;
          // The symbol index and size come before the eight-byte PointStyle block, whose
          // foreground colour is given to the symbol.
          int index = input.readUnsignedByte ();
          int size = input.readUnsignedByte ();
          pointStyle.read (input);
          pointSymbol.set (index, size, pointStyle.foreground);
          // The scale is stored in hundredths, so a stored 150 gives 1.5.
          symbolScale = (float) input.readShort () / 100.0f;
          if (isMod3Equal1 (t)) {
            pointPosition.read (input, input.getOriginX (), input.getOriginY ());
          } else {
            pointPosition.read (input);        
          }
          // In this layout the first rendition comes from the symbol itself rather than from a
          // style index.
          rendition.set (mapFile.relativeRegionRendition (pointSymbol));
          rendition.merge (mapFile.getTextRendition (input.readUnsignedByte ()));
          break;
        case 43:
        case 44:
          hasSymbol = sized = true;
          // This layout keeps only the raw symbol index and size, and takes both renditions from
          // style indexes.
          symbolIndex = input.readUnsignedByte ();
          symbolSize = input.readUnsignedByte ();
          if (isMod3Equal1 (t)) {
            pointPosition.read (input, input.getOriginX (), input.getOriginY ());        
          } else {
            pointPosition.read (input);        
          }
          rendition.set (mapFile.getRegionRendition (input.readUnsignedByte ()));
          rendition.merge (mapFile.getTextRendition (input.readUnsignedByte ()));
          break;
        default:
          throw new MapFileException ("Invalid point feature type");
      }
    }

    public int getType () {
      return 1;
    }
    
    public DoublePoint getPoint (DoublePoint dest) {
      // Reuses the caller's object when one is given and allocates one otherwise; either way, the
      // result holds transformed coordinates.
      if (dest != null) {
        dest.set (pointPosition);
      } else {
        dest = new DoublePoint (pointPosition);
      }
      transform.forward (dest);
      return dest;
    }
    
    IntRect getIntBounds () {
      // A point's bounds are a zero-size rectangle at its position.
      bounds.set (pointPosition, pointPosition);
      return bounds;
    }
    
    public void rewind () {
    }
    
    Rendition getRendition () {
      return rendition;
    }    

}
