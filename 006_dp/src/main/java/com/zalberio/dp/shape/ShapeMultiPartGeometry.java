/*
 * Holds one polyline or polygon record: its bounds, its part start indexes, and all of its point
 * coordinates, read in one pass by readFromRecord. Callers walk the parts with getNextPointList,
 * which returns this same object set on the next part. They then pull that part's points with
 * getNextPoints, which transforms the points to the target coordinate system while copying them
 * out. readFromRecord and the copy constructor both call rewind, so that each walk starts at the
 * first part. The buffers are reused across records and grow only when a record needs more room.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.io.LEByteBuffer;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

class ShapeMultiPartGeometry extends ShapeGeometry implements VectorGeometry, PointList
{
	/**
	 * Four bounds doubles (32 bytes) plus the part count and point count ints (8 bytes) make 40.
	 */
	private static final int BOUNDS_AND_COUNTS_SIZE = 40;
	private int geometryType;
	private DoubleRect bounds = new DoubleRect();
	private int partCount;
	private int pointCount;
	private int currentPart;
	private int partPointCount;
	private int pointsRead;
	/**
	 * Holds partCount start indexes followed by a sentinel equal to pointCount, so each part's
	 * length is the next start minus its own.
	 */
	private int[] partStarts = new int[10];
	private byte[] buffer = new byte[64];
	private LEByteBuffer byteBuffer = new LEByteBuffer(buffer);
	/**
	 * Coordinates are interleaved as x, y, so point i sits at indexes 2i and 2i+1.
	 */
	private double[] points = new double[50];
	/**
	 * The index into points of the next point of the current part.
	 */
	private int pointOffset;

	ShapeMultiPartGeometry(ShapeFile shapeFile, CoordSys coordSys)
	{
		super(shapeFile, coordSys);
	}

	public ShapeMultiPartGeometry(ShapeMultiPartGeometry toCopy) throws Exception
	{
		super(toCopy);
		geometryType = toCopy.geometryType;
		bounds = new DoubleRect(toCopy.bounds);
		partCount = toCopy.partCount;
		pointCount = toCopy.pointCount;
		partStarts = new int[toCopy.partStarts.length];
		System.arraycopy(toCopy.partStarts, 0, partStarts, 0, toCopy.partStarts.length);
		points = new double[toCopy.points.length];
		System.arraycopy(toCopy.points, 0, points, 0, toCopy.points.length);
		// The arrays are copied whole, and the part walk is then reset, so the copy starts at the
		// first part whatever state the source was in.
		rewind();
	}

	boolean readFromRecord(int type, ShapeRecordReader source, DoubleRect filterRect) throws IOException
	{
		geometryType = type;

		source.getDataInput().readFully(buffer, 0, BOUNDS_AND_COUNTS_SIZE);

		byteBuffer.reset();
		bounds.set(byteBuffer.readDouble(), byteBuffer.readDouble(), byteBuffer.readDouble(), byteBuffer.readDouble());

		// Returning here skips the counts, parts and points, which leaves the stream mid-record.
		if (filterRect != null && !filterRect.intersects(bounds))
			return false;

		partCount = byteBuffer.readInt();
		pointCount = byteBuffer.readInt();

		// Parts and points follow the shape type and the bounds and counts within the record content
		long contentBytes = (long) source.getContentLength() - 4 - BOUNDS_AND_COUNTS_SIZE;
		// Long arithmetic keeps huge counts from overflowing. Example: content of 100 bytes leaves
		// 56; one part and three points need 4 + 48 = 52 and pass, while four points would need 68
		// and are rejected.
		if (partCount < 0 || pointCount < 0 || 4L * partCount + 16L * pointCount > contentBytes)
			throw new ShapeFileException("Invalid part or point count");

		// The extra slot holds the sentinel.
		if (partStarts.length < partCount + 1)
			partStarts = new int[partCount + 1];
		int bytesRequired = partCount * 4;
		if (bytesRequired > buffer.length)
		{
			buffer = new byte[bytesRequired];
			byteBuffer.setBuffer(buffer);
		}
		source.getDataInput().readFully(buffer, 0, bytesRequired);
		byteBuffer.reset();
		for (int i = 0; i < partCount; i++)
		{
			partStarts[i] = byteBuffer.readInt();
			// Each start must lie in 0..pointCount and must not be smaller than the one before, so
			// every part length computed later is non-negative and within the points array. Equal
			// starts give an empty part.
			if (partStarts[i] < 0 || partStarts[i] > pointCount || (i > 0 && partStarts[i] < partStarts[i - 1]))
				throw new ShapeFileException("Invalid part start " + partStarts[i]);
		}
		partStarts[partCount] = pointCount;
		int numDoublesRequired = 2 * pointCount;
		if (numDoublesRequired > points.length)
			points = new double[numDoublesRequired];
		source.readDoubles(points, numDoublesRequired);

		rewind();

		return true;
	}

	public int getType()
	{
		return geometryType;
	}

	public int getPointListCount()
	{
		return partCount;
	}

	public PointList getNextPointList() throws IOException
	{
		// currentPart is -1 after rewind, so the first call moves to part 0. With two parts, calls
		// return part 0, then part 1, then null. With zero parts, the first call returns null.
		if (currentPart >= partCount - 1)
			return null;
		currentPart++;
		// Example: partStarts {0, 3, 5} with 5 points gives part 1 two points.
		partPointCount = partStarts[currentPart + 1] - partStarts[currentPart];
		pointsRead = 0;
		// The offset is doubled because each point takes two doubles.
		pointOffset = partStarts[currentPart] * 2;
		return this;
	}

	public int getPointCount()
	{
		return partPointCount;
	}

	public void getNextPoints(double[] dest, int offset, int numPts) throws IOException
	{
		// A part's points may be pulled over several calls, but their total may not exceed
		// partPointCount.
		pointsRead += numPts;
		if (pointsRead > partPointCount)
			throw new ShapeFileException("Tried to get too many points.");
		// Transforms numPts x, y pairs from points at pointOffset into dest at offset.
		coordTransform.forward(points, pointOffset, dest, offset, numPts);
		pointOffset += numPts * 2;
	}

	DoubleRect getRecordBounds()
	{
		// The bounds are in the file's coordinate system; getBounds in the base class transforms a
		// copy of them.
		return bounds;
	}

	public void rewind()
	{
		currentPart = -1;
	}

	public Geometry getCopy() throws Exception
	{
		return new ShapeMultiPartGeometry(this);
	}

}
