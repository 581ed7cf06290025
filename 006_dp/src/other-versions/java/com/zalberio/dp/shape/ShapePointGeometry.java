/*
 * Holds a single point record, read as two little-endian doubles x and y, and uses that point as a
 * zero-size bounding rectangle. readFromRecord ignores the filter rectangle and always reports
 * success, so any filtering of points falls to the caller, as ShapeSearchFeatureSet does. getPoint
 * hands out a transformed copy and leaves the stored point in file coordinates.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.io.LEByteBuffer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

class ShapePointGeometry extends ShapeGeometry implements PointGeometry
{
	private DoublePoint point = new DoublePoint();
	private DoubleRect bounds = new DoubleRect();
	/**
	 * Two 8-byte doubles make 16 bytes.
	 */
	private byte[] buffer = new byte[16];
	private LEByteBuffer byteBuffer = new LEByteBuffer(buffer);

	ShapePointGeometry(ShapeFile shapeFile, CoordSys coordSys)
	{
		super(shapeFile, coordSys);
	}

	ShapePointGeometry(ShapePointGeometry toCopy) throws Exception
	{
		super(toCopy);
		point = new DoublePoint(toCopy.point);
		bounds = new DoubleRect(toCopy.bounds);
	}

	boolean readFromRecord(int type, ShapeRecordReader source, DoubleRect filterRect) throws IOException
	{
		// The type argument is unused here; getType always reports 1.
		source.getDataInput().readFully(buffer);
		byteBuffer.reset();
		point.set(byteBuffer.readDouble(), byteBuffer.readDouble());
		bounds.set(point, point);
		return true;
	}

	public int getType()
	{
		return 1;
	}

	public DoublePoint getPoint(DoublePoint destPtbuf)
	{
		// The caller's buffer is reused when one is given; otherwise a new point is allocated.
		if (destPtbuf != null)
			destPtbuf.set(point);
		else
			destPtbuf = new DoublePoint(point);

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
		return new ShapePointGeometry(this);
	}

}
