/*
 * Reads a shape record made of several point lists into reusable arrays, then serves those lists
 * one at a time through the PointList interface, returning itself as each list. readRecord fills
 * the bounds, the counts, the start offset of each list and one flat x,y coordinate array, then
 * rewinds the cursor. getNextPointList moves the cursor and sets the current list's point count
 * and coordinate position. getNextPoints copies points from that position into the caller's array
 * and transforms them. Because the cursor lives in the object, only one list is read at a time,
 * and each readRecord replaces the previous record; getCopy gives an independent instance.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

class ShapeMultiPointList extends ShapeGeometry implements VectorGeometry, PointList
{
  // fields
  private int type;
  private DoubleRect bounds;
  private int pointListCount;
  private int totalPointCount;
  private int currentPointListIndex;
  private int currentPointListPointCount;
  private int pointsRead;
  /**
   * Start point index of each list, followed by a sentinel equal to totalPointCount at index
   * pointListCount.
   */
  private int[] pointListOffsets;
  /**
   * x and y interleaved for every point in the record, so point k sits at indexes 2k and 2k+1.
   */
  private double[] coords;
  /**
   * Index in coords of the next unread x value of the current list.
   */
  private int currentCoordRecordOffset;


  // construct
  ShapeMultiPointList(ShapeFile parentShapeFile, CoordSys coordSys)
  {
    super(parentShapeFile, coordSys);
    bounds = new DoubleRect();
    pointListOffsets = new int[10];
    coords = new double[20];
  }


  void readRecord(int contentType, ShapeRecordReader recordReader)
    throws IOException
  {
    type = contentType;
    bounds.read(recordReader.getInput());
    pointListCount = recordReader.getInput().readInt();
    totalPointCount = recordReader.getInput().readInt();
    // pointListCount + 1 is used as an array size below, so Integer.MAX_VALUE would overflow it.
    if (pointListCount < 0 || pointListCount == Integer.MAX_VALUE)
    {
      throw new ShapeFileException("Invalid point list count.");
    }
    // Keeps 2 * totalPointCount within int range for the coordinate count.
    if (totalPointCount < 0 || totalPointCount > Integer.MAX_VALUE / 2)
    {
      throw new ShapeFileException("Invalid point count.");
    }
    if (pointListOffsets.length < pointListCount + 1)
    {
      pointListOffsets = new int[pointListCount + 1];
    }
    // read the offsets
    for (int i = 0; i < pointListCount; i++)
    {
      pointListOffsets[i] = recordReader.getInput().readInt();
      // Offsets must stay within 0..totalPointCount and never decrease, so every derived list size
      // is non-negative and stays inside coords.
      if (pointListOffsets[i] < 0 || pointListOffsets[i] > totalPointCount
          || (i > 0 && pointListOffsets[i] < pointListOffsets[i - 1]))
      {
        throw new ShapeFileException("Invalid point list offset.");
      }
    }
    // add an extra index to the point list offset array to make calculating point list point counts easier
    pointListOffsets[pointListCount] = totalPointCount;
    int coordCount = 2 * totalPointCount;
    if (coordCount > coords.length)
    {
      coords = new double[coordCount];
    }
    recordReader.readDoubles(coords, coordCount);
    rewind();
  }


  public int getType()
  {
    return type;
  }


  public int getPointListCount()
  {
    return pointListCount;
  }


  public PointList getNextPointList()
    throws IOException
  {
    // The cursor starts at -1, so the first call moves to list 0; with zero lists this returns
    // null at once.
    if (currentPointListIndex >= pointListCount - 1)
    {
      // finished reading point list
      return null;
    }

    currentPointListIndex++;
    // With offsets {0, 3}, totalPointCount 7 and the sentinel 7, list 1 has 7 - 3 = 4 points and
    // starts at coords index 6.
    currentPointListPointCount = pointListOffsets[currentPointListIndex + 1] - pointListOffsets[currentPointListIndex];
    pointsRead = 0;
    currentCoordRecordOffset = pointListOffsets[currentPointListIndex] * 2;
    return this;
  }


  public int getPointCount()
  {
    return currentPointListPointCount;
  }


  public void getNextPoints(double[] coords, int offset, int count)
    throws IOException
  {
    if (count < 0)
    {
      throw new ShapeFileException("Tried to get too many points.");
    }
    // The running total lets one list be read in several batches while never exceeding its point
    // count.
    pointsRead += count;
    if (pointsRead > currentPointListPointCount)
    {
      throw new ShapeFileException("Tried to get too many points.");
    }
    int dest = offset;
    int src = currentCoordRecordOffset;
    for (int i = 0; i < count; i++)
    {
      coords[dest++] = this.coords[src++];
      coords[dest++] = this.coords[src++];
    }
    currentCoordRecordOffset += count * 2;
    // Only the count points just written to the caller's array are transformed; the stored coords
    // stay raw.
    transform.forward(coords, offset, count);
  }


  DoubleRect getRawBounds()
  {
    return bounds;
  }


  public void rewind()
  {
    // Set to -1 so the next getNextPointList lands on list 0.
    currentPointListIndex = -1;
  }


  /**
   * A copy holding its own coordinates, so later records read into this object leave it as it
   * is.
   */
  public Geometry getCopy()
  {
    ShapeMultiPointList copy = new ShapeMultiPointList(shapeFile, coordSys);
    copy.type = type;
    copy.bounds.set(bounds);
    copy.pointListCount = pointListCount;
    copy.totalPointCount = totalPointCount;
    copy.pointListOffsets = pointListOffsets.clone();
    copy.coords = coords.clone();
    // The copy's cursor is reset so it starts before its first list.
    copy.rewind();
    return copy;
  }
}  // class ShapeMultiPointList
