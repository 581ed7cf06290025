/*
 * Exposes a two-dimensional Oracle Spatial geometry as a sequence of point lists, one per
 * element-info triplet. The constructor keeps the ordinate and element-info arrays.
 * getNextPointList advances a shared list index and returns the same inner SDOPointList each time,
 * rewound; that list then reads its element's ordinates in x, y pairs and applies the optional
 * transform in place. Callers must finish reading one list before asking for the next, because the
 * returned object follows the index. rewind sends the index back before the first list.
 */
package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;

/** Wrapper for RDBMS vector geometries from Oracle.  All the vector types
 * are handled by this one class. */
public class SDOVectorGeometry
  implements VectorGeometry, SDOGeometry
{
  private SDOGeometryObject m_sdoGeom;
  private double[] m_ordArray;
  private int[] m_infoArray;
  private CoordSys m_cs;
  private CoordTransform m_ct;
  private DoubleRect m_bounds;
  private int m_geomType;
  private int m_pointListCount;
  private int m_curListNum;  // index of the point list currently being traversed
  private SDOPointList m_ptList;

  /**
   * Reads the element selected by the outer m_curListNum. Each element starts at the 1-based
   * offset held in the first value of its triplet, and ends where the next triplet's element
   * starts, or at the end of the ordinates for the last one. For example, element info {1,1003,1,
   * 11,2003,1} with 20 ordinates gives two lists of (10-0)/2 = 5 and (20-10)/2 = 5 points.
   */
  class SDOPointList implements PointList
  {
    int m_pointCount;
    /**
     * m_curIndex counts ordinates already read from this element, two per point, not points.
     */
    int m_curIndex;
    int m_globalOffset;  // global offset of sdo points

    public void rewind()
    {
      this.m_pointCount = 0;
      this.m_curIndex = 0;
      this.m_globalOffset = -1;
    }

    int getGlobalOffset() throws Exception
    {
      if (m_globalOffset == -1)
      {
        m_globalOffset = m_infoArray[m_curListNum * 3] - 1;
      }
      return m_globalOffset;
    }

    public int getPointCount() throws Exception
    {
      if (m_pointCount == 0)
      {
        int nextInfoArrayStart = (m_curListNum + 1) * 3;
        int nextListStart = 0;
        if (nextInfoArrayStart < m_infoArray.length)
        {
          nextListStart = m_infoArray[nextInfoArrayStart] - 1;
        } else
        {
          nextListStart = m_ordArray.length;
        }
        m_pointCount = (nextListStart - this.getGlobalOffset()) / 2;
      }
      return m_pointCount;
    }

    public void getNextPoints(double[] points, int offset, int pointCount)
        throws Exception
    {
      // Asking for more points than remain copies only what is left, without error: with 5 points
      // and 3 already read (m_curIndex 6), a request for 4 points gives (10-6)/2 = 2.
      int numAvail = (getPointCount() * 2 - m_curIndex) / 2;
      int numReq = Math.min(numAvail, pointCount);
      for (int i = 0; i < numReq * 2; i++)
      {
        points[offset + i] = m_ordArray[this.getGlobalOffset() + m_curIndex];
        m_curIndex++;
      }

      // apply transform here
      if (m_ct != null)
      {
        // Only the numReq points just copied are transformed, and they are overwritten in the
        // caller's array.
        m_ct.forward(points, offset, numReq);
      }
    }
  }

  public SDOVectorGeometry(SDOGeometryObject sdoGeom,
                           CoordSys cs, CoordTransform ct, int geomType)
    throws Exception
  {
    m_sdoGeom = sdoGeom;
    m_ordArray = sdoGeom.getOrdinates();
    m_infoArray = sdoGeom.getElemInfo();
    m_cs = cs;
    m_ct = ct;
    m_geomType = geomType;
    m_ptList = new SDOPointList();
    m_pointListCount = 0;  // populate this in a getPointListCount() method
    m_curListNum = -1;  // iterator number of current point list being traversed
  }

  public SDOVectorGeometry(SDOVectorGeometry rhs) throws Exception
  {
    this((SDOGeometryObject)rhs.m_sdoGeom.clone(), rhs.m_cs, rhs.m_ct, rhs.m_geomType);
    if (rhs.m_bounds != null)
    {
      this.m_bounds = new DoubleRect(rhs.m_bounds);
    }
  }

  public SDOGeometryObject getSDOGeometry()
  {
    return m_sdoGeom;
  }

  public int getDimension()
  {
    return 2;
  }

  public int getType()
  {
    return m_geomType;
  }

  public DoubleRect getBounds() throws Exception
  {
   if (this.m_bounds == null)
   {
     // The bounds are computed from a copy, which keeps its own list position, so this object's
     // traversal is not moved; the result is cached for later calls.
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
    this.m_curListNum = -1;
  }

  public int getPointListCount() throws Exception
  {
      if (m_pointListCount == 0)
      {
        if  (m_sdoGeom.getGtype() == 4)  // GTYPE_HETERO_COLLECTION
        {
          // make a hack by assuming there is only ONE pointlist for
          // heterogeneous geometries
          m_pointListCount = 1;
        } else
        {
          m_pointListCount = m_infoArray.length / 3;
        }
      }
   return m_pointListCount;
  }

  public PointList getNextPointList() throws Exception
  {
    if (this.m_curListNum == (this.getPointListCount()-1))
    {
      return null;
    }
    m_curListNum++;
    m_ptList.rewind();
    return m_ptList;
  }

  public Geometry getCopy() throws Exception
  {
    return new SDOVectorGeometry(this);
  }
}
