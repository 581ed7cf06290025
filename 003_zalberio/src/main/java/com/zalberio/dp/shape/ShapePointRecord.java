package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

/**
 * A point record whose coordinate buffer can hold several points, but getPoint only ever returns
 * the first.
 */
class ShapePointRecord extends ShapeGeometry implements PointGeometry
{
  // fields
  private DoubleRect bounds = new DoubleRect();
  private double[] coords = new double[2];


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
  }


  public int getType()
  {
    return 1;
  }


  /**
   * Reuses p when given, otherwise allocates; either way the result is transformed, so the stored
   * raw coordinates stay unchanged.
   */
  public DoublePoint getPoint(DoublePoint p)
  {
    if (p != null)
    {
      p.set(coords, 0);
    }
    else
    {
      p = new DoublePoint(coords, 0);
    }
    transform.forward(p);
    return p;
  }


  DoubleRect getRawBounds()
  {
    return bounds;
  }


  public void rewind()
  {
  }



  public Geometry getCopy()
  {
    ShapePointRecord copy = new ShapePointRecord(shapeFile, coordSys);
    copy.bounds.set(bounds);
    copy.coords = (double[]) coords.clone();
    return copy;
  }
}  // class ShapePointRecord
