package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import java.io.Serializable;

/**
 * A simple implementation of PointList which wraps an array of coordinates.
 * Stores the PointList as a 1-D array of x,y coord pairs.
 */
public class PointListImpl implements PointList, Serializable, Cloneable
{
	
	/**
	 * Index into m_pts of the next coordinate to hand out; always even after the transform path,
	 * and reset only by rewind().
	 */
	protected int readPosition = 0;
	protected CoordTransform coordTransform;


	/**
	 * Default constructor.
	 */
	public PointListImpl()
	{
		super();
	}

	/**
	 * Constructor that takes a 1D array of coordinates in X,Y pairs.
	 */
	public PointListImpl(double[] pts)
	{
		super();

		// The array is kept by reference, not copied, so later changes by the caller show through
		// this list.
		m_pts = pts;
	}
	/**
	 * Clones the PointList.<br>
	 * Like all shallow clone implementations, it assures that this and the clone
	 * operate independently of one another.<br>
	 * <br>
	 * This method will create a shallow clone of the PointList, such that the points
	 * are duplicated but the existing coordinate transform of the read point in parent is shared.<br>
	 * Deep clones are <b>not</b> supported for PointLists<br>
	 *
	 */
	public Object clone()
	{
		PointListImpl cloned = null;
		try
		{
			cloned = (PointListImpl)super.clone();
			// The coordinate array is duplicated so both lists read and change their own points;
			// readPosition is copied as it stands and coordTransform is shared.
			cloned.m_pts = m_pts.clone();
		}
		catch(CloneNotSupportedException e)
		{
			//no catch body
		}
		return(cloned);
	}
	/*
	 *  @see PointList#getPointCount()
	 */
	public int getPointCount()
	{
		// Counts whole x,y pairs only; an odd trailing value is ignored, e.g. 7 doubles give 3
		// points.
		return(m_pts.length/2);
	}

	/*
	 *  @see PointList#getNextPoints(double[], int, int)
	 */
	public void getNextPoints(double[] pts, int ofs, int numPts)
	{
		if(coordTransform==null)
		{
			//fill in the caller's coord array...
			for(int i=0, numRead = 2*numPts; i < numRead && readPosition < m_pts.length; i++, readPosition++)
			{
				pts[i + ofs] = m_pts[readPosition];
			}
		}
		else
		{
			//see how many points were asked for vs. how many are left...
			numPts = Math.min((m_pts.length - readPosition)/2, numPts);
			//transform an array the length of points asked for...
			coordTransform.forward(m_pts, readPosition, pts, ofs, numPts);
			//offset the read position by two time the number of points read
			readPosition +=  2 * numPts;
		}
	}

	/*
	 *  @see PointList#setCoordTransform(CoordTransform)
	 */
	public void setCoordTransform(CoordTransform transform)
	{
		coordTransform = transform;
	}

	
	/*
	 *  @see PointList#rewind()
	 */
	public void rewind()
	{
		readPosition = 0;
	}

	public double[] m_pts;

}
