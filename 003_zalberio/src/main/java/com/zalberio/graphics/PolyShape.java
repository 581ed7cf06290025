package com.zalberio.graphics;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleArrayPool;
import com.zalberio.util.DoublePoint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A Shape made of the point lists of a polyline or region geometry whose coordinates are
 * already in device space. The coordinates are held in arrays taken from a DoubleArrayPool, so
 * that one PolyShape can be reused for feature after feature through resetGeometry. A geometry
 * whose bounds miss the decimate rectangle leaves the shape empty.
 * <p>
 * For fast drawing with Graphics.drawPolyline and drawPolygon, getIntArray gives the parts as
 * pairs of int arrays (x then y) with repeated device points removed; an int array may be longer
 * than its points, the first {@link #END} value marking the end, and the Object array may be longer
 * than its parts, the first null marking the end. The arrays go back with releaseIntArray.
 */
public class PolyShape implements Shape
{
  /**
   * Marks the end of the points in an int array that is longer than its points.
   */
  public static final int END = Integer.MIN_VALUE;

  private final DoubleArrayPool pool;
  private Rectangle2D decimateRect;

  /**
   * counts[i] holds the number of points in parts.get(i); code reads counts rather than the array
   * length.
   */
  private final ArrayList parts = new ArrayList();
  private int[] counts = new int[8];
  private boolean closed;
  private boolean empty;
  private final Rectangle2D.Double bounds = new Rectangle2D.Double();
  private Path2D.Double path;

  private final ArrayList intArrayCache = new ArrayList();

  /**
   * @param geometry a polyline or region in device coordinates
   * @param decimateRect geometries outside this rectangle give an empty shape
   * @param pool the pool the coordinate arrays are taken from
   */
  public PolyShape(VectorGeometry geometry, Rectangle2D decimateRect, DoubleArrayPool pool) throws Exception
  {
    this.pool = pool;
    resetGeometry(geometry, decimateRect);
  }

  /**
   * Makes this shape hold another geometry.
   */
  public void resetGeometry(VectorGeometry geometry, Rectangle2D decimateRect) throws Exception
  {
    // The previous geometry's arrays go back to the pool before new ones are taken; nothing may
    // keep references to them after this.
    for (int i = 0; i < parts.size(); i++)
      pool.release((double[]) parts.get(i));
    parts.clear();
    // Drops the cached path; getPath rebuilds it from the new parts on first use.
    path = null;
    this.decimateRect = decimateRect;
    closed = geometry.getType() == Geometry.TYPE_REGION;

    double xmin = Double.POSITIVE_INFINITY, ymin = Double.POSITIVE_INFINITY;
    double xmax = Double.NEGATIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
    geometry.rewind();
    int listCount = geometry.getPointListCount();
    for (int i = 0; i < listCount; i++)
    {
      PointList list = geometry.getNextPointList();
      int n = list.getPointCount();
      // Empty point lists are skipped, so every stored part has at least one point.
      if (n <= 0)
        continue;
      double[] pts = pool.acquire(2 * n);
      list.getNextPoints(pts, 0, n);
      for (int j = 0; j < 2 * n; j += 2)
      {
        xmin = Math.min(xmin, pts[j]);
        xmax = Math.max(xmax, pts[j]);
        ymin = Math.min(ymin, pts[j + 1]);
        ymax = Math.max(ymax, pts[j + 1]);
      }
      if (parts.size() == counts.length)
      {
        int[] c = new int[counts.length * 2];
        System.arraycopy(counts, 0, c, 0, counts.length);
        counts = c;
      }
      counts[parts.size()] = n;
      parts.add(pts);
    }
    if (parts.isEmpty())
    {
      bounds.setRect(0, 0, 0, 0);
      empty = true;
    }
    else
    {
      bounds.setRect(xmin, ymin, xmax - xmin, ymax - ymin);
      // Only bounds wholly outside the rectangle empty the shape; touching an edge still counts as
      // inside. A null rectangle never empties it.
      empty = decimateRect != null
        && (xmax < decimateRect.getMinX() || xmin > decimateRect.getMaxX()
          || ymax < decimateRect.getMinY() || ymin > decimateRect.getMaxY());
    }
  }

  public boolean isEmpty()
  {
    return empty;
  }

  private Path2D.Double getPath()
  {
    if (path == null)
    {
      // Even-odd winding makes inner rings of a region cut holes whatever their orientation.
      path = new Path2D.Double(closed ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
      // An empty shape gets a path with no segments, so intersects is false for it.
      if (!empty)
      {
        for (int i = 0; i < parts.size(); i++)
        {
          double[] pts = (double[]) parts.get(i);
          int n = counts[i];
          path.moveTo(pts[0], pts[1]);
          for (int j = 1; j < n; j++)
            path.lineTo(pts[2 * j], pts[2 * j + 1]);
          if (closed)
            path.closePath();
        }
      }
    }
    return path;
  }

  //--------------------------------------------------------------------------
  // int arrays
  //--------------------------------------------------------------------------

  /**
   * The parts as device points: x array, y array, x array, y array, ...
   */
  public Object[] getIntArray()
  {
    Object[] result = new Object[empty ? 0 : 2 * parts.size()];
    if (empty)
      return result;
    for (int i = 0; i < parts.size(); i++)
    {
      double[] pts = (double[]) parts.get(i);
      int n = counts[i];
      // Arrays from the cache may be longer than n; the END marker below bounds the points.
      int[] xs = acquireIntArray(n);
      int[] ys = acquireIntArray(n);
      int m = 0;
      for (int j = 0; j < n; j++)
      {
        int x = (int) Math.round(pts[2 * j]);
        int y = (int) Math.round(pts[2 * j + 1]);
        // points that fall on the previous device point add nothing
        if (m > 0 && xs[m - 1] == x && ys[m - 1] == y)
          continue;
        xs[m] = x;
        ys[m] = y;
        m++;
      }
      // END is written only when there is room; an array filled exactly has no marker, and
      // computeRealIntArraySize stops at the array length.
      if (m < xs.length)
      {
        xs[m] = END;
        ys[m] = END;
      }
      result[2 * i] = xs;
      result[2 * i + 1] = ys;
    }
    return result;
  }

  /**
   * Gives back the arrays of getIntArray for reuse.
   */
  public void releaseIntArray(Object[] intArray)
  {
    // Stops at the first null slot. getIntArray fills every slot, so a null can only come from the
    // caller.
    for (int i = 0; i < intArray.length && intArray[i] != null; i++)
      intArrayCache.add(intArray[i]);
  }

  private int[] acquireIntArray(int length)
  {
    // Searches from the end so that removal is cheap; it takes the first array long enough, not
    // the shortest one.
    for (int i = intArrayCache.size() - 1; i >= 0; i--)
    {
      int[] a = (int[]) intArrayCache.get(i);
      if (a.length >= length)
      {
        intArrayCache.remove(i);
        return a;
      }
    }
    return new int[length];
  }

  /**
   * The number of arrays in an array of getIntArray.
   */
  public static int computeRealIntArrayArraySize(Object[] intArray)
  {
    int n = 0;
    while (n < intArray.length && intArray[n] != null)
      n++;
    return n;
  }

  /**
   * The number of points in an int array of getIntArray.
   */
  public static int computeRealIntArraySize(int[] array)
  {
    int n = 0;
    while (n < array.length && array[n] != END)
      n++;
    return n;
  }

  //--------------------------------------------------------------------------
  // labels
  //--------------------------------------------------------------------------

  /**
   * For a region, the centroid of its largest ring, or if that falls outside the region the
   * middle of the widest run of the region along the centroid's row; for a polyline, the point
   * half way along its longest part.
   */
  public DoublePoint getLabelPoint()
  {
    if (empty)
      return null;
    if (closed)
      return regionLabelPoint();
    int part = longestPart();
    double[] pts = (double[]) parts.get(part);
    double half = partLength(part) / 2;
    int n = counts[part];
    for (int j = 1; j < n; j++)
    {
      double dx = pts[2 * j] - pts[2 * j - 2], dy = pts[2 * j + 1] - pts[2 * j - 1];
      double len = Math.sqrt(dx * dx + dy * dy);
      // Zero-length segments are passed over. With segments of length 3 and 5, half is 4: after
      // the first, 1 is left, so the point lies 1/5 of the way along the second.
      if (len >= half && len > 0)
        return new DoublePoint(pts[2 * j - 2] + dx * half / len, pts[2 * j - 1] + dy * half / len);
      half -= len;
    }
    // Reached when every segment has zero length.
    return new DoublePoint(pts[0], pts[1]);
  }

  /**
   * The angle in radians of a polyline at its label point, turned so that text along it reads
   * from left to right; 0 for a region.
   */
  public double getLabelAngle()
  {
    if (empty || closed)
      return 0;
    int part = longestPart();
    double[] pts = (double[]) parts.get(part);
    double half = partLength(part) / 2;
    int n = counts[part];
    for (int j = 1; j < n; j++)
    {
      double dx = pts[2 * j] - pts[2 * j - 2], dy = pts[2 * j + 1] - pts[2 * j - 1];
      double len = Math.sqrt(dx * dx + dy * dy);
      if (len >= half && len > 0)
      {
        double angle = Math.atan2(dy, dx);
        // Folds the angle into (-pi/2, pi/2], so that a segment pointing left (pi) gives 0 and
        // text is not upside down.
        if (angle > Math.PI / 2)
          angle -= Math.PI;
        else if (angle <= -Math.PI / 2)
          angle += Math.PI;
        return angle;
      }
      half -= len;
    }
    return 0;
  }

  private int longestPart()
  {
    int best = 0;
    // Starting at -1 lets a part of zero length still be chosen; on a tie the earlier part wins.
    double bestLength = -1;
    for (int i = 0; i < parts.size(); i++)
    {
      double len = partLength(i);
      if (len > bestLength)
      {
        bestLength = len;
        best = i;
      }
    }
    return best;
  }

  private double partLength(int part)
  {
    double[] pts = (double[]) parts.get(part);
    double sum = 0;
    for (int j = 1; j < counts[part]; j++)
    {
      double dx = pts[2 * j] - pts[2 * j - 2], dy = pts[2 * j + 1] - pts[2 * j - 1];
      sum += Math.sqrt(dx * dx + dy * dy);
    }
    return sum;
  }

  private DoublePoint regionLabelPoint()
  {
    int best = 0;
    double bestArea = -1, cx = 0, cy = 0;
    for (int i = 0; i < parts.size(); i++)
    {
      double[] pts = (double[]) parts.get(i);
      int n = counts[i];
      double a = 0, sx = 0, sy = 0;
      for (int j = 0; j < n; j++)
      {
        int k = (j + 1) % n;
        // Shoelace terms: a sums to twice the signed area, and the centroid is the sum over 3a.
        // For the unit square (0,0) (1,0) (1,1) (0,1), a = 2 and sx = 3, so cx = 0.5.
        double cross = pts[2 * j] * pts[2 * k + 1] - pts[2 * k] * pts[2 * j + 1];
        a += cross;
        sx += (pts[2 * j] + pts[2 * k]) * cross;
        sy += (pts[2 * j + 1] + pts[2 * k + 1]) * cross;
      }
      // Compares absolute areas because ring orientation decides the sign. A zero-area ring falls
      // back to its first point.
      if (Math.abs(a) > bestArea)
      {
        bestArea = Math.abs(a);
        best = i;
        if (a != 0)
        {
          cx = sx / (3 * a);
          cy = sy / (3 * a);
        }
        else
        {
          cx = pts[0];
          cy = pts[1];
        }
      }
    }
    // The centroid of a concave ring, or one that lands in a hole, can lie outside the even-odd
    // region.
    if (getPath().contains(cx, cy))
      return new DoublePoint(cx, cy);

    // widest run inside the region along the row through cy
    ArrayList xs = new ArrayList();
    for (int i = 0; i < parts.size(); i++)
    {
      double[] pts = (double[]) parts.get(i);
      int n = counts[i];
      for (int j = 0; j < n; j++)
      {
        int k = (j + 1) % n;
        double y1 = pts[2 * j + 1], y2 = pts[2 * k + 1];
        // The half-open test counts a vertex lying on the row once. It also skips horizontal
        // edges, where y1 == y2 would divide by zero.
        if ((y1 <= cy && y2 > cy) || (y2 <= cy && y1 > cy))
          xs.add(new Double(pts[2 * j] + (cy - y1) * (pts[2 * k] - pts[2 * j]) / (y2 - y1)));
      }
    }
    java.util.Collections.sort(xs);
    double bestWidth = -1;
    DoublePoint result = new DoublePoint(((double[]) parts.get(best))[0], ((double[]) parts.get(best))[1]);
    // Sorted crossings pair up into inside runs under even-odd filling. With no crossings, the
    // first point of the largest ring is kept.
    for (int i = 0; i + 1 < xs.size(); i += 2)
    {
      double x1 = ((Double) xs.get(i)).doubleValue(), x2 = ((Double) xs.get(i + 1)).doubleValue();
      if (x2 - x1 > bestWidth)
      {
        bestWidth = x2 - x1;
        result = new DoublePoint((x1 + x2) / 2, cy);
      }
    }
    return result;
  }

  //--------------------------------------------------------------------------
  // Shape
  //--------------------------------------------------------------------------

  public Rectangle getBounds()
  {
    return bounds.getBounds();
  }

  public Rectangle2D getBounds2D()
  {
    // A clone, so callers cannot change the cached bounds.
    return (Rectangle2D) bounds.clone();
  }

  public boolean contains(double x, double y)
  {
    // A polyline encloses no area, so every contains test is false for it.
    return closed && getPath().contains(x, y);
  }

  public boolean contains(Point2D p)
  {
    return contains(p.getX(), p.getY());
  }

  public boolean intersects(double x, double y, double w, double h)
  {
    return getPath().intersects(x, y, w, h);
  }

  public boolean intersects(Rectangle2D r)
  {
    return getPath().intersects(r);
  }

  public boolean contains(double x, double y, double w, double h)
  {
    return closed && getPath().contains(x, y, w, h);
  }

  public boolean contains(Rectangle2D r)
  {
    return closed && getPath().contains(r);
  }

  public PathIterator getPathIterator(AffineTransform at)
  {
    return getPath().getPathIterator(at);
  }

  public PathIterator getPathIterator(AffineTransform at, double flatness)
  {
    return getPath().getPathIterator(at, flatness);
  }
}
