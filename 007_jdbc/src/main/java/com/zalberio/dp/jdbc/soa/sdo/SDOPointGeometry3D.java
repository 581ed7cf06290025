/*
 * Wraps a three-dimensional Oracle Spatial point as a PointGeometry. The constructor rejects any
 * object whose dimension is not 3. It reads x, y and z from the point fields for gtype 1 or 4, or
 * from the first three ordinates for gtype 5, and stores them in a three-element array after only
 * x and y have gone through the optional transform. The accessors then read that array: the
 * DoublePoint forms give x and y only, while the array form gives all three values.
 */
package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public class SDOPointGeometry3D implements PointGeometry, SDOGeometry
{
  private SDOGeometryObject m_sdoGeom;
  /**
   * Holds x, y and z in that order; x and y are already transformed when a transform was given.
   */
  private double[] m_pts = new double[3];
  private CoordSys m_csys;

  public SDOPointGeometry3D(SDOGeometryObject sdoGeom, CoordSys cs, CoordTransform ct)
      throws Exception
  {
    if (sdoGeom.getDim() != 3)
    {
      throw new IllegalSpatialObjectException("Invalid spatial dimension "
          + sdoGeom.getDim() + " , it must be 3 dimensional");
    }

    m_sdoGeom = sdoGeom;
    m_csys = cs;

    int gType = sdoGeom.getGtype();

    switch (gType)
    {
      case 1:
      case 4:
        init(sdoGeom.getX(), sdoGeom.getY(), sdoGeom.getZ(), ct);
        break;
      case 5:
        double[] ordArray = sdoGeom.getOrdinates();
        init(ordArray[0], ordArray[1], ordArray[2], ct);
        break;
      default:
        throw new IllegalSpatialObjectException("Unsupported SDO_GTYPE: " + gType);
    }

  }

  /**
   * Only x and y go through the transform, packed as a single two-value point; z is stored as read
   * and never reprojected.
   */
  private void init(double x, double y, double z, CoordTransform ct)
  {
    double x1 = x;
    double y1 = y;

    // if transform provided... apply it
    if (ct != null)
    {
      double[] pt =
          {
          x, y};
      ct.forward(pt, 1);
      x1 = pt[0];
      y1 = pt[1];
    }

    m_pts[0] = x1;
    m_pts[1] = y1;
    m_pts[2] = z;
  }

  public SDOPointGeometry3D(SDOPointGeometry3D rhs) throws Exception
  {
    // A null transform is used, then the source values, already transformed when first read, are copied.
    this((SDOGeometryObject)rhs.m_sdoGeom.clone(), rhs.m_csys, null);
    System.arraycopy(rhs.m_pts, 0, m_pts, 0, 3);
  }

  public DoublePoint getPoint(DoublePoint buf) throws Exception
  {
    if (buf != null)
    {
      buf.set(m_pts[0], m_pts[1]);
    } else
    {
      buf = new DoublePoint(m_pts[0], m_pts[1]);
    }
    return buf;
  }

  /**
   * Writes x, y and z into buf starting at offset; when buf is null, a new three-element array is
   * allocated and returned.
   */
  public double[] getPoint(double[] buf, int offset) throws Exception
  {
    if (buf == null)
    {
      buf = new double[3];
    }
    System.arraycopy(m_pts, 0, buf, offset, 3);
    return buf;
  }

  public int getType()
  {
    return Geometry.TYPE_POINT;
  }

  /**
   * The bounds are a zero-size rectangle at the point's x and y; z plays no part.
   */
  public DoubleRect getBounds() throws Exception
  {
    return new DoubleRect(m_pts[0], m_pts[1], m_pts[0], m_pts[1]);
  }

  public CoordSys getCoordSys()
  {
    return m_csys;
  }

  public DoublePoint getLabelPoint(DoublePoint pnt) throws Exception
  {
    return getPoint(pnt);
  }

  /**
   * Nothing to reset, since a single point keeps no list position.
   */
  public void rewind() throws Exception
  {
  }

  public Geometry getCopy() throws Exception
  {
    return new SDOPointGeometry3D(this);
  }

  public SDOGeometryObject getSDOGeometry()
  {
    return m_sdoGeom;
  }

  public int getDimension()
  {
    return 3;
  }
}
