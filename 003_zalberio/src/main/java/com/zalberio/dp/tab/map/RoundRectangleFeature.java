/*
 * Reads a rounded-rectangle record as corner sizes, bounds and two style bytes. It produces one
 * closed ring of 41 points, made of four quarter-ellipse corner arcs, each centred inside the
 * bounds by the corner radii. getNextPointList hands out the ring once, and getNextPoints computes
 * each point from pointIndex alone. rewind resets both cursors.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.MathUtil;
import com.zalberio.util.IntRect;

import java.io.IOException;

class RoundRectangleFeature extends MapGeometry implements VectorGeometry, PointList {
    
    private IntRect bounds = new IntRect ();
    private int pointIndex, listRead;
    private double cornerRadiusX, cornerRadiusY;
    private final int pointCount = 41;
    private Rendition rendition = new RenditionImpl ();
    private PenStyle lineStyle = new PenStyle ();
    private BrushStyle fillStyle = new BrushStyle ();
    
    RoundRectangleFeature (MapFile mapFile, CoordSys cs) {
      super (mapFile, cs);
    }

    void readRecord (int t, BlockReader input) throws IOException {
      super.readRecord (t, input);
      switch (t) {
        case 22:
        case 23:
          if (isMod3Equal1 (t)) {
            // The stored corner sizes are halved to give radii, e.g. a stored 20 gives 10.
            cornerRadiusX = input.readShort () / 2.0;
            cornerRadiusY = input.readShort () / 2.0;
            int offX = input.getOriginX ();
            int offY = input.getOriginY ();
            // Java evaluates arguments left to right, so the four values are taken in file order,
            // each shifted by the origin.
            bounds.set (input.readShort () + offX, input.readShort () + offY, input.readShort () + offX, input.readShort () + offY);
          } else {
            cornerRadiusX = input.readInt () / 2.0;
            cornerRadiusY = input.readInt () / 2.0;        
            bounds.set (input.readInt (), input.readInt (), input.readInt (), input.readInt ());
          }
          rendition.set (mapFile.getPointRendition (input.readUnsignedByte ()));
          rendition.merge (mapFile.getLineRendition (input.readUnsignedByte ()));
          rewind ();
          break;
        default:
          throw new MapFileException ("Invalid round rectangle feature type");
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
      return pointCount;
    }
    
    public void getNextPoints (double points[], int offset, int count) throws IOException {
      // The request is checked against the fixed 41 points before any are computed.
      if (pointIndex + count > pointCount) {
        throw new MapFileException ("Tried to get too many points.");
      }
      int va, segments;
      double cornerX, cornerY, a;
      int index = offset;
      for (int b = 0; b < count; b++) {
        // Corner quadrant of the current point
        va = pointIndex * 4/( 40 ) % 4;
        // Integer arithmetic makes va equal pointIndex / 10: indices 0-9 give 0, 10-19 give 1,
        // 20-29 give 2, 30-39 give 3, and 40 wraps back to 0.
        if (va == 0 || va == 3) {
          cornerX = bounds.xmax - cornerRadiusX;
        } else {
          cornerX = bounds.xmin + cornerRadiusX;
        }
        // Arc centres go (xmax, ymax), (xmin, ymax), (xmin, ymin), (xmax, ymin) for va 0 to 3,
        // each moved inward by the radii.
        if (va == 0 || va == 1) {
          cornerY = bounds.ymax - cornerRadiusY;
        } else {
          cornerY = bounds.ymin + cornerRadiusY;
        }
        segments = 10;
        // Each corner has 10 points from 0 to 90 degrees in 10-degree steps, added to va times 90,
        // e.g. index 13 gives 90 + 30 = 120 degrees; index 40 gives 0 degrees at the first corner,
        // repeating point 0 and closing the ring.
        a = (va * 90.0) + ((pointIndex % segments) * 90.0 / (segments - 1));
        a = MathUtil.degreesToRadians (a);
        points[index++] = cornerX + cornerRadiusX * Math.cos (a);
        points[index++] = cornerY + cornerRadiusY * Math.sin (a);
        pointIndex++;
      }
      // The computed pairs are then mapped in place by the inherited transform.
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
