package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

/**
 * A multipoint record: a point geometry holding one point list per point, as a multipoint read
 * from GML is held. The object returns itself as each PointList, so only one list can be read at
 * a time.
 */
class ShapePointRecord extends ShapeGeometry implements VectorGeometry, PointList
{
  // fields
  private DoubleRect bounds = new DoubleRect();
  private double[] coords = new double[2];
  private int pointCount;
  private int current = -1;


  // construct
  ShapePointRecord(ShapeFile parentShapeFile, CoordSys coordSys)
  {
    super(parentShapeFile, coordSys);
  }


  void readRecord(int contentType, ShapeRecordReader recordReader)
    throws IOException
  {
    bounds.read(recordReader.getInput());
    int pointCount = recordReader.getInput().readInt();
    // The cap keeps pointCount * 2 within int range.
    if (pointCount < 0 || pointCount > Integer.MAX_VALUE / 2)
    {
      throw new ShapeFileException("Invalid point count.");
    }
    int coordCount = pointCount * 2;
    if (coordCount > coords.length)
    {
      coords = new double[coordCount];
    }
    recordReader.readDoubles(coords, coordCount);
    // The bounds are replaced from the coordinates read, overwriting the rectangle read from the
    // stream.
    bounds.set(coords, pointCount);
    this.pointCount = pointCount;
    rewind();
  }


  public int getType()
  {
    return Geometry.TYPE_POINT;
  }


  public int getPointListCount()
  {
    return pointCount;
  }


  public PointList getNextPointList()
  {
    if (current >= pointCount - 1)
    {
      return null;
    }
    current++;
    return this;
  }


  public int getPointCount()
  {
    return 1;
  }


  /**
   * The point of the current list, transformed in the caller's array; the stored raw coordinates
   * stay unchanged.
   */
  public void getNextPoints(double[] pts, int ofs, int numPts)
  {
    pts[ofs] = coords[2 * current];
    pts[ofs + 1] = coords[2 * current + 1];
    transform.forward(pts, ofs, 1);
  }


  DoubleRect getRawBounds()
  {
    return bounds;
  }


  public void rewind()
  {
    current = -1;
  }



  public Geometry getCopy()
  {
    ShapePointRecord copy = new ShapePointRecord(shapeFile, coordSys);
    copy.bounds.set(bounds);
    copy.coords = coords.clone();
    copy.pointCount = pointCount;
    return copy;
  }
}  // class ShapePointRecord
