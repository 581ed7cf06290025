/*
 * Reads and writes a two-point line record: the start and end coordinates followed by one style
 * byte. The coordinates are stored either as offsets from the block origin or as absolute values.
 * writeRecord emits the same fields in the same order that readRecord consumes them. As a vector
 * geometry, the line exposes one point list of two points, walked with getNextPointList and
 * getNextPoints and reset by rewind.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

class LineFeature extends MapGeometry implements VectorGeometry, PointList {
    
    private IntRect bounds = new IntRect ();
    private IntPoint start = new IntPoint (), end = new IntPoint ();
    private Rendition rendition = new RenditionImpl ();
    private int pointCount, pointIndex, listIndex;

    LineFeature (MapFile mapFile, CoordSys cs) {
      super (mapFile, cs);
    }

    void readRecord (int t, BlockReader input) throws IOException {
      super.readRecord (t, input);
      switch (t) {
        case 4:
        case 5:
          // Type 4 reads both points as offsets from the block origin, fetched once and shared by
          // both; type 5 reads absolute values.
          if (isMod3Equal1 (t)) {
            int offX = input.getOriginX ();
            int offY = input.getOriginY ();
            start.read (input, offX, offY);
            end.read (input, offX, offY);
          } else {
            start.read (input);
            end.read (input);
          }
          // The trailing byte is kept in pointCount so writeRecord can emit it again, and it also
          // selects the rendition; getPointCount ignores it and reports 2.
          pointCount = input.readUnsignedByte ();
          rendition.set (mapFile.getPointRendition (pointCount));
          rewind ();
          break;
        default:
          throw new MapFileException ("Invalid line feature type");
      }
    }
    
    void writeRecord (BlockReader output) throws IOException {
      super.writeRecord (output);
      switch (type) {
        case 4:
        case 5:
          // This must take the same branch as readRecord, or the coordinates would be written in a
          // different form from the one later read back.
          if (isMod3Equal1 (type)) {
            int offX = output.getOriginX ();
            int offY = output.getOriginY ();
            start.write (output, offX, offY);
            end.write (output, offX, offY);
          } else {
            start.write (output);
            end.write (output);
          }
          output.writeByte (pointCount);
          break;
        default:
          throw new MapFileException ("Invalid line feature type");
      }
    }
    
    public int getType () {
      return 2;
    }

    public int getPointListCount () {
      return 1;
    }
    
    public PointList getNextPointList () {
      // The first call returns this and later calls return null, until rewind resets listIndex.
      if (listIndex++ < 1) {
        return this;
      } else {
        return null;
      }
    }

    public int getPointCount () {
      return 2;
    }
    
    public void getNextPoints (double points[], int offset, int count) throws IOException {
      // Only two points exist, so a request that would run past the end throws, e.g. pointIndex 1
      // with count 2.
      if (pointIndex + count > 2) {
        throw new MapFileException ("Tried to get too many points");
      }
      IntPoint v;
      int index = offset;
      for (int a = 0; a < count; a++) {
        // Index 0 yields start and any later index yields end.
        v = (pointIndex == 0) ? start : end;
        points[index++] = v.x;
        points[index++] = v.y;
        pointIndex++;
      }
      transform.forward (points, offset, count);
    }

    IntRect getIntBounds () {
      // Recomputed from the two points on every call, so it follows any change to start or end.
      bounds.set (start, end);
      return bounds;
    }
    
    public void rewind () {
      pointIndex = 0;
      listIndex = 0;
    }
    
    Rendition getRendition () {
      return rendition;
    }
    
}
