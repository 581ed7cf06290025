package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

/**
 * A concrete implementation of <code>PointGeometry</code>
 * holding a single point.
 */
public class PointGeometryImpl extends GeometryImpl
	implements PointGeometry, Serializable
{
	/**
	 * The point's coordinates
	 */
	protected DoublePoint m_pt = new DoublePoint();
	
	/**
	 * Construct PointGeometryImpl with a type of Geometry.TYPE_POINT,
	 * a null coordinate system, and a point at 0,0.
	 */
	public PointGeometryImpl()
	{
		super(Geometry.TYPE_POINT, null, null);
	}

	/**
	 * Construct a PointGeometryImpl as a copy of another one.
	 * <P>
	 * Only the values for the properties defined in
	 * <code>PointGeometry</code> are copied.
	 *
	 * @param toCopy the PointGeometryImpl to copy
	 */
	public PointGeometryImpl(PointGeometryImpl toCopy)
	{
		super(toCopy);
		// The point gets its own copy so the two geometries stay independent.
		m_pt = new DoublePoint(toCopy.m_pt);
	}

	/**
	 * Construct a PointGeometryImpl with a type of Geometry.TYPE_POINT.
	 * Creates a PointGeometryImpl using the x and y values of a point.
	 * <P>
	 * The label point of the geometry will be null.
	 *
	 * @param pt the point for this geometry
	 * @param coordSys the coordinate system for this geometry
	 */
	public PointGeometryImpl(DoublePoint pt, CoordSys coordSys)
	{
		this(pt.x, pt.y, coordSys, null);
	}

	/**
	 * Construct a PointGeometryImpl with a type of Geometry.TYPE_POINT.
	 * Creates a PointGeometryImpl using the x and y values of a point.
	 *
	 * @param pt the point for this geometry
	 * @param coordSys the coordinate system for this geometry
	 * @param labelPt the point for labelling this geometry (can be `null`)
	 */
	public PointGeometryImpl(DoublePoint pt, CoordSys coordSys, DoublePoint labelPt)
	{
		this(pt.x, pt.y, coordSys, labelPt);
	}

	/**
	 * Construct a PointGeometryImpl with a type of Geometry.TYPE_POINT.
	 * Creates a PointGeometryImpl using the x and y values of a point.
	 * <P>
	 * The label point of the geometry will be null.
	 *
	 * @param x the x coordinate in its coordinate system
	 * @param y the y coordinate in its coordinate system
	 * @param coordSys the coordinate system for this geometry
	 */
	public PointGeometryImpl(double x, double y, CoordSys coordSys)
	{
		this(x, y, coordSys, null);
	}

	/**
	 * Construct a PointGeometryImpl with a type of Geometry.TYPE_POINT.
	 * Creates a PointGeometryImpl using the x and y values of a point.
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param coordSys the coordinate system for this geometry
	 * @param labelPt the point for labelling this geometry (can be `null`)
	 */
	public PointGeometryImpl(double x, double y, CoordSys coordSys, DoublePoint labelPt)
	{
		super(Geometry.TYPE_POINT, coordSys, labelPt);
		// setPoint writes into the existing m_pt and clears the bounds; pt.x and pt.y in the
		// delegating constructors throw on a null pt.
		setPoint(x, y);
	}

	/**
	 * Construct a PointGeometryImpl with a type of Geometry.TYPE_POINT.
	 * The geometry type is set to Geometry.TYPE_POINT.
	 *
	 * @param geometry the existing <code>PointGeometry</code> interface 
	 */
	public PointGeometryImpl(PointGeometry geometry) throws Exception
	{
		super(Geometry.TYPE_POINT, geometry.getCoordSys(), geometry.getLabelPoint(null));
		// Reads the source point into m_pt in place rather than keeping a reference to the
		// source's point.
		geometry.getPoint(m_pt);
	}

	/**
	 * Construct a PointGeometryImpl from another point geometry,
	 * transformed into the given coordinate system.
	 *
	 * @param geometry the existing <code>PointGeometry</code> interface
	 * @param coordSys the coordinate system for this geometry
	 */
	public PointGeometryImpl(PointGeometry geometry, CoordSys coordSys) throws Exception
	{
		// The label point starts null; set then takes it from the source geometry.
		super(Geometry.TYPE_POINT, coordSys, null);
		set(geometry, coordSys);
	}

	/**
	 * Reset this geometry to hold the point and label point of
	 * another geometry, transformed into the given coordinate system.
	 *
	 * @param geometry the existing <code>PointGeometry</code> interface
	 * @param coordSys the coordinate system for this geometry
	 */
	public void set(PointGeometry geometry, CoordSys coordSys) throws Exception
	{
		setCoordSys(coordSys);
		// A fresh point is requested so the transform below changes this copy and not the source
		// geometry.
		m_pt = geometry.getPoint(null);
		// Transforms from the source geometry's coordinate system into coordSys; the same
		// transform is reused for the label point.
		CoordTransform transform = new CoordTransform(geometry.getCoordSys(), coordSys);
		transform.forward(m_pt);
		// Bounds are cleared after the point moves, so getBounds recalculates them in the new
		// coordinate system.
		setBounds(null);
		// An existing label point object is reused as a buffer, but if the source has none, null
		// is returned and this geometry loses its label point.
		if (m_labelPoint == null)
			m_labelPoint = geometry.getLabelPoint(null);
		else
			m_labelPoint = geometry.getLabelPoint(m_labelPoint);
		if (m_labelPoint != null)
			transform.forward(m_labelPoint);
	}

	/**
	 * Get the bounding rectangle of this object
	 * @return the bounding rectangle of this object
	 */
	protected DoubleRect createBounds()
	{
		// A point has zero-size bounds, with both corners at the point itself.
		return new DoubleRect(m_pt, m_pt);
	}
	
	/**
	 * Gets the point for this object.
	 *
	 * @param pt the coordinates of the point are stored in this object
	 *           (if `null`, a new DoublePoint is created)
	 * @return a DoublePoint object with the point's coordinates
	 */
	public DoublePoint getPoint(DoublePoint pt)
	{
		// pt.set copies the coordinates, so the caller never holds a reference to m_pt.
		if (pt != null)
			pt.set(m_pt);
		else 
			pt = new DoublePoint(m_pt);
	
		return pt;
	}

	/**
	 * Sets this point as specified by the DoublePoint input object
	 * @param pt coordinates to set
	 */
	public void setPoint(DoublePoint pt)
	{
		setPoint(pt.x, pt.y);
	}

	/**
	 * Sets this point as specified by the x and y input parameters
	 * @param x the x coordinate to set
	 * @param y the y coordinate to set
	 */
	public void setPoint(double x, double y)
	{
		m_pt.x = x;
		m_pt.y = y;
		// The bounds depend on the point, so they are cleared to force recalculation.
		setBounds(null);
	}

	/**
	 * Create a deep copy of the point. The geometry type is set to Geometry.TYPE_POINT.
	 */
	public Geometry getCopy() throws Exception
	{
		return new PointGeometryImpl(this);
	}
}
