/*
 * Reads a multipoint record: its bounds, its point count, and then all of its coordinates. The
 * record is rejected when a filter rectangle misses its bounds. It is exposed as a single point
 * geometry: getPoint returns the first stored point, transformed to the target coordinate system.
 * The arrays are reused across records and grow only for a record with more points.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.io.LEByteBuffer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

class ShapeMultiPointGeometry extends ShapeGeometry implements PointGeometry
{
	/**
	 * Four bounds doubles (32 bytes) plus the point count int (4 bytes) make 36.
	 */
	private static final int BOUNDS_BYTES = 36;
	private DoubleRect bounds = new DoubleRect();
	/**
	 * Coordinates are interleaved as x, y.
	 */
	private double[] points = new double[2];
	private byte[] buffer = new byte[BOUNDS_BYTES];
	private LEByteBuffer byteBuffer = new LEByteBuffer(buffer);

	ShapeMultiPointGeometry(ShapeFile shapeFile, CoordSys coordSys)
	{
		super(shapeFile, coordSys);
	}

	ShapeMultiPointGeometry(ShapeMultiPointGeometry toCopy) throws Exception
	{
		super(toCopy);
		bounds = new DoubleRect(toCopy.bounds);
		points = new double[toCopy.points.length];
		System.arraycopy(toCopy.points, 0, points, 0, toCopy.points.length);
	}

	boolean readFromRecord(int type, ShapeRecordReader source, DoubleRect filterRect) throws IOException
	{
		source.getDataInput().readFully(buffer);
		byteBuffer.reset();
		bounds.set(byteBuffer.readDouble(), byteBuffer.readDouble(), byteBuffer.readDouble(), byteBuffer.readDouble());

		if (filterRect != null && !filterRect.intersects(bounds))
			return false;

		int numPts = byteBuffer.readInt();
		// Points follow the shape type and the bounds and count within the record content
		long contentBytes = (long) source.getContentLength() - 4 - BOUNDS_BYTES;
		// Example: content of 68 bytes leaves 28, which holds one 16-byte point; two points would
		// need 32 and are rejected.
		if (numPts < 0 || 16L * numPts > contentBytes)
			throw new ShapeFileException("Invalid point count " + numPts);
		int ptsNeeded = 2 * numPts;
		if (ptsNeeded > points.length)
			points = new double[ptsNeeded];
		source.readDoubles(points, ptsNeeded);
		bounds.set(points, 1);
		return true;
	}

	public int getType()
	{
		return 1;
	}

	/**
	 * The caller's buffer is filled when one is given, which avoids an allocation. In either case
	 * the point is transformed in place before it is returned.
	 */
	public DoublePoint getPoint(DoublePoint destPtbuf)
	{
		if (destPtbuf != null)
			destPtbuf.set(points, 0);
		else
			destPtbuf = new DoublePoint(points, 0);
		coordTransform.forward(destPtbuf);
		return destPtbuf;
	}

	DoubleRect getRecordBounds()
	{
		return bounds;
	}

	public void rewind()
	{
	}

	public Geometry getCopy() throws Exception
	{
		return new ShapeMultiPointGeometry(this);
	}

}
