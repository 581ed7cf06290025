package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.GeometryUtils;

/** Implements wrapper for Oracle Spatial optimized rectangles
 * and circles, which are optimized primitive types, hence
 * the name.  Only the VectorGeometry interface is implemented.
 * <p>
 * In order to provide a viewable polygon, the point list for the
 * circle is computed with a fixed resolution.
 * */
public class SDOOptimizedGeometry
  implements VectorGeometry, SDOGeometry
{
  private final static int DEFAULT_CIRCLE_RESOLUTION = 24;
  private SDOGeometryObject m_sdoGeom;
  private double[] m_ordArray;
  private CoordSys m_cs;
  private CoordTransform m_ct;
  /**
   * Only 3 and 4 are accepted; any other value fails on the first call to getNextPointList.
   */
  private int m_iType;  // may be 3 or 4, as defined in SDOGeometry interface
  private PointListImpl m_ptList;
  private DoubleRect m_bounds;
  /**
   * Set once the single point list has been handed out, and cleared by rewind, so that one pass
   * yields exactly one list.
   */
  private boolean m_bNeedsRewinding = false;

  public SDOOptimizedGeometry(SDOGeometryObject sdoGeom, CoordSys cs, CoordTransform ct, int iType)
    throws Exception
  {
    m_sdoGeom = sdoGeom;
    m_ordArray = sdoGeom.getOrdinates();
    m_cs = cs;
    m_ct = ct;
    m_iType = iType;
  }

  public SDOOptimizedGeometry(SDOOptimizedGeometry rhs) throws Exception
  {
    // The struct is cloned, while the coordinate system and transform are shared with the source.
    this((SDOGeometryObject)rhs.m_sdoGeom.clone(), rhs.m_cs, rhs.m_ct, rhs.m_iType);
    if (rhs.m_bounds != null)
    {
      this.m_bounds = new DoubleRect(rhs.m_bounds);
    }
  }

  public Geometry getCopy() throws Exception
  {
    return new SDOOptimizedGeometry(this);
  }

  public SDOGeometryObject getSDOGeometry()
  {
    return m_sdoGeom;
  }

  public int getDimension()
  {
    return 2;
  }

  /**
   * Every optimized shape is reported as type 3, whether it started as a rectangle or a circle.
   */
  public int getType()
  {
    return Geometry.TYPE_REGION;
  }

  public DoubleRect getBounds() throws Exception
  {
    if (this.m_bounds == null)
    {
      // Bounds are taken from a copy, so iterating for them leaves this object's iteration state
      // untouched; the result is cached after the first call.
      this.m_bounds = GeometryUtils.bruteForceCalculateBounds((VectorGeometry)getCopy());
    }
    return m_bounds;
  }

  public CoordSys getCoordSys()
  {
    return m_cs;
  }

  public DoublePoint getLabelPoint(DoublePoint pnt) throws Exception
  {
    return null;
  }

  public void rewind() throws Exception
  {
    if (m_ptList != null)
    {
      this.m_ptList.rewind();
    }
    m_bNeedsRewinding = false;
  }

  public int getPointListCount() throws Exception
  {
    return 1;
  }

  public PointList getNextPointList() throws Exception
  {
    double coordArray[] = null;
    // The point list is built lazily on the first call and reused on later passes.
    if (m_ptList == null)
    {
      switch (m_iType)
      {
        case SDOGeometry.ITYPE_OPTIMIZED_RECT:
          coordArray = computeRectPoints();
          break;
        case SDOGeometry.ITYPE_OPTIMIZED_CIRCLE:
          coordArray = computeCirclePoints();
          break;
        default:
          throw new IllegalSpatialObjectException("Unknown Oracle interpretation value: " +
              m_iType);
      }
      // A bad interpretation code throws before m_ptList is set, so every later call throws again
      // instead of returning null.
      m_ptList = new PointListImpl(coordArray);
      m_ptList.setCoordTransform(m_ct);
    }

    // only allow the first invocation to return a point list; all future
    // invocations must return null
    if (m_bNeedsRewinding)
    {
      return null;
    }
    m_bNeedsRewinding = true;
    return m_ptList;
  }

  private double[] computeRectPoints()
  {
    double x1 = m_ordArray[0];
    double y1 = m_ordArray[1];
    double x2 = m_ordArray[2];
    double y2 = m_ordArray[3];
    // Two opposite corners become a closed ring of five points; corners (0,0) and (2,1) give
    // (0,0),(0,1),(2,1),(2,0),(0,0).
    return new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 };
  }

  /** Compute a polygon that approximates the circle defined by
   * the first six ordinates.
   */
  private double[] computeCirclePoints()
  {
    // Needs at least six ordinates; the ring always has DEFAULT_CIRCLE_RESOLUTION vertices.
    return GeoUtilities.createCircularPolygon(m_ordArray[0], m_ordArray[1],
        m_ordArray[2], m_ordArray[3], m_ordArray[4], m_ordArray[5], m_cs,
            DEFAULT_CIRCLE_RESOLUTION);
  }
}
