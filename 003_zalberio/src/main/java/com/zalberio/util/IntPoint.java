package com.zalberio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A point with integer coordinates.
 * Floating point values are truncated to integer.
 */
public class IntPoint implements Serializable
{
  /**
    The horizontal coordinate.
   **/
  public int x;

  /**
    The vertical coordinate.
   **/
  public int y;

  /**
     Creates a point at the origin.
   **/
  public IntPoint()
  {
  }


  /**
     * Creates a point.
     @param x the horizontal coordinate
     @param y the vertical coordinate
   **/
  public IntPoint(int x, int y)
  {
    set(x, y);
  }


  /**
     * Creates a point. Floating point values are truncated to integer.
   **/
  public IntPoint(double x, double y)
  {
    set(x, y);
  }


  /**
     * Creates a point from offsets to an origin.
     @param dx the horizontal offset from the origin
     @param dy the vertical offset from the origin
     @param origin the origin
   **/
  public IntPoint(int dx, int dy, IntPoint origin)
  {
    set(dx, dy, origin);
  }


  /**
     * Creates a copy of another point.
   **/
  public IntPoint(IntPoint pt)
  {
    set(pt.x, pt.y);
  }


  /**
     * Creates a point from a DoublePoint; coordinates are truncated to integer.
   **/
  public IntPoint(DoublePoint pt)
  {
    set(pt.x, pt.y);
  }


  /**
     * Sets this point.
   **/
  public void set(int x, int y)
  {
    // Every setter ends here. The double setters cast toward zero, so -1.7 becomes -1, and offsets
    // that overflow int wrap around.
    this.x = x;
    this.y = y;
  }


  /**
     * Sets this point. Floating point values are truncated to integer.
   **/
  public void set(double x, double y)
  {
    set((int )x, (int )y);
  }


  /**
     * Sets this point from offsets to an origin.
   **/
  public void set(int dx, int dy, IntPoint origin)
  {
    set(dx + origin.x, dy + origin.y);
  }


  /**
     * Sets this point from another point.
   **/
  public void set(IntPoint pt)
  {
    set(pt.x, pt.y);
  }


  /**
     * Reads a point stored as two integers.
     * @see	   #write(DataOutput)
   **/
  public void read(DataInput is) throws IOException
  {
    set(is.readInt(), is.readInt());
  }


  /**
     * Reads a point stored as short integer offsets from the supplied origin.
   **/
  public void read(DataInput is, IntPoint origin) throws IOException
  {
    // Pass the same origin the point was written with; x is read before y, as it was written.
    read(is, origin.x, origin.y);
  }


  /**
     * Reads a point stored as short integer offsets from the supplied integer origin.
   **/
  public void read(DataInput is, int ox, int oy) throws IOException
  {
    set(is.readShort() + ox, is.readShort() + oy);
  }


  /**
     * Writes a point as two integers.
     * @see		#read(DataInput)
   **/
  public void write(DataOutput os) throws IOException
  {
    // The order is fixed, x then y in 8 bytes, as read(DataInput) expects.
    os.writeInt(x);
    os.writeInt(y);
  }


  /**
     * Writes a point as short offsets from the supplied origin.
   **/
  public void write(DataOutput os, IntPoint origin) throws IOException
  {
    write(os, origin.x, origin.y);
  }


  /**
     * Writes a point as short offsets from the supplied integer origin.
   **/
  public void write(DataOutput os, int ox, int oy) throws IOException
  {
    // Offsets must fit in -32768..32767; writeShort keeps only the low 16 bits, so a larger offset
    // reads back as a different point.
    os.writeShort(x - ox);
    os.writeShort(y - oy);
  }


  public boolean equals(Object obj)
  {
    if (!(obj instanceof IntPoint))
      return false;
    IntPoint pt = (IntPoint )obj;
    // Equal points give equal hash codes; (1, 2) hashes to 33.
    return x == pt.x && y == pt.y;
  }


  public int hashCode()
  {
    // Distinct points can collide: (2, 1) and (1, 32) both give 63.
    return 31 * x + y;
  }


  public String toString()
  {
    return "(" + x + ", " + y + ")";
  }
}
