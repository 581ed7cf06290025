package com.zalberio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rectangle with integer coordinates. The coordinates are (xmin, ymin) and (xmax, ymax).
 *
 */
public class IntRect implements Cloneable
{
  /**
    The minimum horizontal coordinate.
   **/
  public int xmin;

  /**
    The minimum vertical coordinate.
   **/
  public int ymin;

  /**
    The maximum horizontal coordinate.
   **/
  public int xmax;

  /**
    The maximum vertical coordinate.
   **/
  public int ymax;

  /**
     Creates an origin rectangle.
   **/
  public IntRect()
  {
  }


  /**
     * Creates a rectangle.
     @param xmin the minimum horizontal coordinate
     @param ymin the minimum vertical coordinate
     @param xmax the maximum horizontal coordinate
     @param ymax the maximum vertical coordinate
   **/
  public IntRect(int xmin, int ymin, int xmax, int ymax)
  {
    set(xmin, ymin, xmax, ymax);
  }


  /**
     * Creates a rectangle.
     * Floating point values are truncated to integer.
     @param xmin the minimum horizontal coordinate
     @param ymin the minimum vertical coordinate
     @param xmax the maximum horizontal coordinate
     @param ymax the maximum vertical coordinate
   **/
  public IntRect(double xmin, double ymin, double xmax, double ymax)
  {
    set(xmin, ymin, xmax, ymax);
  }


  /**
     * Creates a rectangle from two IntPoints.
     * Does not make any assumptions about which point is in the min or max corner
     * (for example, the two points can be opposite corners on the lower right and upper left)
     @param p0 the first point
     @param p1 the second point
   **/
  public IntRect(IntPoint p0, IntPoint p1)
  {
    set(p0.x, p0.y, p1.x, p1.y);
  }


  /**
     * Creates a rectangle from two DoublePoints.
     * Does not make any assumptions about which point is in the min or max corner
     * (for example, the two points can be opposite corners on the lower right and upper left)
     @param p0 the first point
     @param p1 the second point
   **/
  public IntRect(DoublePoint p0, DoublePoint p1)
  {
    set(p0.x, p0.y, p1.x, p1.y);
  }


  /**
     * Creates a rectangle from another rectangle.
     @param rect the other rectangle
   **/
  public IntRect(IntRect rect)
  {
    set(rect);
  }


  /**
     * Creates a rectangle from another rectangle.
     * Coordinates are truncated to integer values.
     @param rect the other rectangle
   **/
  public IntRect(DoubleRect rect)
  {
    set(rect);
  }


  /**
     * Reads a rectangle.
     * Coordinates are stored as integers.
     * @see		#write
   **/
  public IntRect(DataInput is) throws IOException
  {
    // Four ints are read in the order xmin, ymin, xmax, ymax, matching write(DataOutput), and then
    // reordered.
    read(is);
  }


  /**
     * Reads a rectangle.
     * Coordinates are stored as short integer offsets from the
     * supplied origin.
     * @see		#write
   **/
  public IntRect(DataInput is, IntPoint origin) throws IOException
  {
    read(is, origin);
  }


  /**
     * Reconstructs the rectangle from values in the provided ParamList.
     * The ParamList should contain four Integer parameters named "xmin",
     * "ymin", "xmax", and "ymax".
     **/
  public IntRect(ParamList pl) throws Exception
  {
    set(pl);
  }


  /**
     * Sets this rectangle.
     @param xmin the minimum horizontal coordinate
     @param ymin the minimum vertical coordinate
     @param xmax the maximum horizontal coordinate
     @param ymax the maximum vertical coordinate
   **/
  public void set(int xmin, int ymin, int xmax, int ymax)
  {
    // Corners may arrive in any order. For example, set(5, 1, 2, 4) gives (2, 1, 5, 4).
    this.xmin = Math.min(xmin, xmax);
    this.xmax = Math.max(xmin, xmax);
    this.ymin = Math.min(ymin, ymax);
    this.ymax = Math.max(ymin, ymax);
  }


