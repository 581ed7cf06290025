package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

/**
 * This is a concrete implementation of <code>VectorGeometry</code>.
 * Properties defined for <code>VectorGeometry</code> are stored and retrieved.
 *
 */
public class VectorGeometryImpl extends GeometryImpl
	implements VectorGeometry, Serializable
{
	protected static final String m_labelPointXKey = "labelPoint.x";
	protected static final String m_labelPointYKey = "labelPoint.y";

	/**
	 * The point lists included in this geometry
	 */
	protected PointListImpl[] m_aPointList;
	/**
	 * The index of the current point list
	 */
	protected int m_curIndex = 0;

	/**
	 * Construct <code>VectorGeometryImpl</code> with null property values.
	 * The point lists are also null.
	 */
	public VectorGeometryImpl()
	{
	}

	/**
	 * Construct <code>VectorGeometryImpl</code> as a copy of another one.
	 * <P>
	 * Only the values for properties defined in
	 * <code>VectorGeometry</code> are copied.
	 * @param toCopy the <code>VectorGeometryImpl</code> to copy
	 */
	public VectorGeometryImpl(VectorGeometryImpl toCopy)
	{
		super(toCopy);

		// Throws if toCopy has null point lists; each list is deep copied below.
		m_aPointList = new PointListImpl[toCopy.m_aPointList.length];
		int pointListCount = toCopy.m_aPointList.length;
		for(int p=0; p<pointListCount; p++) {
			m_aPointList[p] = new PointListImpl(toCopy.m_aPointList[p]);
		}
	}

	/**
	 * Construct <code>VectorGeometryImpl</code> with defined property values.
	 * The bounds will be assigned a null value.
	 * @param type the type of geometry
	 * @param coordSys the coordinate system for this geometry
	 * @param pointLists an array of <code>PointListImpl</code>
	 * representing the point lists for this geometry.
	 */
	public VectorGeometryImpl( int type,
	                           CoordSys coordSys,
	                           PointListImpl[] pointLists)
	{
		this(type, coordSys, pointLists, null);
	}

	/**
	 * Construct <code>VectorGeometryImpl</code> with defined property values.
	 * The bounds will be assigned a null value.
	 * @param type the type of geometry
	 * @param coordSys the coordinate system for this geometry
	 * @param labelPt the label point for this geometry (can be `null`).
	 * @param pointLists an array of <code>PointListImpl</code>
	 * representing the point lists for this geometry.
	 */
	public VectorGeometryImpl(int type, CoordSys coordSys, PointListImpl[] pointLists, DoublePoint labelPt)
	{
		super(type, coordSys, labelPt);
		setPointLists(pointLists);
	}

	/**
	 * Construct a <code>VectorGeometryImpl</code> using <code>VectorGeometry</code>
	 * to provide its coordinate system and point lists.
	 * <P>
	 * The type and coordinate system will be set from <code>geometry</code>.
	 * The point lists of <code>geometry</code> will be copied.
	 * The bounds of <code>geometry</code> will be copied.
	 *
	 * @param geometry the existing <code>VectorGeometry</code> interface
	 * @exception java.lang.Exception inherited from <code>Geometry.getBounds</code>
	 */
	public VectorGeometryImpl(VectorGeometry geometry) throws Exception
	{
		// Point lists are read from geometry's cursor, so they start wherever its sequence
		// currently is.
		super(geometry.getType(), geometry.getCoordSys(), geometry.getLabelPoint(null));
		int pointListCount = geometry.getPointListCount();
		PointListImpl[] pointLists;

		pointLists = new PointListImpl[pointListCount];
		// Copy the geometry
		for (int item=0; item<pointListCount; item++) {
			pointLists[item] = new PointListImpl();
			PointList pointList = geometry.getNextPointList();
			int pointCount = pointList.getPointCount();
			// Sized to exactly pointCount x,y pairs, so one getNextPoints call reads the whole
			// list.
			pointLists[item].m_pts = new double[2*pointCount];
			pointList.getNextPoints(pointLists[item].m_pts, 0, pointCount);
		}

		// Rewinds the source so its point-list sequence is back at the start for later callers.
		geometry.rewind();
		// The source bounds are copied rather than recalculated, since the coordinate system is
		// unchanged.
		setPointLists(pointLists, new DoubleRect(geometry.getBounds()));
	}

	/**
	 * Construct a <code>VectorGeometryImpl</code> from another vector
	 * geometry, transformed into the given coordinate system.
	 *
	 * @param geometry the existing <code>VectorGeometry</code> interface
	 * @param coordSys the coordinate system for this geometry
	 */
	public VectorGeometryImpl(VectorGeometry geometry, CoordSys coordSys) throws Exception
	{
		super(geometry.getType(), coordSys, null);
		set(geometry, coordSys);
	}

	/**
	 * Reset the properties of this geometry.
	 *
	 * @param type the geometry type
	 * @param coordSys the coordinate system
	 * @param labelPoint the label point
	 * @param pointLists an array of the point lists in the geometry (can be `null`)
	 */
	public void set(int type, CoordSys coordSys, PointListImpl[] pointLists, DoublePoint labelPoint)
	{
		setType(type);
		setCoordSys(coordSys);
		setPointLists(pointLists);
		setLabelPoint(labelPoint);
	}

	/**
	 * Reset a VectorGeometry to hold a new geometry, transformed
	 * to the provided coordinate system
	 * <P>
	 * Point lists and label points are transformed; the bounds
	 * are recalculated when next requested.
	 *
	 * @param geometry the existing <code>VectorGeometry</code> interface
	 * @param newCoordSys the coord sys for this geometry
	 */
	public void set(VectorGeometry geometry, CoordSys newCoordSys) throws Exception
	{
		setType(geometry.getType());
		setCoordSys(newCoordSys);
		int pointListCount = geometry.getPointListCount();
		PointListImpl[] pointLists = new PointListImpl[pointListCount];
		CoordTransform transform =
				new CoordTransform(geometry.getCoordSys(), newCoordSys);

		// Copy the geometry
		for (int item=0; item<pointListCount; item++) 
		{
			pointLists[item] = new PointListImpl();
			PointList pointList = geometry.getNextPointList();
			int pointCount = pointList.getPointCount();
			pointLists[item].m_pts = new double[2*pointCount];
			pointList.getNextPoints(pointLists[item].m_pts, 0, pointCount);
			// The points are converted in place into newCoordSys right after they are read.
			transform.forward(pointLists[item].m_pts, pointCount);
		}
		geometry.rewind();
		// Bounds are set to null here, so they are recalculated from the transformed points when
		// next requested.
		setPointLists(pointLists);
		// An existing label point is reused as a buffer; if the source has none, this geometry
		// ends up with null.
		if (m_labelPoint == null)
			m_labelPoint = geometry.getLabelPoint(null);
		else
			m_labelPoint = geometry.getLabelPoint(m_labelPoint);
		if (m_labelPoint != null)
			transform.forward(m_labelPoint);
		// setPointLists already reset the cursor, so this leaves the sequence at the first list.
		rewind();
	}


	/**
	 * createBounds is used to calculate the bounds of the vector object
	 * @return a rectangle bounding the "set" of the bounding boxes of the point lists.
	 */
	protected DoubleRect createBounds()
	{
		DoubleRect bounds = new DoubleRect();

		// initBounds is called before merging so the first merge sets the rectangle to the first
		// point; with no points the rectangle stays initialised but empty.
		bounds.initBounds();
		for (int i=0; i < m_aPointList.length; i++) {
			// j is advanced twice per step, once inside the merge call, so each step reads one x,y
			// pair.
			for (int j=0; j < m_aPointList[i].m_pts.length; j++) {
				// Compute a rectangular bounds enclosing all points
				bounds.merge(m_aPointList[i].m_pts[j++], m_aPointList[i].m_pts[j]);
			}
		}
		return bounds;
	}

	/**
	 * Get the number of point lists in this geometry
	 * @return the number of point lists in this geometry
	 */
	public int getPointListCount()
	{
		return m_aPointList.length;
	}

	/**
	 * Get an array of points from this geometry.
	 * The method sequences through the point list.
	 * Each time it returns the next point list in the geometry.
	 * When it reaches the end of this sequence it returns
	 * `null`.
	 * <code>rewind</code> is used to reset the method to the
	 * start of the sequence.
	 * <P>
	 * <b>Note:</b> this method returns values from the geometry
	 * passed to its last preceding call to <code>rewind</code>.
	 * If <code>rewind</code> has not been called for this geometry
	 * then this method will return the first point list in the geometry.
	 * @return the next point list in the geometry, or `null`
	 * if there are no more point lists to return.
	 */
	public PointList getNextPointList()
	{
		// Returns null once every list has been handed out, until rewind is called.
		if (m_curIndex == m_aPointList.length)
			return null;
		PointListImpl result = m_aPointList[m_curIndex++];
		// Each list is rewound as it is returned, so its points are read again from the start.
		result.rewind();
		return result;
	}

	/**
	 * Set the point list for this geometry.
	 * @param pointLists an array of <code>PointListImpl</code>
	 * holding point lists for this geometry
	 */
	public void setPointLists(PointListImpl[] pointLists)
	{
		setPointLists(pointLists, null);
	}
	
	/**
	 * Set the point list for this geometry.
	 * @param pointLists an array of <code>PointListImpl</code>
	 * holding point lists for this geometry (they are not copied)
	 * @param bounds the bounding rectangle for the geometry. 
	 * The actual bounds of the geometry will be lazy evaluated if bounds are `null`. 
	 */
	public void setPointLists(PointListImpl[] pointLists, DoubleRect bounds)
	{
		// The cursor is reset because the old position means nothing for the new array.
		m_curIndex = 0;
		m_aPointList = pointLists;
		// A null bounds makes getBounds compute them from the point lists.
		setBounds(bounds);
	}

	/**
	 * Rewind the sequence of point lists.
	 */
	public void rewind()
	{
		m_curIndex = 0;
	}

	/**
	 * Create a deep copy of the geometry
	 */
	public Geometry getCopy() throws Exception
	{
		return new VectorGeometryImpl(this);
	}
}
