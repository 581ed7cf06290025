/*
 * Exposes a three-dimensional Oracle Spatial geometry, stored as x, y, z triples, through two
 * independent traversals of the same element-info triplets. getNextPointList and SDOPointList give
 * each element's points as x, y pairs with z dropped, while getNextPointList3D and SDOPointList3D
 * give full triples. Each traversal has its own list index and its own reused inner object, and
 * rewind resets both. When a transform is set, both inner lists transform the copied points in
 * place. A request for more points than remain in an element throws IllegalArgumentException.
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
import com.zalberio.util.MapXtremeRuntimeException;

public class SDOVectorGeometry3D implements SDOGeometry,
    VectorGeometry3D
{
  private SDOGeometryObject m_sdoGeom;
  private double[] m_ordArray;
  private int[] m_infoArray;
  private CoordSys m_cs;
  private CoordTransform m_ct;
  private DoubleRect m_bounds;
  private int m_geomType;
  private int m_pointListCount;
  private int m_curListNum; // index of the 2D point list currently being traversed
  private SDOPointList m_ptList;
  /**
   * List index for the 3D traversal; only getNextPointList3D moves it, so 2D and 3D reading can
   * run side by side.
   */
  private int m_curListNum3d;
  private SDOPointList3D m_ptList3d;

  /** Internal class to iterate over point lists in 3D */
  class SDOPointList3D implements PointList3D
  {
    int m_pointCount; // number of points
    /**
     * Counts ordinates already consumed in this element, three per point, so dividing by 3 gives
     * the points already read.
     */
    int m_curPosBeyondLastGlobalOffset;
    int m_globalOffset; // global offset of sdo points

    public void rewind()
    {
      this.m_pointCount = 0;
      this.m_curPosBeyondLastGlobalOffset = 0;
      this.m_globalOffset = -1;
    }

    int getGlobalOffset()
    {
      if (this.m_globalOffset == -1)
      {
        this.m_globalOffset = m_infoArray[m_curListNum3d * 3] - 1;
      }
      return this.m_globalOffset;
    }

    public int getPointCount()
    {
      if (this.m_pointCount == 0)
      {
        int nextInfoArrayStart = (m_curListNum3d + 1) * 3;
        int nextListStart = 0;
        if (nextInfoArrayStart < m_infoArray.length)
        {
          nextListStart = (m_infoArray[nextInfoArrayStart] - 1);
        } else
        {
          // reached the end of the ord array
          nextListStart = m_ordArray.length;
        }
        // Element length in ordinates divided by 3. For element info {1,2,1, 10,2,1} with 18
        // ordinates, the lists hold (9-0)/3 = 3 and (18-9)/3 = 3 points.
        this.m_pointCount = (nextListStart - this.getGlobalOffset()) / 3;
      }
      return this.m_pointCount;
    }

    public void getNextPoints(double[] points, int offset, int pointCount)
    {
      int numAvailPoint = this.getPointCount()
          - this.m_curPosBeyondLastGlobalOffset / 3;
      // A request larger than the remainder fails before anything is copied, so the read position
      // is left where it was.
      if (numAvailPoint < pointCount)
      {
        throw new IllegalArgumentException("Number of points requested exceeds the number of available points, "
            + numAvailPoint);
      }

      int gOffset = this.getGlobalOffset();
      System.arraycopy(m_ordArray, gOffset + m_curPosBeyondLastGlobalOffset,
          points, offset, pointCount * 3);
      m_curPosBeyondLastGlobalOffset += pointCount * 3;
      // apply transform here
      if (m_ct != null)
      {
        // The buffer holds x, y, z triples, so the transform is called one point at a time,
        // stepping destOffset by 3 so that each call starts at an x.
        int destOffset = offset;
        for (int i = 0; i < pointCount; i++)
        {
          m_ct.forward(points, destOffset, 1);
          destOffset += 3;
        }
      }
    }
  }

  /** Internal class to iterate over point lists in 2D, dropping the z values */
  class SDOPointList implements PointList
  {
    int m_pointCount; // number of points
    int m_curPosBeyondLastGlobalOffset;
    int m_globalOffset; // global offset of sdo points

    public void rewind()
    {
      this.m_pointCount = 0;
      this.m_curPosBeyondLastGlobalOffset = 0;
      this.m_globalOffset = -1;
    }

    int getGlobalOffset() throws Exception
    {
      if (this.m_globalOffset == -1)
      {
        this.m_globalOffset = m_infoArray[m_curListNum * 3] - 1;
      }
      return this.m_globalOffset;
    }

    public int getPointCount() throws Exception
    {
      if (this.m_pointCount == 0)
      {
        int nextInfoArrayStart = (m_curListNum + 1) * 3;
        int nextListStart = 0;
        if (nextInfoArrayStart < m_infoArray.length)
        {
          nextListStart = (m_infoArray[nextInfoArrayStart] - 1);
        } else
        {
          // reached the end of the ord array
          nextListStart = m_ordArray.length;
        }
        this.m_pointCount = (nextListStart - this.getGlobalOffset()) / 3;
      }
      return this.m_pointCount;
    }

    public void getNextPoints(double[] points, int offset, int pointCount)
        throws Exception
    {
      int numAvailPoint = this.getPointCount()
          - this.m_curPosBeyondLastGlobalOffset / 3;
      if (numAvailPoint < pointCount)
      {
        throw new IllegalArgumentException("Number of points requested exceeds the number of available points, "
            + numAvailPoint);
      }

      int gOffset = this.getGlobalOffset();
      int destOffset = offset;
      // Each point copies two ordinates and skips the third, so the output is packed x, y pairs
      // while the source advances by 3. Two points from the start of an element read ordinates 0,
      // 1, 3 and 4.
      for (int i = 0; i < pointCount; i++)
      {
        points[destOffset++] = m_ordArray[gOffset + m_curPosBeyondLastGlobalOffset++];
        points[destOffset++] = m_ordArray[gOffset + m_curPosBeyondLastGlobalOffset++];
        m_curPosBeyondLastGlobalOffset++; // tossing the z

      }

      // apply transform here
      if (m_ct != null)
      {
        // Because the output is packed in pairs, the whole batch is transformed in one call.
        m_ct.forward(points, offset, pointCount);
      }
    }
  }

  public SDOVectorGeometry3D(SDOGeometryObject sdoGeom,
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
   m_ptList3d = new SDOPointList3D();
   m_pointListCount = 0; // populate this in a getPointListCount() method
   m_curListNum = -1; // iterator number of current point list being traversed
   m_curListNum3d = -1;
  }

  public SDOVectorGeometry3D(SDOVectorGeometry3D rhs) throws Exception
  {
   this( (SDOGeometryObject)rhs.m_sdoGeom.clone(), rhs.m_cs, rhs.m_ct, rhs.m_geomType);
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
	return 3;
  }

  public int getType()
  {
    return m_geomType;
  }

  public DoubleRect getBounds() throws Exception
  {
    if (this.m_bounds == null)
    {
      // Bounds come from a copy with its own list positions, so neither traversal here is moved.
      // The result is cached, and the copy constructor carries it over.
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
    this.m_curListNum3d = -1;
  }

  public int getPointListCount() throws Exception
  {
      // A zero count means it has not been computed yet, so it is worked out on the first call and
      // reused after that.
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

  public PointList3D getNextPointList3D()
  {
    try
    {
      int numListItems = this.getPointListCount();
      // Any exception from getPointListCount is wrapped in an unchecked runtime exception, because
      // this method declares none.
      if (this.m_curListNum3d == (numListItems - 1))
      {
        return null;
      }
    } catch(Exception ex)
    {
      throw new MapXtremeRuntimeException(ex);
    }
    // As in the 2D path, the same SDOPointList3D is rewound and returned each time, so a list
    // handed out earlier now reads the new element.
    m_curListNum3d++;
    m_ptList3d.rewind();
    return m_ptList3d;
  }


  public Geometry getCopy() throws Exception
  {
    return new SDOVectorGeometry3D(this);

  }
}
