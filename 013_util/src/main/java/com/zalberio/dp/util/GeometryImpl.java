package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.Serializable;

/**
 * This is a base class for concrete implementations of <code>Geometry</code>.
 * Properties defined for <code>Geometry</code> are stored and retrieved.
 * Developers may extend <code>GeometryImpl</code> to implement concrete
 * <code>Geometry</code> types. However, it is recommended that developers
 * use one of the more concrete implementations that are provided:
 * <ul>
 * <li><code>PointGeometryImpl</code> to implement a single point;
 * <li><code>VectorGeometryImpl</code> to implement lines, regions, etc.
 * </ul>
 */
abstract public class GeometryImpl implements Geometry, Serializable
{
	/**
	 * This value may be used to test for a null geometry.
	 * <P>
	 * If a <code>Geometry</code> is null then its type
	 * may be <code>GEOMETRY_NULL</code>, or a reference
	 * to <code>GEOMETRY_NULL</code> may be assigned to the
	 * <code>Geometry</code> instance.
	 */
	// 5 is the type code of the null geometry
	final static public GeometryImpl GEOMETRY_NULL = new GeometryImpl(5, null, null)
	{
		/**
		 * A null geometry does not have a bounds.
		 * @return null
		 */
		protected DoubleRect createBounds() throws Exception
		{
			// createBounds returning null means getBounds retries it on every call and always
			// returns null for this instance.
			return null;
		}
		
		/**
		 * Returns a reference to <code>GEOMETRY_NULL</code>.
		 * @return this method will always return <code>GEOMETRY_NULL</code>
		 */
		public Geometry getCopy() throws Exception
		{
			// Returning the shared instance keeps identity checks against GEOMETRY_NULL true for
			// copies as well.
			return GEOMETRY_NULL;
		}
	};

	/** The type of geometry, as an integer */
	protected int m_type;
	/** The bounding rectangle of the geometry */
	protected DoubleRect m_bounds;
	/** The coordinate system for the geometry */
	protected CoordSys m_coordSys;
	/** The optional label point for the geometry */
	protected DoublePoint m_labelPoint;

	/**
	 * The only method you should extend to calculate
	 * the bounding rectangle of this geometry.
	 * <P>
	 * The value returned will be stored in <code>GeometryImpl.m_bounds</code>.
	 * @return the bounding rectangle for this geometry
	 */
	abstract protected DoubleRect createBounds()
		throws Exception;

	/**
	 * Construct <code>GeometryImpl</code> with null property values
	 */
	public GeometryImpl()
	{
	}

	/**
	 * Construct <code>GeometryImpl</code> as a copy of another one.
	 * <P>
	 * <b>Note:</b> only the values for properties defined in
	 * <code>Geometry</code> are copied.
	 * @param toCopy the <code>GeometryImpl</code> to copy
	 */
	public GeometryImpl(GeometryImpl toCopy)
	{
		// Fails before any field is read, so a null argument never yields a half-built copy.
		Verify.notNull(toCopy, "toCopy");

		m_type = toCopy.m_type;
		// Bounds and label point are copied so later edits to either geometry do not leak into the
		// other; a null in the source stays null here.
		if (toCopy.m_bounds != null)
			m_bounds = new DoubleRect(toCopy.m_bounds);
		// The coordinate system is shared by reference, not copied.
		m_coordSys = toCopy.m_coordSys;
		if (toCopy.m_labelPoint != null)
			m_labelPoint = new DoublePoint(toCopy.m_labelPoint);
	}

	/**
	 * Construct <code>GeometryImpl</code> with defined property values.
	 * <P>
	 * The bounds will be assigned a null value.
	 * @param type the type of geometry
	 * @param coordSys the coordinate system for this geometry
	 * @param labelPoint the label point for this geometry (may be null)
	 */
	public GeometryImpl(
			int type,
			CoordSys coordSys,
			DoublePoint labelPoint)
	{
		m_type = type;
		m_coordSys = coordSys;
		m_labelPoint = labelPoint;
	}


	/**
	 * Get the bounding rectangle for the geometry.
	 * <P>
	 * If the bounds has not already been calculated then this
	 * method calls <code>createBounds</code> to calculate it.
	 * @return the bounding rectangle for the geometry.
	 */
	public DoubleRect getBounds() throws Exception
	{
		// assume GeometryImpl data is immutable unless
		// m_bounds is explicitly set to null
		if (m_bounds == null)
			m_bounds = createBounds();
		// A null from createBounds is cached as null, so the next call calculates again.
		return m_bounds;
	}

	/**
	 * Set the bounding rectangle for the geometry.
	 * <P>
	 * <code>GeometryImpl</code> assumes that all of its data is immutable.
	 * <code>getBounds</code> will only call <code>createBounds</code> to
	 * calculate the bounding rectangle when it is <code>null</code>.
	 * @param bounds the bounding rectangle for the geometry.
	 */
	public void setBounds(DoubleRect bounds)
	{
		// Passing null makes the next getBounds recalculate; any non-null value is trusted as is
		// and never checked against the data.
		m_bounds = bounds;
	}

	/**
	 * Get the geometry type for the geometry (<code>TYPE_POINT</code> etc.).
	 * @return the geometry type for the geometry (<code>TYPE_POINT</code> etc.)
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * Set the geometry type for the geometry (<code>TYPE_POINT</code> etc.).
	 * @param type the geometry type
	 */
	public void setType(int type)
	{
		m_type = type;
	}

	/**
	 * Rewinds an iterated sequence of points.
	 * <p>
	 * This method is only applicable to subclasses of
	 * <code>Geometries</code> that provide a
	 * iterated sequence of points.</p>
	 * <P>
	 * <code>GeometryImpl</code> has no iterated sequence to rewind.
	 */
	public void rewind()
	{
	}

	/**
	 * Get the coordinate system for the geometry.
	 * @return the coordinate system for the geometry
	 */
	public CoordSys getCoordSys()
	{
		return m_coordSys;
	}
	
	/**
	 * Set the coordinate system for the geometry.
	 * @param coordSys the coordinate system for the geometry
	 */
	public void setCoordSys(CoordSys coordSys)
	{
		m_coordSys = coordSys;
	}

	/**
	 * Return the point used to label this <code>Geometry</code>.
	 * <P>
	 * If <code>pt</code> is not <code>null</code> then it will
	 * be updated and returned by this method. 
	 * Otherwise, the method will return a cloned 
	 * <code>DoublePoint</code> of the actual label point.
	 * The label point is expressed in the coordinate
	 * system this geometry is expressed in.
	 *
	 * @param pt can be set `null` to receive a copy of the label point
	 *
	 * @return the label point or `null` if there is none
	 */
	public DoublePoint getLabelPoint(DoublePoint pt)
	{
		DoublePoint result = null;

		if (m_labelPoint != null) {
			if (pt == null) {
				// With no caller buffer the stored point is cloned, so the caller cannot alter
				// this geometry through the returned object.
				result = (DoublePoint) m_labelPoint.clone();
			} else {
				// The caller's buffer is filled and returned; if there is no label point it is
				// left unchanged and null is returned.
				pt.set(m_labelPoint.x, m_labelPoint.y);
				result = pt;
			}
		}

		return result;
	}

	/**
	 * Set the label point.
	 * <p>
	 * Label points are expressed in the coordinate
	 * system this geometry is expressed in.
	 *
	 * @param pt can be set `null` if you do not want a label point
	 */
	public void setLabelPoint(DoublePoint pt)
	{
		// The point is stored by reference, so later changes to pt move this label point too.
		m_labelPoint = pt;
	}
}
