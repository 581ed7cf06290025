package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

/**
 * Superclass for other concrete Geometry classes.
 *
 */
public abstract class GeometryImpl implements Geometry, Serializable, Cloneable
{
	protected int type;
	protected DoubleRect bounds;
	protected CoordSys coordSys;
	protected DoublePoint labelPoint;

	//<editor-fold defaultstate="collapsed" desc=" Constructors ">

	/**
	 * Constructs a GeometryImpl
	 */
	public GeometryImpl()
	{
	}

	/**
	 * Construct a GeometryImpl with the specified type,coordinate system and label point.
	 *
	 * @param type one of TYPE_POINT, TYPE_LINE, TYPE_REGION or TYPE_RASTER.
	 * @param coordSys the coordinate system in which this geometry will be returned.
	 * @param labelPoint the label point for this geometry.
	 */
	public GeometryImpl(int type, CoordSys coordSys, DoublePoint labelPoint)
	{
		this.type = type;
		this.coordSys = coordSys;
		this.labelPoint = labelPoint;
	}

//</editor-fold>

	/**
	 * The default clone method incorporates the properties constant for all geometry types.
	 *
	 * @return a clone of the geometry
	 */
	public Object clone()
	{
		GeometryImpl g = null;
		try
		{
			// The shallow copy shares coordSys with the original; bounds and labelPoint get their
			// own copies.
			g = (GeometryImpl)super.clone();
			if (g.bounds != null)
			{
				g.bounds = (DoubleRect)g.bounds.clone();
			}
			if (g.labelPoint != null)
			{
				g.labelPoint = (DoublePoint)g.labelPoint.clone();
			}
		}
		catch (CloneNotSupportedException cnse)
		{
		}

		return g;
	}

	protected abstract DoubleRect computeBounds() throws Exception;

	/**
	 * Retrieves the bounding rectangle for this geometry in the associated
	 * coordinate system
	 *
	 * @return DoubleRect for this geometry.
	 */
	public DoubleRect getBounds() throws Exception
	{
		// Bounds are computed lazily and cached; subclasses must call clearBounds when the shape
		// changes.
		if (bounds == null)
		{
			bounds = computeBounds();
		}
		return bounds;
	}

	/**
	 * Clears the current bounding rect setting
	 */
	protected void clearBounds()
	{
		bounds = null;
	}

	/**
	 * Retrieves the geometry type
	 *
	 * @return geometry type: TYPE_POINT, TYPE_LINE, TYPE_REGION or TYPE_RASTER
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the geometry type
	 *
	 * @param type geometry type: TYPE_POINT, TYPE_LINE, TYPE_REGION or TYPE_RASTER
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Does nothing for this geometry.
     */
	public void rewind()
	{
	}

    /**
     * Retrieves the CoordSys for this instance of the Geometry.
     *
     * @return CoordSys for this Geometry.
     */
    public CoordSys getCoordSys()
	{
		return coordSys;
	}

	public void setCoordSys(CoordSys coordSys)
	{
		this.coordSys = coordSys;
	}

	/**
	 * Retrieves the label for this Geometry.
	 *
	 * If you supply a DoublePoint for the label, it gets updated with the label point
	 * and returned to you.   If you don't supply one then a new one is created and
	 * returned.
	 *
	 * @param label DoublePoint to update.
	 * @return DoublePoint with updated label point.
	 */
	public DoublePoint getLabelPoint(DoublePoint label)
	{
		// Returns null when there is no label point, even if a point to fill was passed in.
		DoublePoint ret = null;
		if (labelPoint != null)
		{
			if (label == null)
			{
				// A copy is returned so callers cannot change this geometry's label point.
				ret = (DoublePoint)labelPoint.clone();
			}
			else
			{
				label.set(labelPoint.x, labelPoint.y);
				ret = label;
			}
		}
		return ret;
	}

	/**
	 * Set the label position for this geometry.
	 */
	public void setLabelPoint(DoublePoint labelPoint)
	{
		this.labelPoint = labelPoint;
	}
}
