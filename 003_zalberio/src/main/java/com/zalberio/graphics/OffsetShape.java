package com.zalberio.graphics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a shape moved sideways by a fixed distance, as used for parallel lines. Each
 * (flattened) subpath is offset to the right of its direction of travel for a positive offset, to
 * the left for a negative one. Corners are mitred; where the mitre would reach farther than the
 * miter limit times the offset, the corner is bevelled instead.
 */
public class OffsetShape implements Shape
{
  private final Path2D.Double path;

  /**
   * @param shape the shape to offset
   * @param offset the sideways distance, in the shape's units
   * @param miterLimit the longest mitre, as a multiple of the offset; values under 1 bevel every corner
   */
  public OffsetShape(Shape shape, float offset, float miterLimit)
  {
    path = new Path2D.Double();
    double[] coords = new double[6];
    double[] pts = new double[64];
    int n = 0;
    boolean closed = false;
    // A flatness of 0.25 makes the iterator give only MOVETO, LINETO and CLOSE segments, so every
    // point read is a vertex.
    for (PathIterator it = shape.getPathIterator(null, 0.25); !it.isDone(); it.next())
    {
      int type = it.currentSegment(coords);
      if (type == PathIterator.SEG_MOVETO)
      {
        // A MOVETO ends the previous subpath; the first call, with n = 0, adds nothing because
        // addSubpath ignores fewer than 2 points.
        addSubpath(pts, n, closed, offset, miterLimit);
        n = 0;
        closed = false;
      }
      // CLOSE carries no coordinates and coords still holds the previous point, so it must skip
      // the duplicate check and the store below.
      if (type == PathIterator.SEG_CLOSE)
      {
        closed = true;
        continue;
      }
      // Repeated points are dropped because a zero-length segment has no direction and would give
      // a zero normal.
      if (n > 0 && pts[2 * n - 2] == coords[0] && pts[2 * n - 1] == coords[1])
        continue;
      // Doubles the buffer; 64 doubles hold 32 points before the first growth.
      if (2 * n + 2 > pts.length)
      {
        double[] p = new double[pts.length * 2];
        System.arraycopy(pts, 0, p, 0, pts.length);
        pts = p;
      }
      pts[2 * n] = coords[0];
      pts[2 * n + 1] = coords[1];
      n++;
    }
    addSubpath(pts, n, closed, offset, miterLimit);
  }

  private void addSubpath(double[] pts, int n, boolean closed, double offset, double miterLimit)
  {
    // A closed ring that repeats its first point at the end loses the repeat, so the wrap-around
    // segment is not zero length.
    if (closed && n > 1 && pts[0] == pts[2 * n - 2] && pts[1] == pts[2 * n - 1])
      n--;
    if (n < 2)
      return;
    boolean first = true;
    for (int i = 0; i < n; i++)
    {
      // offset point(s) at vertex i, from the segment before it and the one after it
      double[] prevNormal = (closed || i > 0) ? normal(pts, (i - 1 + n) % n, i) : null;
      // At the ends of an open subpath only one neighbouring segment exists, so the end point
      // moves along that segment's normal alone, giving a square end.
      double[] nextNormal = (closed || i < n - 1) ? normal(pts, i, (i + 1) % n) : null;
      double x = pts[2 * i], y = pts[2 * i + 1];
      if (prevNormal == null || nextNormal == null)
      {
        double[] nm = prevNormal != null ? prevNormal : nextNormal;
        first = add(first, x + nm[0] * offset, y + nm[1] * offset);
        continue;
      }
      double mx = prevNormal[0] + nextNormal[0], my = prevNormal[1] + nextNormal[1];
      double dot = prevNormal[0] * nextNormal[0] + prevNormal[1] * nextNormal[1];
      // the mitre length is 1 / cos(half the turn) = sqrt(2 / (1 + dot)) offsets
      double miter = (1 + dot) <= 1e-12 ? Double.POSITIVE_INFINITY : Math.sqrt(2 / (1 + dot));
      // The mitre is never below 1, so with a limit under 1 only straight-through vertices (mitre
      // exactly 1) stay single points.
      if (miter <= Math.max(miterLimit, 1))
      {
        // The length of (n1 + n2) is sqrt(2 + 2 dot); dividing by (1 + dot) gives the mitre length
        // sqrt(2 / (1 + dot)). For a right angle, (0,1) + (-1,0) has length 1.41 and is divided by
        // 1.
        double scale = offset / (1 + dot);
        first = add(first, x + mx * scale, y + my * scale);
      }
      else
      {
        // Bevel: the end of the previous offset segment, then the start of the next one.
        first = add(first, x + prevNormal[0] * offset, y + prevNormal[1] * offset);
        first = add(first, x + nextNormal[0] * offset, y + nextNormal[1] * offset);
      }
    }
    if (closed)
      path.closePath();
  }

  /**
   * Returns false so that only the first point of a subpath becomes a moveTo.
   */
  private boolean add(boolean first, double x, double y)
  {
    if (first)
      path.moveTo(x, y);
    else
      path.lineTo(x, y);
    return false;
  }

  /**
   * Unit normal to the right of the direction from point i to point j (y down as on a screen).
   */
  private static double[] normal(double[] pts, int i, int j)
  {
    double dx = pts[2 * j] - pts[2 * i], dy = pts[2 * j + 1] - pts[2 * i + 1];
    double len = Math.sqrt(dx * dx + dy * dy);
    // Coincident points give a zero normal, which leaves the vertex unmoved instead of dividing by
    // zero.
    if (len == 0)
      return new double[] {0, 0};
    return new double[] {-dy / len, dx / len};
  }

  public Rectangle getBounds()
  {
    return path.getBounds();
  }

  public Rectangle2D getBounds2D()
  {
    return path.getBounds2D();
  }

  public boolean contains(double x, double y)
  {
    return path.contains(x, y);
  }

  public boolean contains(Point2D p)
  {
    return path.contains(p);
  }

  public boolean intersects(double x, double y, double w, double h)
  {
    return path.intersects(x, y, w, h);
  }

  public boolean intersects(Rectangle2D r)
  {
    return path.intersects(r);
  }

  public boolean contains(double x, double y, double w, double h)
  {
    return path.contains(x, y, w, h);
  }

  public boolean contains(Rectangle2D r)
  {
    return path.contains(r);
  }

  public PathIterator getPathIterator(AffineTransform at)
  {
    return path.getPathIterator(at);
  }

  public PathIterator getPathIterator(AffineTransform at, double flatness)
  {
    return path.getPathIterator(at, flatness);
  }
}