  /**
     * Sets this rectangle.
     * Floating point values are truncated to integer.
     @param xmin the minimum horizontal coordinate
     @param ymin the minimum vertical coordinate
     @param xmax the maximum horizontal coordinate
     @param ymax the maximum vertical coordinate
   **/
  public void set(double xmin, double ymin, double xmax, double ymax)
  {
    set((int )xmin, (int )ymin, (int )xmax, (int )ymax);
  }


  /**
     * Sets this rectangle from two coordinates.
     * Does not make any assumptions about which point is in the min or max corner
     * (for example, the two points can be opposite corners on the lower right and upper left)
     @param p0 the first point
     @param p1 the second point
   **/
  public void set(IntPoint p0, IntPoint p1)
  {
    set(p0.x, p0.y, p1.x, p1.y);
  }


  /**
     * Sets this rectangle from two coordinates.
     * Does not make any assumptions about which point is in the min or max corner
     * (for example, the two points can be opposite corners on the lower right and upper left)
     @param p0 the first point
     @param p1 the second point
   **/
  public void set(DoublePoint p0, DoublePoint p1)
  {
    set(p0.x, p0.y, p1.x, p1.y);
  }


  /**
     Sets this rectangle.
     @param rect the source rectangle
   **/
  public void set(IntRect rect)
  {
    // Copied as is, with no reordering, so an unsorted source stays unsorted.
    xmin = rect.xmin;
    ymin = rect.ymin;
    xmax = rect.xmax;
    ymax = rect.ymax;
  }


  /**
     Sets this rectangle.
     * Coordinates are truncated to integer values.
     @param rect the source rectangle
   **/
  public void set(DoubleRect rect)
  {
    // Casting truncates toward zero and nothing is reordered. For example, -2.5 becomes -2 and 2.5
    // becomes 2.
    xmin = (int )rect.xmin;
    ymin = (int )rect.ymin;
    xmax = (int )rect.xmax;
    ymax = (int )rect.ymax;
  }


  /**
     * Reconstructs the rectangle from values in the provided ParamList.
     * The ParamList should contain four Integer or suitable numeric parameters named "xmin",
     * "ymin", "xmax", and "ymax".
     **/
  public void set(ParamList pl) throws Exception
  {
    // Values are taken without reordering, so sort() is needed if they may be swapped.
    xmin = pl.getInt("xmin");
    ymin = pl.getInt("ymin");
    xmax = pl.getInt("xmax");
    ymax = pl.getInt("ymax");
  }


  /**
     * Returns a ParamList containing Integer parameters sufficient
     * to reconstruct this rectangle using the IntRect(ParamList) constructor.
     * In particular parameters "xmin", "ymin", "xmax", and "ymax"
     * are defined and hold the integer values describing this rectangle.
     **/
  public ParamList getParamList()
  {
    ParamList paramList = new ParamList();
    paramList.put("xmin", xmin);
    paramList.put("ymin", ymin);
    paramList.put("xmax", xmax);
    paramList.put("ymax", ymax);
    return paramList;
  }


  /**
     * Reads a rectangle.
     * Coordinates are stored as integers.
     * @param is the DataInput object for reading the sequence of numbers.
     * @see	   #write
   **/
  public void read(DataInput is) throws IOException
  {
    set(is.readInt(), is.readInt(), is.readInt(), is.readInt());
  }


  /**
     * Reads a rectangle.
     * Coordinates are stored as short integer offsets from the
     * supplied origin.
     * @param is the DataInput object for reading the sequence of numbers.
     * @see	   #write
   **/
  public void read(DataInput is, IntPoint origin) throws IOException
  {
    // Each value is a signed 16-bit offset added to the origin, so coordinates lie within origin
    // -32768..32767.
    read(is, origin.x, origin.y);
  }


  /**
     * Reads a rectangle.
     * Coordinates are stored as short integer offsets from the
     * supplied integer origin.
     * @param is the DataInput object for reading the sequence of numbers.
     * @see	   #write
   **/
  public void read(DataInput is, int ox, int oy) throws IOException
  {
    set(is.readShort() + ox, is.readShort() + oy, is.readShort() + ox, is.readShort() + oy);
  }


