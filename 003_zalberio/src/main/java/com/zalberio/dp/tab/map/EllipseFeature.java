/*
 * Reads an ellipse record as a bounding rectangle plus two style bytes and keeps the rectangle's
 * centre and half-axes. It later hands the ellipse out as a single closed ring of 361 points,
 * computed on demand. Callers take the ring once through getNextPointList, then pull coordinates
 * with getNextPoints in any batch sizes until all 361 are used. rewind, which readRecord also
 * calls, resets both cursors for another pass.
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

class EllipseFeature extends MapGeometry implements VectorGeometry, PointList {
    
    private IntRect bounds = new IntRect ();
    private int pointIndex, listRead;
    private double radiusX, radiusY, centerX, centerY;
    /**
     * One point per whole degree from 0 to 359 plus a closing point, so the step in getNextPoints
     * is 360 / 360 = 1 degree.
     */
    private final int pointCount = 361;
    private Rendition rendition = new RenditionImpl ();
    private PenStyle lineStyle = new PenStyle ();
    private BrushStyle fillStyle = new BrushStyle ();
    
    EllipseFeature (MapFile mapFile, CoordSys cs) {
      super (mapFile, cs);
    }

    void readRecord (int t, BlockReader input) throws IOException {
      super.readRecord (t, input);
      switch (t) {
        case 25:
        case 26:
          // Type 25 reads the bounds as offsets from the block origin; type 26 reads them as
          // absolute values.
          if (isMod3Equal1 (t)) {
            bounds.read (input, input.getOriginX (), input.getOriginY ());
          } else {
            bounds.read (input);        
          }
          rendition.set (mapFile.getPointRendition (input.readUnsignedByte ()));
          rendition.merge (mapFile.getLineRendition (input.readUnsignedByte ()));
          // Example: xmin 0 and width 10 give radiusX 5 and centerX 5, so the ring spans x from 0
          // to 10.
          radiusX = bounds.width () / 2.0;
          radiusY = bounds.height () / 2.0;
          centerX = bounds.xmin + radiusX;
          centerY = bounds.ymin + radiusY;        
          rewind ();
          break;
        default:
          throw new MapFileException ("Invalid ellipse feature type");
      }
    }
    
    public int getType () {
      return 3;
    }

    public int getPointListCount () {
      return 1;
    }
    
    public PointList getNextPointList () {
      // The post-increment hands out this object on the first call only and null afterwards, until
      // rewind clears listRead.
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
      // Counts are in points, and each point fills two array slots; a request that would pass the
      // last point throws before anything is written.
      if (pointIndex + count > pointCount) {
        throw new MapFileException ("Tried to get too many points.");
      }
      double a;
      int index = offset;
      for (int b = 0; b < count; b++) {
        // The last point closes the ring at angle 0
        if (pointIndex == pointCount - 1) {
          a = 0;
        } else {
          // Point i sits at i degrees, e.g. index 90 gives (centerX, centerY + radiusY).
          a = 360.0 * pointIndex / (pointCount - 1);
          a = MathUtil.degreesToRadians (a);
        }
        points[index++] = centerX + radiusX * Math.cos (a);
        points[index++] = centerY + radiusY * Math.sin (a);
        pointIndex++;
      }
      // The filled x,y pairs are then mapped in place by the inherited transform, so callers
      // receive output coordinates, not the file's integers.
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
