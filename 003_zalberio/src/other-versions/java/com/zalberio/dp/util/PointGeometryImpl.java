package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

public class PointGeometryImpl extends GeometryImpl implements PointGeometry, Serializable
{
	protected DoublePoint point;

	/**
	 * Constructor for a point in Euclidean coordinate space (i.e., no coordinate system,
	 * and no label point).
	 */
	public PointGeometryImpl()
	{
		// Type 1 is passed for every point constructor.
		super(1, null, null);
		point = new DoublePoint();
	}

	/**
	 * Constructor for a point in the given coordinate system, with no label point.
	 *
	 * @param point A <code>DoublePoint</code> object; its x and y attributes specify the point.
	 * @param coordSys The coordinate system in which the point is represented.
	 */
	public PointGeometryImpl(DoublePoint point, CoordSys coordSys)
	{
		this(point.x, point.y, coordSys, null);
	}

	/**
	 * Full constructor for a point.
	 *
	 * @param point A <code>DoublePoint</code> object; its x and y attributes specify the point.
	 * @param coordSys The coordinate system in which the point is represented.
	 * @param labelPoint The point at which to label the point.  Specify <code>null</code> if no
	 * label is desired.
	 */
	public PointGeometryImpl(DoublePoint point, CoordSys coordSys, DoublePoint labelPoint)
	{
		this(point.x, point.y, coordSys, labelPoint);
	}

	/**
	 * Constructor for a point in the given coordinate system, with no label point.
	 *
	 * @param x The x value of the point.
	 * @param y The y value of the point.
	 * @param coordSys The coordinate system in which the point is represented.
	 */
	public PointGeometryImpl(double x, double y, CoordSys coordSys)
	{
		this(x, y, coordSys, null);
	}

	/**
	 * Full constructor for a point.
	 *
	 * @param x The x value of the point.
	 * @param y The y value of the point.
	 * @param coordSys The coordinate system in which the point is represented.
	 * @param labelPoint The point at which to label the point.  Specify <code>null</code> if no
	 * label is desired.
	 */
	public PointGeometryImpl(double x, double y, CoordSys coordSys, DoublePoint labelPoint)
	{
		super(1, coordSys, labelPoint);
		point = new DoublePoint();
		setPoint(x, y);
	}

	/**
	 * Constructor for a point using another <code>PointGeometry</code> object.
	 *
	 * @param geometry The other <code>PointGeometry</code> object.
	 */
	public PointGeometryImpl(PointGeometry geometry) throws Exception
	{
		// getLabelPoint(null) returns a copy, so this point does not share a label point with the
		// source.
		super(1, geometry.getCoordSys(), geometry.getLabelPoint(null));
		point = new DoublePoint();
		geometry.getPoint(point);
	}

	/**
	 * Constructor for a point using another <code>PointGeometry</code> object but transformed to
	 * the given coordinate system.
	 *
	 * @param geometry The other <code>PointGeometry</code> object.
	 * @param coordSys The coordinate system in which the point is represented.
	 */
	public PointGeometryImpl(PointGeometry geometry, CoordSys coordSys) throws Exception
	{
		super(1, coordSys, null);
		point = new DoublePoint();
		set(geometry, coordSys);
	}

	/**
	 * Uses the given point geometry to set this point geometry but converted to the given coordinate system.
	 *
	 * @param geometry The point geometry to set this point geometry to.
	 * @param coordSys The coordinate system in which the point is represented.
	 */
	public void set(PointGeometry geometry, CoordSys coordSys) throws Exception
	{
		setCoordSys(coordSys);
		// Takes a fresh copy of the source point so the transform does not change the source
		// geometry.
		point = geometry.getPoint(null);
		CoordTransform coordTrans = new CoordTransform(geometry.getCoordSys(), coordSys);
		coordTrans.forward(point);
		clearBounds();
		if (labelPoint == null)
		{
			labelPoint = geometry.getLabelPoint(null);
		}
		else
		{
			// Reuses the existing label point object, which then holds the source's label point
			// before it is transformed.
			labelPoint = geometry.getLabelPoint(labelPoint);
		}
		if (labelPoint != null)
		{
			coordTrans.forward(labelPoint);
		}
	}

	/**
	 * Returns a copy of this <code>PointGeometry</code> object.
	 *
	 * @return A copy of this <code>PointGeometry</code> object.
	 */
	public Object clone()
	{
		PointGeometryImpl clonePoint = (PointGeometryImpl)super.clone();
		// Deep copies the point so the clone and the original can be moved independently.
		clonePoint.point = (DoublePoint)clonePoint.point.clone();
		return clonePoint;
	}

	protected DoubleRect computeBounds()
	{
		return new DoubleRect(point, point);
	}

	/**
	 * Returns the point coordinate of this <code>PointGeometry</code> object.  If a
	 * <code>DoublePoint</code> is supplied, it is updated and then returned.  Otherwise, a
	 * new <code>DoublePoint</code> object is created and returned.
	 *
	 * @param point An optional <code>DoublePoint</code> object that is updated with the point
	 * coordinate and then returned.
	 * @return A <code>DoublePoint</code> object giving the point coordinate.
	 */
	public DoublePoint getPoint(DoublePoint point)
	{
		if (point != null)
		{
			point.set(this.point);
		}
		else
		{
			point = new DoublePoint(this.point);
		}
		return point;
	}

	public void setPoint(DoublePoint point)
	{
		setPoint(point.x, point.y);
	}

	public void setPoint(double x, double y)
	{
		point.x = x;
		point.y = y;
		// Clearing the cached bounds makes getBounds recompute them from the new position.
		clearBounds();
	}
}