  /**
     * Writes a rectangle.
     * Coordinates are stored as integers.
     * @see		#read
   **/
  public void write(DataOutput os) throws IOException
  {
    // The order must match read(DataInput).
    os.writeInt(xmin);
    os.writeInt(ymin);
    os.writeInt(xmax);
    os.writeInt(ymax);
  }


  /**
     * Writes a rectangle.
     * Coordinates are stored as short offsets from the
     * supplied integer origin.
     * @see		#read
   **/
  public void write(DataOutput os, IntPoint origin) throws IOException
  {
    // writeShort keeps only the low 16 bits, so an offset must lie within -32768..32767 to read
    // back. For example, an offset of 40000 reads back as -25536.
    os.writeShort(xmin - origin.x);
    os.writeShort(ymin - origin.y);
    os.writeShort(xmax - origin.x);
    os.writeShort(ymax - origin.y);
  }


  /**
     * Reorders the coordinates to make a proper rectangle.
     * Ensures that xmin <= xmax and ymin <= ymax.
   **/
  public void sort()
  {
    // Needed after direct field writes, offset, or the copying setters, which do not reorder.
    int t;
    if (xmin > xmax)
    {
      t = xmin;
      xmin = xmax;
      xmax = t;
    }
    if (ymin > ymax)
    {
      t = ymin;
      ymin = ymax;
      ymax = t;
    }
  }


  /**
     * Offsets this rectangle.
     @param dx the horizontal shift
     @param dy the vertical shift
   **/
  public void offset(int dx, int dy)
  {
    xmin += dx;
    ymin += dy;
    xmax += dx;
    ymax += dy;
  }


  /**
     * Expands this rectangle.
     * Expands this rectangle's width by dx, and height by dy,
     * half on each side.
     @param dx the horizontal expansion
     @param dy the vertical expansion
   **/
  public void expand(int dx, int dy)
  {
    // Integer division drops odd remainders. For example, dx = 5 moves each side by 2, so the
    // width grows by 4. Negative values shrink the rectangle.
    xmin -= dx/2;
    ymin -= dy/2;
    xmax += dx/2;
    ymax += dy/2;
  }


  /**
     * Returns whether the rectangle is empty.
     * For this to be true requires that width or height is zero or negative.
     * It does not merely require that both are zero.
   **/
  public boolean isEmpty()
  {
    // Zero width or height counts as empty, yet intersects and contains include edges, so a
    // single-point rectangle is empty but still contains its point.
    return (xmin >= xmax) || (ymin >= ymax);
  }


  /**
    Compares another rectangle to this one.
   */
  public boolean equals(IntRect rect)
  {
    return xmin == rect.xmin && ymin == rect.ymin
           && xmax == rect.xmax && ymax == rect.ymax;
  }


  /**
    Compares another object to this rectangle.
    If the object is a rectangle that is equal
    to this one, returns true.  Otherwise returns false.
   */
  public boolean equals(Object aObject)
  {
    // Delegates to the IntRect overload. A call on a static IntRect type binds there directly.
    return (aObject instanceof IntRect) && equals((IntRect )aObject);
  }


  /**
     * Returns a hash value for this rectangle, the sum of its coordinates.
   **/
  public int hashCode()
  {
    // Equal rectangles give equal sums, which is consistent with equals. Int overflow simply
    // wraps.
    return xmin+ymin+xmax+ymax;
  }


  /**
     Returns width of this rectangle.
   **/
  public int width()
  {
    return xmax-xmin;
  }


  /**
     Returns height of this rectangle.
   **/
  public int height()
  {
    return ymax-ymin;
  }


  /**
     Returns area of this rectangle.
   **/
  public long area()
  {
    // Widened to long before multiplying so that large sizes, such as 100000 by 100000 giving
    // 1e10, do not overflow int.
    return (long )width()*(long )height();
  }


