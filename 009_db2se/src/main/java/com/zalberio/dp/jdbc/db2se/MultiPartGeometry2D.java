/*
 * Decodes one multi-part 2D geometry from a little-endian stream and then hands out its parts
 * through a cursor. read consumes a 40-byte header of bounds and two counts, one int offset per
 * part, and 16 bytes per point of interleaved x/y doubles. It checks the counts and offsets before
 * it allocates. The object is its own PointList: getNextPointList moves the shared cursor to the
 * next part and returns this, and getNextPoints then delivers that part's points in order, through
 * the transform when one is set. Once the last part has been passed, only rewind starts a new
 * walk.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Multi-part two dimensional geometry read from a little-endian binary stream.
 */
public class MultiPartGeometry2D
  extends DB2SEGeometry implements VectorGeometry, PointList
{
	/**
	 * Four bounding doubles (32 bytes) followed by the part count and point count ints (8 bytes).
	 */
	private static final int HEADER_SIZE = 40;

    private int type;
    private int pointListCount;
    private int pointCount;
    /**
     * -1 after rewind, meaning no part is selected yet.
     */
    private int currentPointList;
    private int currentPointCount;
    private int pointsRead;
    /**
     * Start of each part in point units, plus one trailing entry equal to pointCount; read reuses
     * the array when it is large enough, so it can be longer than pointListCount + 1.
     */
    private int[] pointListOffsets = new int[10];
    private byte[] rawBytes;
    /**
     * Interleaved x,y pairs, so point p sits at indexes 2p and 2p+1.
     */
    private double[] coords;
    private int coordIndex;


      /**
     * Create a new MultiPartGeometry2D
     * @param sourceCS the source coordinate system
     * @param transform the transform applied to the points of this geometry
     */
    MultiPartGeometry2D(CoordSys sourceCS, CoordTransform transform)
    {
      super( sourceCS, transform);
    }
      /**
     * Copy constructor.
     * @param original the geometry to copy
     * @throws Exception if an error occurs
     */
    public MultiPartGeometry2D(MultiPartGeometry2D original) throws Exception
    {
      // The original must already have been read, because coords is dereferenced; the arrays are
      // copied so the two objects share no data, and the cursor is restarted instead of copied.
      super(original);

      this.type = original.type;
      this.bounds = new DoubleRect(original.bounds);
      this.pointListCount = original.pointListCount;
      this.pointCount = original.pointCount;
      this.pointListOffsets = new int[original.pointListOffsets.length];
      System.arraycopy(original.pointListOffsets, 0, this.pointListOffsets, 0, original.pointListOffsets.length);
      this.coords = new double[original.coords.length];
      System.arraycopy(original.coords, 0, this.coords, 0, original.coords.length);
      rewind();
    }

      /**
     * Read a geometry from the stream.
     * @param type the geometry type
     * @param stream the stream to read the geometry from.
     */
    boolean read(int type, BufferedInputStream stream)
      throws Exception
    {
      this.type = type;
      rawBytes = new byte[HEADER_SIZE];
      ByteBuffer bb = ByteBuffer.wrap(rawBytes);
      bb.order(ByteOrder.LITTLE_ENDIAN);

      // readFully throws if the stream ends early; DataInputStream adds no buffering of its own,
      // so wrapping the same stream again later loses no bytes.
      new DataInputStream(stream).readFully(rawBytes);
      bounds.set(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
      pointListCount = bb.getInt();
      pointCount = bb.getInt();

      // These limits keep 4*pointListCount and pointListCount+1 within int range, and the next
      // check does the same for 16*pointCount.
      if (pointListCount < 0 || pointListCount > (Integer.MAX_VALUE - 4) / 4)
        throw new Exception("Invalid point list count: " + pointListCount);
      if (pointCount < 0 || pointCount > Integer.MAX_VALUE / 16)
        throw new Exception("Invalid point count: " + pointCount);

      if (pointListOffsets.length < pointListCount + 1)
        pointListOffsets = new int[pointListCount+1];
      rawBytes = new byte[4*pointListCount];
      new DataInputStream(stream).readFully(rawBytes);
      bb = ByteBuffer.wrap(rawBytes);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < pointListCount; i++)
      {
        int offset = bb.getInt();
        // Offsets must be non-decreasing and within 0..pointCount, so every part length computed
        // later is zero or more and no part reaches past coords.
        if (offset < 0 || offset > pointCount || (i > 0 && offset < pointListOffsets[i-1]))
          throw new Exception("Invalid point list offset: " + offset);
        pointListOffsets[i] = offset;
      }

      // Closing sentinel: with pointCount 7 and offsets [0, 4], the parts hold 4 and 3 points.
      pointListOffsets[pointListCount] = pointCount;

      coords = new double[2*pointCount];
      rawBytes = new byte[16*pointCount];
      new DataInputStream(stream).readFully(rawBytes);
      readDoubles(this.coords, 2 * pointCount, rawBytes);

      rewind();
      return true;
    }

    public int getType()
    {
      return this.type;
    }

    public int getPointListCount()
    {
      return this.pointListCount;
    }

    public PointList getNextPointList() throws Exception
    {
      // With pointListCount 0, the test -1 >= -1 already holds after rewind, so no part is ever
      // returned.
      if (currentPointList >= pointListCount-1)
        return null;

      currentPointList++;
      currentPointCount = pointListOffsets[currentPointList+1] - pointListOffsets[currentPointList];
      pointsRead = 0;
      coordIndex = pointListOffsets[currentPointList]*2;
      return this;
    }

    public int getPointCount()
    {
      return this.currentPointCount;
    }

    public void getNextPoints(double[] dest, int off, int len) throws Exception
    {
      // The total covers every point requested since the part was selected, so several smaller
      // calls are allowed while their sum stays within the part.
      pointsRead += len;
      if (pointsRead > currentPointCount)
        throw new Exception("Tried to get too many points.");

      // Without a transform the points are copied as they are.
      if (this.transform != null)
        this.transform.forward(coords, coordIndex, dest, off, len);
      else
        System.arraycopy(coords, coordIndex, dest, off, len*2);

      // Moves two doubles per point so that the next call continues where this one stopped.
      coordIndex += len*2;
    }

    public DoubleRect getDoubleBounds()
    {
      // Returns the field itself, so a caller that changes it changes this geometry's bounds.
      return bounds;
    }

    public int getDimension()
    {
      return 2;
    }

    public void rewind()
    {
      currentPointList = -1;
    }

    public Geometry getCopy() throws Exception
    {
      return new MultiPartGeometry2D(this);
    }
}
