package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;

/**
 * Implements a wrapper for Oracle Spatial points with gType 1, 4 or 5.
 *
 * The constructor takes CoordTransform as argument; the transform may be
 * null, in which case the coordinates are used as stored.
 *
 * For gType 1 and 4 the point is read from its (x, y, z) values; the Z value
 * is ignored.  For gType 5 the first two ordinates are used.
 */
public class SDOPointGeometry
    extends PointGeometryImpl
    implements SDOGeometry
{

  private SDOGeometryObject m_sdoGeom;

  private CoordTransform m_coordTransform;

  /**
   * ctor creates the PointGeometry given a database struct and transform
   * @param sdoGeom the SDO representation of a point from the database
   * @param cs the CoordSys of the coordinate
   * @param ct the transform for coordinate reprojection; the transform may be null
   * @throws IllegalSpatialObjectException if the struct contains an unsupported gType
   */
  public SDOPointGeometry(SDOGeometryObject sdoGeom, CoordSys cs, CoordTransform ct)
      throws Exception
  {
    m_sdoGeom = sdoGeom;
    m_coordTransform = ct;

    // getGtype gives the last two digits of the gtype (1 for 2001), and they alone select the
    // branch here.
    int gType = sdoGeom.getGtype();

    switch (gType)
    {
      case 1:
      case 4:
        // Gtypes 1 and 4 take the point from the separate x and y fields instead of the ordinate
        // array.
        init(sdoGeom.getX(), sdoGeom.getY(), cs, ct);
        break;
      case 5:
        // Gtype 5 needs at least two ordinates; only the first point is used.
        double[] ordArray = sdoGeom.getOrdinates();
        init(ordArray[0], ordArray[1], cs, ct);
        break;
      default:
        throw new IllegalSpatialObjectException("Unsupported SDO_GTYPE: " + gType);
    }

  }

  /**
   * Copy ctor.
   * @param rhs the geometry to be copied
   */
  public SDOPointGeometry(SDOPointGeometry rhs)
      throws Exception
  {

    // The original transform is passed again because the cloned SDO object holds the raw,
    // untransformed values, which must go through the same projection.
    this((SDOGeometryObject)rhs.m_sdoGeom.clone(), rhs.m_coordSys, rhs.m_coordTransform);
  }

  public SDOGeometryObject getSDOGeometry()
  {
    return m_sdoGeom;
  }

  /**
   * return the dimension of this geographic datatype
   * @return the dimension of this geometry
   */
  public int getDimension()
  {
    return 2;
  }

  /**
   * init is callable by ctors to create geometry
   */
  private void init(double x, double y, CoordSys cs, CoordTransform ct)
  {
    // if transform provided... apply it
    if (ct != null)
    {
      // The transform works on an array, so the point is boxed into a two-element array and read
      // back out.
      double[] pt =
          {
          x, y};
      ct.forward(pt, 1);
      x = pt[0];
      y = pt[1];
    }

    super.setCoordSys(cs);
    super.setPoint(x, y);
  }

  /** implement to make class concrete; return copy of this geometry */
  public Geometry getCopy()
      throws Exception
  {
    return new SDOPointGeometry(this);
  }

}