  /**
     Returns center of this rectangle.
     @return the center coordinate
   **/
  public IntPoint center()
  {
    // Integer division truncates toward zero. For example, (-3 + 0) / 2 is -1.
    return new IntPoint((xmin+xmax)/2, (ymin+ymax)/2);
  }


  /**
     * Checks if this rectangle intersects another rectangle.
     * Returns false if there is no common point, true if there is one or more.
     @param aRect the other rectangle
   **/
  public boolean intersects(IntRect aRect)
  {
    // Edges are inclusive, so rectangles that only touch do intersect.
    return xmin <= aRect.xmax && xmax >= aRect.xmin
           && ymin <= aRect.ymax && ymax >= aRect.ymin;
  }


  /**
     * Checks if this point is in this rectangle.
     * Returns false if the point is outside, true if it is inside or on edge.
     @param aIntPoint the point
   **/
  public boolean intersects(IntPoint aIntPoint)
  {
    return (xmin <= aIntPoint.x && xmax >= aIntPoint.x)
           && (ymin <= aIntPoint.y && ymax >= aIntPoint.y);
  }


  /**
     * Checks if another rectangle is within this rectangle.
     * Returns false if the other rectangle is not completely contained in
     * this rectangle, true if it is.
     @param aRect the other rectangle
   **/
  public boolean contains(IntRect aRect)
  {
    return (xmin <= aRect.xmin && xmax >= aRect.xmax)
           && (ymin <= aRect.ymin && ymax >= aRect.ymax);
  }


  /**
     * Checks if this point is contained in this rectangle.
     * Returns false if the point is outside, true if it is inside or on edge.
     @param aIntPoint the other point
   **/
  public boolean contains(IntPoint aIntPoint)
  {
    return intersects(aIntPoint);
  }


  /**
     * Checks if this rectangle is contained within another rectangle.
     * Returns false if this rectangle is not completely contained in the
     * other rectangle, true if it is.
     @param aRect the other rectangle
   **/
  public boolean within(IntRect aRect)
  {
    return aRect.contains(this);
  }


  /**
     * Merges this rectangle with a point, enlarging as necessary.
     * The result of the merge is this rectangle.
     * @param aPoint the point to be merged
     * @see			#merge(IntRect)
   **/
  public void merge(IntPoint aPoint)
  {
    xmin = Math.min(xmin, aPoint.x);
    ymin = Math.min(ymin, aPoint.y);
    xmax = Math.max(xmax, aPoint.x);
    ymax = Math.max(ymax, aPoint.y);
  }


  /**
     * Merges this rectangle with another rectangle, enlarging as necessary.
     * The result of the merge is this rectangle, much as if to find the union of this
     * rectangle with another.
     * @param aRect the rectangle to be merged
     * @see			#merge(IntPoint)
   **/
  public void merge(IntRect aRect)
  {
    xmin = Math.min(xmin, aRect.xmin);
    ymin = Math.min(ymin, aRect.ymin);
    xmax = Math.max(xmax, aRect.xmax);
    ymax = Math.max(ymax, aRect.ymax);
  }


  /**
     * Initializes bounds for use in merging.
     * Makes the rectangle xmin = ymin = INT_MAX, and xmax = ymax = -INT_MAX.
   **/
  public void initBounds()
  {
    // Inverted so that the first merge sets all four sides. For example, merging point (3, 4)
    // gives (3, 4, 3, 4). isEmpty() is true until then.
    xmin = ymin = Integer.MAX_VALUE;
    xmax = ymax = -Integer.MAX_VALUE;
  }

	/**
	  Returns a clone of this rectangle.
	 */
  public Object clone()
  {
    try
    {
      // Fields are primitives, so the shallow copy is independent. Because this class implements
      // Cloneable, the catch is not reached.
      return super.clone();
    }
    catch (CloneNotSupportedException anException)
    {
      return null;
    }
  }


  /**
     Returns a textual description of this rectangle.
   **/
  public String toString()
  {
    return "(" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + ")";
  }
}
