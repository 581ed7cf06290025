/*
 * Reads a rectangle record as bounds plus two style bytes and exposes it as one closed ring of
 * five points, generated from the bounds on demand. getNextPointList hands out the ring once, and
 * getNextPoints walks it in any batch sizes. rewind, also called after reading, resets both
 * cursors.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.IntRect;

import java.io.IOException;

class RectangleFeature extends MapGeometry implements VectorGeometry, PointList {
    
    private IntRect bounds = new IntRect ();
    private int pointIndex, listRead;
    private Rendition rendition = new RenditionImpl ();
    private PenStyle lineStyle = new PenStyle ();
    private BrushStyle fillStyle = new BrushStyle ();
    
    RectangleFeature (MapFile mapFile, CoordSys cs) {
      super (mapFile, cs);
    }

    void readRecord (int t, BlockReader input) throws IOException {
      super.readRecord (t, input);
      switch (t) {
        case 19:
        case 20:
          // Type 19 reads the bounds as offsets from the block origin, and type 20 reads them as
          // absolute values.
          if (isMod3Equal1 (t)) {
            bounds.read (input, input.getOriginX (), input.getOriginY ());
          } else {
            bounds.read (input);        
          }
          rendition.set (mapFile.getPointRendition (input.readUnsignedByte ()));
          rendition.merge (mapFile.getLineRendition (input.readUnsignedByte ()));
          rewind ();
          break;
        default:
          throw new MapFileException ("Invalid rectangle feature type");
      }
    }
    
    public int getType () {
      return 3;
    }

    public int getPointListCount () {
      return 1;
    }
    
    public PointList getNextPointList () {
      if (listRead++ < 1) {
        return this;
      } else {
        return null;
      }
    }

    public int getPointCount () {
      return 5;
    }
    
    public void getNextPoints (double points[], int offset, int count) throws IOException {
      // Five is the fixed count, so e.g. pointIndex 3 with count 3 throws.
      if (pointIndex + count > 5) {
        throw new MapFileException ("Tried to get too many points.");
      }
      int x, y;
      int index = offset;
      for (int a = 0; a < count; a++) {
        // Corners run (xmin, ymin), (xmin, ymax), (xmax, ymax), (xmax, ymin), then back to (xmin,
        // ymin) at index 4, which closes the ring.
        x = ((pointIndex == 2 || pointIndex == 3) ? bounds.xmax : bounds.xmin);
        y = ((pointIndex == 1 || pointIndex == 2) ? bounds.ymax : bounds.ymin);
        points[index++] = x;
        points[index++] = y;
        pointIndex++;
      }
      // The pairs are mapped in place by the inherited transform after the whole batch is filled.
      transform.forward (points, offset, count);
    }

    IntRect getIntBounds () {
      return bounds;
    }
    
    public void rewind () {
      pointIndex = 0;
      listRead = 0;
    }
    
    Rendition getRendition () {
      return rendition;
    }
    
}
