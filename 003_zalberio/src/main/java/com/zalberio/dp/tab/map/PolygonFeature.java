/*
 * Reads a multi-ring poly record. A header in the object block gives flags, ring count, start
 * point, bounds and style bytes, and points to a separate data block that holds ring headers
 * followed by coordinates. readRecord parses the header and the ring headers, then rewinds.
 * Callers then alternate getNextPointList and getNextPoints, which read coordinates sequentially
 * from readerBlock while the offset field tracks the position, so each ring can be matched to its
 * header. writeRecord copies coordinates out of readerBlock, so readRecord must run first. All
 * iteration shares one read cursor, so rewind is needed before walking the rings again.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

final class PolygonFeature extends MapGeometry implements VectorGeometry, PointList
{
	/**
	 * Block that this object uses when reading.
	 */
	private BlockReader readerBlock;

	/**
	 * Similar to readerBlock, except that this one is used when writing.
	 */
	private BlockReader writerBlock;

	/**
	 * Ring headers are reused across records and the list never shrinks, so only the first
	 * ringCount entries belong to the current record.
	 */
	private ArrayList rings = new ArrayList();

	private int style; // Style index
	private int style2; // Line style index
	private IntRect bounds = new IntRect();
	private IntPoint startPoint = new IntPoint();
	private Rendition rendition = new RenditionImpl();
	private int currentRing;
	private int pointsRead;
	private int offset; // Current read offset in the data block
	private int blockLength;
	private int ringCount; // Total number of rings
	private int geometryType; // Returned by getType
	private int dataSize;
	private boolean closed;
	private boolean relativeCoords;
	private boolean hasRingCounts;
	private boolean compactCoords;
	private IntPoint origin;
	private PolygonRing currentRingObj; // Set by getNextPointList

	PolygonFeature(MapFile mapFile, CoordSys cs)
	{
		super(mapFile, cs);
	}

	void readRecord(int t, BlockReader input) throws IOException
	{
		super.readRecord(t, input);
		// Each pair of codes sets the value getType returns and whether ring headers are present
		// and compact; codes 7 and 8 carry no ring headers and hold a single ring.
		switch (t)
		{
		case 7:
		case 8:
			geometryType = 2;
			hasRingCounts = false;
			compactCoords = false;
			break;
		case 13:
		case 14:
			geometryType = 3;
			hasRingCounts = compactCoords = true;
			break;
		case 37:
		case 38:
			geometryType = 2;
			hasRingCounts = true;
			compactCoords = true;
			break;
		case 46:
		case 47:
			geometryType = 3;
			hasRingCounts = true;
			compactCoords = false;
			break;
		case 49:
		case 50:
			geometryType = 2;
			hasRingCounts = true;
			compactCoords = false;
			break;
		default:
			throw new MapFileException("Invalid poly geometry type");
		}

		// Read the object header
		int dataOffset = input.readInt();
		dataSize = input.readInt();
		// The top bit flags a closed shape, and only the low 23 bits are kept as the size, e.g.
		// 0x80000010 gives closed and a size of 16.
		closed = (dataSize & 0x80000000) != 0;
		dataSize &= 0x7FFFFF;
		ringCount = hasRingCounts ? input.readShort() : 1;
		if (ringCount < 0)
			throw new MapFileException("Invalid ring count");

		// Get the bounds and reference point
		if (isMod3Equal1(t))
		{
			// These two offsets precede the origin, so the start point can only be built once the
			// origin has been read.
			short offX = input.readShort();
			short offY = input.readShort();
			relativeCoords = true;
			if (origin == null)
			{
				origin = new IntPoint();
			}
			origin.read(input);
			startPoint.set(offX, offY, origin);
			bounds.read(input, origin);
		}
		else
		{
			relativeCoords = false;
			startPoint.read(input);
			bounds.read(input);
		}

		// Read the styles
		style = input.readUnsignedByte();
		rendition.set(mapFile.getPointRendition(style));
		// Only type 3 geometries carry a second style byte.
		if (geometryType == 3)
		{
			style2 = input.readUnsignedByte();
			rendition.merge(mapFile.getLineRendition(style2));
		}
		// Set up the offset to the initial record
		if (readerBlock == null)
			readerBlock = new BlockReader(mapFile);
		readerBlock.seek(dataOffset);
		if (readerBlock.getType() != 3)
			throw new MapFileException("Invalid data block");

		// Read the ring headers, reusing ring objects from earlier records
		PolygonRing ring;
		for (int a = 0; a < ringCount; a++)
		{
			if (a < rings.size())
			{
				ring = (PolygonRing) rings.get(a);
			}
			else
			{
				ring = new PolygonRing();
				rings.add(ring);
			}
			if (hasRingCounts)
			{
				ring.read((DataInput) readerBlock);
				// A ring holds at most one point per 4 bytes (relative) or 8 bytes (absolute) of
				// data, e.g. a size of 400 allows at most 100 relative points.
				if (ring.pointCount < 0 || ring.pointCount > dataSize / (relativeCoords ? 4 : 8))
					throw new MapFileException("Invalid ring point count");
			}
			else
			{
				// The single ring takes all the data, so its count is the data size divided by the
				// bytes per point.
				ring.pointCount = dataSize / (isMod3Equal1(t) ? 4 : 8);
			}
		}
		// Saved as the position that rewind seeks back to before any coordinates are read.
		blockLength = readerBlock.getSize();
		rewind();
	}

	void writeRecord(BlockReader output) throws IOException
	{
		int dataOffset, size = 0;
		super.writeRecord(output);
		if (writerBlock == null)
			writerBlock = new BlockReader(mapFile);
		dataOffset = output.getOffset();
		// Offset 0 means no data block exists yet, so a fresh one is allocated, reserved and
		// linked from the record before anything is written to it.
		if (dataOffset == 0)
		{
			// Whole record is new
			dataOffset = mapFile.allocateBlock();
			output.reserve(dataOffset);
			output.writeOffset(dataOffset);
			writerBlock.allocate(3, dataOffset);
		}
		else
		{
			writerBlock.seek(dataOffset);
			if (writerBlock.getType() != 3)
				throw new MapFileException("Invalid data block");
			writerBlock.setCapacity(writerBlock.getCapacity());
		}
		output.writeInt(writerBlock.getSize());
		size = dataSize;
		// Puts back the closed flag that readRecord stripped.
		if (closed)
			size |= 0x80000000;
		output.writeInt(size);

		// Write out ring data
		if (hasRingCounts)
			output.writeShort(ringCount);
		if (isMod3Equal1(type))
		{
			startPoint.write(output, origin);
			origin.write(output);
			bounds.write(output, origin);
		}
		else
		{
			startPoint.write(output);
			bounds.write(output);
		}
		output.writeByte(style);
		if (geometryType == 3)
		{
			output.writeByte(style2);
		}
		if (hasRingCounts)
		{
			for (int a = 0; a < ringCount; a++)
			{
				PolygonRing ring = (PolygonRing) rings.get(a);
				ring.write(writerBlock);
			}
		}
		// Now write the actual point data
		rewind();
		int maxSize = 0;
		for (int a = 0; a < ringCount; a++)
		{
			PolygonRing ring = (PolygonRing) rings.get(a);
			// Counts 24 header bytes plus 8 bytes per point for each ring, e.g. a ring of 10
			// points gives 104.
			int ringSize = 8 * 3 + ring.pointCount * 8; // Ring header +
														// data
			maxSize += ringSize;

			for (int b = 0; b < ring.pointCount; b++)
			{
				if (relativeCoords)
				{
					writerBlock.writeShort(readerBlock.readShort());
					writerBlock.writeShort(readerBlock.readShort());
				}
				else
				{
					writerBlock.writeInt(readerBlock.readInt());
					writerBlock.writeInt(readerBlock.readInt());
				}
			}
		}
		// Leaves the read cursor at the start again, so iteration after writing begins with the
		// first ring.
		rewind();
		// Terminate this block
		writerBlock.flush();
		output.writeOffset(writerBlock.getBlockOffset());
		// Track the largest coordinate data size in the map file
		if (mapFile.maxCoordBufferSize < maxSize)
			mapFile.maxCoordBufferSize = maxSize;
		return;
	}

	// Use the compact type when the bounds fit in 16-bit offsets
	void updateType(IntPoint point)
	{
		IntRect rect = getIntBounds();
		// Example: bounds 70000 units wide fail this test, so the full type is chosen.
		if (rect.width() < 65535 && rect.height() < 65535)
		{
			type = MapGeometry.toCompactType(type);
		}
		else
		{
			type = MapGeometry.toFullType(type);
		}
	}

	public int getType()
	{
		return geometryType;
	}

	public int getPointListCount()
	{
		return ringCount;
	}

	public PointList getNextPointList() throws IOException
	{
		// After rewind currentRing is -1, so a record with 2 rings allows two calls and returns
		// null on the third.
		if (currentRing >= this.ringCount - 1)
			return null;
		// Points left unread in the current ring are skipped so that the read cursor reaches the
		// next ring's data.
		if (currentRing >= 0)
			skipPoints(currentRingObj.pointCount - pointsRead);
		currentRing++;
		pointsRead = 0;

		if (hasRingCounts)
		{
			currentRingObj = null;
			for (int a = 0; a < ringCount; a++)
			{
				PolygonRing ring = (PolygonRing) rings.get(a);
				// The header whose data offset equals the running offset is the next ring; if none
				// matches, the cursor and the headers disagree.
				if (ring.ringOffset == offset)
				{
					currentRingObj = ring;
					break;
				}
			}
			if (currentRingObj == null)
				throw new MapFileException("Can't find CurOffset");
			return this;
		}
		else
		{
			currentRingObj = (PolygonRing) rings.get(currentRing);
			return this;
		}
	}

	/**
	 * Only valid after getNextPointList has returned a ring, since that is where currentRingObj is
	 * set.
	 */
	public int getPointCount()
	{
		return currentRingObj.pointCount;
	}

	public void getNextPoints(double points[], int offset, int count) throws IOException
	{
		// pointsRead is raised before the check, so an overlong request throws without reading
		// anything.
		pointsRead += count;
		if (pointsRead > currentRingObj.pointCount)
			throw new MapFileException("Tried to get too many points.");
		BlockReader data = readerBlock;
		int x, y;
		// Relative coordinates are 16-bit offsets added to the origin, e.g. origin (1000, 2000)
		// and offsets (5, -3) give (1005, 1997).
		if (relativeCoords)
		{
			x = origin.x;
			y = origin.y;
			for (int a = offset, len = offset + count * 2; a < len;)
			{
				points[a++] = x + data.readShort();
				points[a++] = y + data.readShort();
			}
		}
		else
		{
			for (int a = offset, len = offset + count * 2; a < len;)
			{
				points[a++] = data.readInt();
				points[a++] = data.readInt();
			}
		}
		// The parameter named offset shadows the field, so this.offset is used to advance the
		// running data offset by 4 or 8 bytes per point.
		this.offset += count * (relativeCoords ? 4 : 8);
		transform.forward(points, offset, count);
		return;
	}

	/**
	 * Passes over points without returning them, keeping pointsRead, the read cursor and offset in
	 * step just as getNextPoints does.
	 */
	private void skipPoints(int count) throws IOException
	{
		pointsRead += count;
		if (pointsRead > currentRingObj.pointCount)
			throw new MapFileException("Tried to skip too many points.");
		for (int a = 0; a < count; a++)
		{
			if (relativeCoords)
			{
				readerBlock.readShort();
				readerBlock.readShort();
			}
			else
			{
				readerBlock.readInt();
				readerBlock.readInt();
			}
		}
		offset += count * (relativeCoords ? 4 : 8);
		return;
	}

	Rendition getRendition()
	{
		return rendition;
	}

	boolean isClosed()
	{
		return closed;
	}

	IntRect getIntBounds()
	{
		return bounds;
	}

	public DoublePoint getLabelPoint(DoublePoint dest)
	{
		// Hidden geometries and type 2 geometries have no label point; otherwise the label sits at
		// the record's start point.
		if (!isVisible() || geometryType == 2)
			return null;
		if (dest == null)
		{
			dest = new DoublePoint();
		}
		dest.set(startPoint);
		transform.forward(dest);
		return dest;
	}

	public void rewind() throws IOException
	{
		currentRing = -1;
		// The running offset starts past the ring headers at 24 bytes each when compact and 28
		// otherwise, e.g. three compact rings give 72, which getNextPointList then expects as the
		// first ring's stored data offset.
		offset = ringCount * (compactCoords ? 24 : 28);
		readerBlock.seek(blockLength);
		return;
	}

	/**
	 * These accessors let PolygonRing choose field widths and the origin from its enclosing
	 * record.
	 */
	static final boolean hasCompactCoords(PolygonFeature g)
	{
		return g.compactCoords;
	}

	static final boolean hasRelativeCoords(PolygonFeature g)
	{
		return g.relativeCoords;
	}

	static final IntPoint getOrigin(PolygonFeature g)
	{
		return g.origin;
	}

	/**
	 * Header of one ring: point count, flag, bounds and data offset.
	 */
	private class PolygonRing
	{
		int pointCount;
		short ringFlag;
		IntRect ringBounds;
		int ringOffset;

		private final PolygonFeature polygon;

		{
			ringBounds = new IntRect();
			polygon = PolygonFeature.this;
		}

		void read(DataInput input) throws IOException
		{
			// Compact records store the point count in 16 bits and others in 32.
			if (PolygonFeature.hasCompactCoords(this.polygon))
			{
				pointCount = input.readShort();
			}
			else
			{
				pointCount = input.readInt();
			}
			ringFlag = input.readShort();
			// Ring bounds use the same relative or absolute form as the record's coordinates.
			if (PolygonFeature.hasRelativeCoords(this.polygon))
			{
				ringBounds.read(input, PolygonFeature.getOrigin(this.polygon));
			}
			else
			{
				ringBounds.read(input);
			}
			ringOffset = input.readInt();
		}

		void write(DataOutput output) throws IOException
		{
			// Mirrors read field for field, so a written header reads back unchanged.
			if (PolygonFeature.hasCompactCoords(this.polygon))
			{
				output.writeShort(pointCount);
			}
			else
			{
				output.writeInt(pointCount);
			}
			output.writeShort(ringFlag);
			if (PolygonFeature.hasRelativeCoords(this.polygon))
			{
				ringBounds.write(output, PolygonFeature.getOrigin(this.polygon));
			}
			else
			{
				ringBounds.write(output);
			}
			output.writeInt(ringOffset);
		}
	}
}
