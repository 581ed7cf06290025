/*
 * Decodes one multi-part geometry from a little-endian stream in the same layout as the 2D
 * variant, followed by a 16-byte z range and one double per point kept in measures. read checks
 * the counts and offsets before each allocation, and fillBuffer keeps reading the stream until
 * every requested byte has arrived. Parts are walked with a shared cursor: getNextPointList
 * selects the next part and returns this, getNextPoints streams its x/y pairs, and rewind restarts
 * the walk. getNextPoints delivers only the x/y pairs, although getDimension reports 3.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Multi-part three dimensional geometry read from a little-endian binary stream.
 */
public class MultiPartGeometry3D
  extends DB2SEGeometry implements VectorGeometry, PointList
{
	/**
	 * 32 bytes of bounds doubles plus the two count ints.
	 */
	private static final int HEADER_SIZE = 40;

    private int type;
    private int pointListCount;
    private int pointCount;
    private int currentPointList;
    private int currentPointCount;
    private int pointsRead;
    /**
     * Part start indexes in point units, followed by a sentinel equal to pointCount; the array is
     * kept between reads when it is big enough.
     */
    private int[] pointListOffsets = new int[10];
    private byte[] rawBytes;
    /**
     * Holds only x and y, two doubles per point.
     */
    private double[] coords;
    /**
     * zMin and zMax are taken from the 16 bytes that follow the x/y block.
     */
    private double zMin;
    private double zMax;
    /**
     * One value per point, in the same order as the points in coords.
     */
    private double[] measures;
    private int coordIndex;

      /**
     * Create a new MultiPartGeometry3D
     * @param sourceCS the source coordinate system
     * @param transform the transform applied to the points of this geometry
     */
    MultiPartGeometry3D(CoordSys sourceCS, CoordTransform transform)
    {
      super( sourceCS, transform);
    }

      /**
     * Copy constructor.
     * @param original the geometry to copy
     * @throws Exception if an error occurs
     */
    public MultiPartGeometry3D(MultiPartGeometry3D original) throws Exception
    {
      // Needs an original that has been read, since coords and measures are dereferenced; each
      // array gets its own copy, and the cursor starts over.
      super(original);

      this.type = original.type;
      this.bounds = new DoubleRect(original.bounds);
      this.pointListCount = original.pointListCount;
      this.pointCount = original.pointCount;
      this.pointListOffsets = new int[original.pointListOffsets.length];
      System.arraycopy(original.pointListOffsets, 0, this.pointListOffsets, 0, original.pointListOffsets.length);
      this.coords = new double[original.coords.length];
      System.arraycopy(original.coords, 0, this.coords, 0, original.coords.length);
      this.zMin = original.zMin;
      this.zMax = original.zMax;
      this.measures = new double[original.measures.length];
      System.arraycopy(original.measures, 0, this.measures, 0, original.measures.length);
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

      fillBuffer(stream, rawBytes);
      bounds.set(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
      pointListCount = bb.getInt();
      pointCount = bb.getInt();

      // The bounds keep the later byte counts 4*pointListCount, 16*pointCount and 8*pointCount,
      // and pointListCount+1, from overflowing.
      if (pointListCount < 0 || pointListCount > (Integer.MAX_VALUE - 4) / 4)
        throw new Exception("Invalid point list count: " + pointListCount);
      if (pointCount < 0 || pointCount > Integer.MAX_VALUE / 16)
        throw new Exception("Invalid point count: " + pointCount);

      if (pointListOffsets.length < pointListCount + 1)
        pointListOffsets = new int[pointListCount+1];
      rawBytes = new byte[4*pointListCount];
      fillBuffer(stream, rawBytes);
      bb = ByteBuffer.wrap(rawBytes);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < pointListCount; i++)
      {
        int offset = bb.getInt();
        // Each offset must lie in 0..pointCount and must not be less than the one before it.
        if (offset < 0 || offset > pointCount || (i > 0 && offset < pointListOffsets[i-1]))
          throw new Exception("Invalid point list offset: " + offset);
        pointListOffsets[i] = offset;
      }

      // Example: with pointCount 5 and offsets [0, 2, 2], the parts hold 2, 0 and 3 points.
      pointListOffsets[pointListCount] = pointCount;

      coords = new double[2*pointCount];
      rawBytes = new byte[16*pointCount];
      fillBuffer(stream, rawBytes);
      readDoubles(this.coords, 2 * pointCount, rawBytes);

      // The z range follows the x/y block directly.
      rawBytes = new byte[16];
      fillBuffer(stream, rawBytes);
      bb = ByteBuffer.wrap(rawBytes);
      bb.order(ByteOrder.LITTLE_ENDIAN);

      zMin = bb.getDouble();
      zMax = bb.getDouble();

      // 8 bytes per point.
      rawBytes = new byte[8*(pointCount)];
      fillBuffer(stream, rawBytes);
      measures = new double[pointCount];
      readDoubles(measures, pointCount, rawBytes);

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
      // Returns null once the last part has been selected, until rewind sets the cursor back to
      // -1.
      if (currentPointList >= pointListCount-1)
        return null;

      currentPointList++;
      currentPointCount = pointListOffsets[currentPointList+1] - pointListOffsets[currentPointList];
      pointsRead = 0;
      // The point offset is doubled to reach the part's first x value in coords.
      coordIndex = pointListOffsets[currentPointList]*2;
      return this;
    }

    public int getPointCount()
    {
      return this.currentPointCount;
    }

    public void getNextPoints(double[] dest, int off, int len) throws Exception
    {
      // For a 5-point part, calls with len 3 and then 2 succeed, and a further call with len 1
      // throws.
      pointsRead += len;
      if (pointsRead > currentPointCount)
        throw new Exception("Tried to get too many points.");

      // Without a transform the points are copied as they are.
      if (this.transform != null)
        this.transform.forward(coords, coordIndex, dest, off, len);
      else
        System.arraycopy(coords, coordIndex, dest, off, len*2);

      coordIndex += len*2;
    }

    public DoubleRect getDoubleBounds()
    {
      // The returned rectangle is the field itself, not a copy.
      return bounds;
    }

    public int getDimension()
    {
      return 3;
    }

    public void rewind()
    {
      currentPointList = -1;
    }

    public Geometry getCopy() throws Exception
    {
      return new MultiPartGeometry3D(this);
    }

    /**
     * BufferedInputStream.read can return fewer bytes than asked for, so the loop reads into the
     * remaining space until the buffer is full. A return of -1 before that point means the data
     * ends early, and an empty buffer returns without reading.
     */
    private static void fillBuffer(BufferedInputStream stream, byte[] buf) throws Exception
    {
      int off = 0;
      while (off < buf.length)
      {
        int n = stream.read(buf, off, buf.length - off);
        if (n < 0)
          throw new Exception("Unexpected end of stream");
        off += n;
      }
    }
}
