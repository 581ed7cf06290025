package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;
import com.zalberio.util.Verify;

import java.io.Serializable;

/**
 * <code>PointListImpl</code> implements
 * <code>PointList</code>.
 */ 
public class PointListImpl implements PointList, Serializable
{
	/**
	 * The coordinates for this object
	 *
	 */
	public double[] m_pts;
 
	/**
	 * Index into m_pts, counting coordinates rather than points; it always advances by 2 per
	 * point.
	 */
	protected int m_curIndex = 0;
	protected CoordTransform m_transform;
	
	/**
	 * Create a point list implementation
	 */
	public PointListImpl()
	{
	}

	public PointListImpl(double[] pts)
	{
		// The array is kept, not copied, and holds x,y pairs.
		m_pts = pts;
	}

	public PointListImpl(PointListImpl toCopy)
	{
		Verify.notNull(toCopy, "toCopy");

		if (toCopy.m_pts != null) {
			// The coordinate array is deep copied, but the transform object is shared.
			m_pts = new double[toCopy.m_pts.length];
			System.arraycopy(toCopy.m_pts, 0, m_pts, 0, toCopy.m_pts.length);
		}
		m_transform = toCopy.m_transform;
	}

	/**
	 * Get the number of points in this point list
	 * @return the number of points in the point list
	 */
	public int getPointCount()
	{
		// m_pts holds x,y pairs, so 10 doubles give 5 points; throws if m_pts is null.
		return m_pts.length / 2;
	}
 
	/**
	 * Get an array of points from this point list.
	 * The method sequences through a point list: it 
	 * returns the next number of points in the point list.
	 * <code>rewind</code> is used to reset the method to the
	 * start of the sequence.
	 * <P>
	 * <b>Note:</b> this method returns values from the point list
	 * passed to its last preceding call to <code>rewind</code>.
	 * If <code>rewind</code> has not been called for this point list
	 * then this method will return the first points from the list.
	 * 
	 * @param dstPts an array to store the coordinates. The method
	 *               assumes that this array has enough space to store the
	 *               number of requested coordinates.
	 * @param dstPtsOffset the index where to start storing the points in 
	 *                     the output array.
	 * @param sizePt the number of points for which the coordinates will be fetched
	 */
	public void getNextPoints(double[] dstPts, int dstPtsOffset,
	                          int sizePt)
	{
		// Without a transform, coordinates are copied one at a time and the copy stops at the end
		// of the list, so asking for more points than remain fills only part of dstPts.
		if (m_transform == null) {
			
			int index = dstPtsOffset;
			int sizeCoordToCopy = 2 * sizePt;
			
			for (int i=0 ; (i<sizeCoordToCopy) && (m_curIndex<m_pts.length) ; i++) {
				dstPts[index++] = m_pts[m_curIndex++];
			}
			
		} else {
			
			// The request is capped at the points remaining, e.g. 6 coordinates left at index 4 of
			// 10 gives at most 3 points.
			sizePt = Math.min((m_pts.length-m_curIndex)/2, sizePt);
			m_transform.forward(m_pts, m_curIndex, dstPts, dstPtsOffset, sizePt);
			// The cursor is advanced by the capped count, so the next call continues right after
			// the transformed points.
			m_curIndex += 2 * sizePt;
			
		}
	}

	/**
	 * Set a coordinate transform for the point list.
	 * The transform is applied by subsequent calls to
	 * <code>getNextPoints</code>.
	 * @param transform an object of <code>CoordTransform</code> for
	 * transforming the coordinates within the point list.
	 */
	public void setCoordTransform(CoordTransform transform)
	{
		// Changes only the output of getNextPoints; m_pts itself is never rewritten.
		m_transform = transform;
	}
		
	/**
	 * Rewinds the point list to the first point. After
	 * the rewind, a subsequent call to <code>getNextPoints</code>
	 * will start with the first point of this point list.
	 */
	public void rewind()
	{
		m_curIndex = 0;
	}
}
