package com.zalberio.tab.geom;

import com.zalberio.dp.PointList;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.io.map.MAPFile;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.PrioritizeDouble;
import com.zalberio.util.io.MIByteBuffer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

abstract public class PolyGeometry extends AbstractGeometry
{
	private int m_dataOffset; // offset of the first data block
	private int m_numBytes = -1;
	private int m_numPointLists = 0;
	private IntPoint m_centroid = null;
	private DoublePoint m_userCentroid = null;
	private IntPoint m_basePoint;
	private IntRect m_bounds = new IntRect();
	private Pen m_pen = null;
	private Brush m_brush = null;
	private int m_type;
	private List m_pointListInfos = new ArrayList();
	private boolean m_bSmooth = false;
	private boolean m_bUseBasePoint = false;
	/**
	 * m_bMultiPointList indicates whether the geometry consists of
	 * multiple point lists; it is false for internal types 7 and 8.
	 * (This value cannot be read from the file. It must be calculated
	 * from the internal geometry type.)
	 */
	private boolean m_bMultiPointList = true;
	private boolean m_bShortNumPoints = false;
	private Iterator m_pointListIter = null;
	private boolean m_bReadDataBlocks = false;
	private MIByteBuffer m_buffer = null;

	/*
	 * This class saves information about a point list.
	 */
	protected final class PointListInfo implements Comparable
	{
		private int m_numPoints = 0;
		private short m_within = 0; // for regions

		/**
		 * Bounding rectangle of the point list in file units (m_basePoint has been added).
		 */
		private IntRect m_plBounds = new IntRect();
		private int m_offset = 0;
		private double[] m_points;

		protected PointListInfo()
		{
		}

		protected PointListInfo(double[] pts)
		{
			m_points = pts;
			m_numPoints = m_points.length / 2;
			m_plBounds.initBounds();
			IntPoint pt = new IntPoint();
			for (int i = 0; i < m_points.length; i += 2)
			{
				pt.set(m_points[i], m_points[i+1]);
				m_plBounds.merge(pt);
			}
		}

		protected PointListInfo(PointListInfo src)
		{
			m_numPoints = src.m_numPoints;
			m_within = src.m_within;
			m_plBounds = new IntRect(src.m_plBounds);
			m_points = new double[src.m_points.length];
			System.arraycopy(src.m_points, 0, m_points, 0, src.m_points.length);
		}

		void read(DataBlock block)
		{
			if (m_bShortNumPoints)
				m_numPoints = block.getShort();
			else
				m_numPoints = block.getInt();
			m_within = block.getShort();
			if (m_bUseBasePoint)
				m_plBounds.set(block.getShort() + m_basePoint.x,
									block.getShort() + m_basePoint.y,
									block.getShort() + m_basePoint.x,
									block.getShort() + m_basePoint.y);
			else
				m_plBounds.set(block.getInt(), block.getInt(), block.getInt(), block.getInt());
			m_offset = block.getInt();
		}

		void write(DataBlock block)
		{
			if (m_bShortNumPoints)
				block.putShort((short)m_numPoints);
			else
				block.putInt(m_numPoints);
			block.putShort(m_within);
			if (m_bUseBasePoint)
			{
				block.putShort((short)(m_plBounds.xmin - m_basePoint.x));
				block.putShort((short)(m_plBounds.ymin - m_basePoint.y));
				block.putShort((short)(m_plBounds.xmax - m_basePoint.x));
				block.putShort((short)(m_plBounds.ymax - m_basePoint.y));
			}
			else
			{
				block.putInt(m_plBounds.xmin);
				block.putInt(m_plBounds.ymin);
				block.putInt(m_plBounds.xmax);
				block.putInt(m_plBounds.ymax);
			}
			block.putInt(m_offset);
		}

		void setPoints(double[] pts)
		{
			m_points = pts;
		}

		double[] getPoints()
		{
			return m_points;
		}

		//Comparable interface

	    /**
		 * Orders point lists by their data offset. Equal offsets are never
		 * reported as equal, so a sorted set keeps all of them.
	     */
		public int compareTo(Object info)
		{
			int thisVal = this.m_offset;
			int anotherVal = ((PointListInfo)info).m_offset;
			// Offsets are unique within one geometry's data, so this never returns 0; a TreeSet
			// relies on this to keep point lists that share an offset.
			return (thisVal<=anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
	}

	private static final String READ_PAST_POINTLIST_ERR = "Attempting to read next point list failed: no point lists remaining";
	protected PolyGeometry()
	{
	}

	/**
	 * The source geometry's data blocks must be loaded first, because the copy reads the source's
	 * point lists. The copy itself starts with no point lists and reloads them through
	 * getPointListInfos().
	 */
	protected PolyGeometry(PolyGeometry geom)
	{
		super(geom);
        // read the datablocks to get all the point list info
		geom.readDataBlocks(geom.m_buffer);

		m_userCentroid = geom.getCentroid();
		if (geom.m_basePoint != null)
			m_basePoint = new IntPoint(geom.m_basePoint);
		if (geom.m_bounds != null)
			m_bounds = new IntRect(geom.m_bounds);
		m_pen = new Pen(geom.getPen());
		m_brush = new Brush(geom.getBrush());
		m_type = geom.m_type;
		m_bSmooth = geom.m_bSmooth;
		m_bMultiPointList = geom.m_bMultiPointList;
		m_bShortNumPoints = geom.m_bShortNumPoints;

		m_numPointLists = 0;
		m_bReadDataBlocks = false;
	}


	public int getByteSize()
	{
		// a polyline has no brush byte
		int r = (getType() == TYPE_POLYLINE) ? 0 : 1;
		switch (getInternalType())
		{
			case TYPE_SHORT_V2_PLINE:
				// Single point list types have no 2-byte point list count, so they are 2 bytes
				// shorter. The case then falls through on purpose to add the shared size, giving
				// 35 for TYPE_SHORT_V2_PLINE with a brush byte.
				r -= 2;
			case TYPE_SHORT_V410_REGION:
			case TYPE_SHORT_V410_PLINE:
			case TYPE_SHORT_REGION:
			case TYPE_SHORT_PLINE:
				r += 36;
				break;
			case TYPE_LONG_V2_PLINE:
				// Falls through on purpose, as for TYPE_SHORT_V2_PLINE: 1 - 2 + 40 = 39 for
				// TYPE_LONG_V2_PLINE with a brush byte.
				r -= 2;
			case TYPE_LONG_V410_REGION:
			case TYPE_LONG_V410_PLINE:
			case TYPE_LONG_REGION:
			case TYPE_LONG_PLINE:
				r += 40;
				break;
			default:
				TABLog.getLog().debug("Invalid geometry type encountered in getByteSize(): "
											+ getInternalType());
				r = 0;
		}
		return r;
	}


	private void init()
	{
		switch (getInternalType())
		{
			case TYPE_SHORT_V2_PLINE:
			case TYPE_LONG_V2_PLINE:
				m_type = TYPE_POLYLINE;
				m_bMultiPointList = false;
				m_bShortNumPoints = false;
				break;
			case TYPE_SHORT_V410_REGION:
			case TYPE_LONG_V410_REGION:
				m_type = TYPE_POLYGON;
				m_bMultiPointList = true;
				m_bShortNumPoints = true;
				break;
			case TYPE_SHORT_V410_PLINE:
			case TYPE_LONG_V410_PLINE:
				m_type = TYPE_POLYLINE;
				m_bMultiPointList = true;
				m_bShortNumPoints = true;
				break;
			case TYPE_SHORT_REGION:
			case TYPE_LONG_REGION:
				m_type = TYPE_POLYGON;
				m_bMultiPointList = true;
				m_bShortNumPoints = false;
				break;
			case TYPE_SHORT_PLINE:
			case TYPE_LONG_PLINE:
				m_type = TYPE_POLYLINE;
				m_bMultiPointList = true;
				m_bShortNumPoints = false;
				break;
			default:
				throw new UnsupportedGeometryException(getMAPFile().getFileName(),
													   getRowId(), getInternalType(), getOffset());
		}

		// Short coordinate types store values as 16-bit offsets from a base point.
		m_bUseBasePoint = AbstractGeometry.typeIsShort(getInternalType());
	}


	/**
	 * Reads the geometry header:
	 *
	 *	data offset:			points into the linked list of data blocks
	 *	numbytes:				length of point data (high bit: smooth flag)
	 *	numpointlists:			only for multi point list types
	 *	centroid (x,y)
	 *	basept (x,y):			only for short coordinate types
	 *	bounds (xmin, ymin, xmax, ymax)
	 *	pen (ubyte)
	 *	brush (ubyte):			regions only
	 *
	 */
	protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock)
	{
		init();
		m_dataOffset = buffer.getInt();
		m_numBytes = buffer.getInt();
		m_bSmooth = (m_numBytes & GEOMETRY_SMOOTHED) != 0;
		// The high bit carries the smooth flag, so it is masked off before the byte count is used;
		// only the low 23 bits count as length.
		m_numBytes &= NUMBYTES_MASK;
		if (m_bMultiPointList)
			m_numPointLists = buffer.getShort();
		else
			m_numPointLists = 1;
		if (AbstractGeometry.typeIsShort(getInternalType()))
		{
			short centroidX = buffer.getShort();
			short centroidY = buffer.getShort();
			m_bUseBasePoint = true;
			if (m_basePoint == null)
				m_basePoint = new IntPoint();
			m_basePoint.set(buffer.getInt(), buffer.getInt());
			m_centroid = new IntPoint(centroidX, centroidY, m_basePoint);
			m_bounds.set(buffer.getShort() + m_basePoint.x, buffer.getShort() + m_basePoint.y,
						buffer.getShort() + m_basePoint.x, buffer.getShort() + m_basePoint.y);
		}
		else
		{
			m_bUseBasePoint = false;
			m_centroid = new IntPoint(buffer.getInt(), buffer.getInt());
			m_bounds.set(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
		}
		StyleTable styles = getMAPFile().getStyleTable();
		int ipen = MIByteBuffer.unsignByte(buffer.get());
		// unsignByte yields 0 to 255, so this test always picks the style table entry.
		m_pen = (ipen >= 0) ? styles.getPen(ipen) : Pen.DEFAULT_PEN;
		if (getType() == TYPE_POLYGON)
		{
			int ibrush = MIByteBuffer.unsignByte(buffer.get());
			m_brush = (ibrush >= 0) ? styles.getBrush(ibrush) : Brush.DEFAULT_BRUSH;
		}

		// kept so that the data blocks can be read later
		m_buffer = buffer;
	}
    /*
     * Reads the data blocks; to be called after the blocks that this
     * geometry depends on have been written.
     */
    public void notifyBlockWrite()
    {
        // Runs only once: m_bReadDataBlocks guards readDataBlocks against a second read.
        readDataBlocks(m_buffer);
    }

	private void readDataBlocks(MIByteBuffer buffer)
	{
		if (!m_bReadDataBlocks && buffer != null)
		{
			int i=0;
			int pos = buffer.position();

			// dataOffset is an index into the linked list
			// of data blocks
			DataBlock inDataBlock = new DataBlock(buffer, getMAPFile(),
												  m_dataOffset);
			try
			{
				inDataBlock.readBlock();

				if (m_bMultiPointList)
				{
					// this only reads in the pointlistinfo structures from the datablock, the actual
					// data will be read later
					for (i = 0; i < m_numPointLists; i++)
					{
						PointListInfo info = new PointListInfo();
						info.read(inDataBlock);
						m_pointListInfos.add(info);
					}
				}
				else
				{
					PointListInfo info = new PointListInfo();
					// A single point list has no header in the data, so its point count comes from
					// the byte length: 4 bytes per point with short coordinates, 8 with int
					// coordinates. For example, 80 bytes give 20 or 10 points.
					info.m_numPoints = m_numBytes / (( AbstractGeometry.typeIsShort(getInternalType())) ? 4 : 8);
					m_pointListInfos.add(info);
				}
			}
			catch (RuntimeException re)
			{
				TABLog.getLog().error(re.getClass().getName() + " encountered at record "
										+ getRowId()
										+ "\n   Message: " + re.getMessage()
										+ "\n   File: " + getMAPFile().getFileName()
										+ "\n   Geometry type: " + m_type + " (" + getInternalType() + ")"
										+ "\n   Number of point lists: " + m_numPointLists
										+ "\n   Current point list: " + i
										+ "\n   Offset: " + getOffset()
										+ "\n   Data offset: " + m_dataOffset
										+ "\n   Data block offset: " + inDataBlock.offset());
				throw re;
			}

			// now read the actual data.
			PointListInfo info = null;

			// read the point lists in the order of their offsets
			TreeSet sortedByOffset = new TreeSet(m_pointListInfos);
			Iterator iter = sortedByOffset.iterator();
			int j=0;
			int lim=0;
			i = 0;
			while (i<m_numPointLists)
			{
				try
				{
					info = (PointListInfo)iter.next();
					// every point takes at least 4 bytes of the point data
					if (info.m_numPoints < 0 || info.m_numPoints > m_numBytes / 4)
						throw new TABRuntimeException("Invalid number of points: " + info.m_numPoints
													  + ": " + getMAPFile().getFileName());
					double[] points = new double[info.m_numPoints * 2];

					if (m_bUseBasePoint)
					{
						int baseX = m_basePoint.x;
						int baseY = m_basePoint.y;
						j=0;
						lim = 2 * info.m_numPoints;
						while (j < lim)
						{
							points[j++] = baseX + inDataBlock.getShort();
							points[j++] = baseY + inDataBlock.getShort();
						}
					}
					else
					{
						j=0;
						lim = 2 * info.m_numPoints;
						while (j < lim)
						{
							points[j++] = inDataBlock.getInt();
							points[j++] = inDataBlock.getInt();
						}
					}
					info.setPoints(points);
					i++;
				}
				catch (RuntimeException re)
				{
					TABLog.getLog().fatal(re.getClass().getName() + " encountered at record "
											+ getRowId()
											+ "\n   Message: " + re.getMessage()
											+ "\n   File: " + getMAPFile().getFileName()
											+ "\n   Geometry type: " + m_type + " (" + getInternalType() + ")"
											+ "\n   Point list: " + i
											+ "\n   Number of point lists: " + m_numPointLists
											+ "\n   Point: " + j/2
											+ "\n   Number of points: " + info.m_numPoints
											+ "\n   Geometry offset: " + getOffset()
											+ "\n   Starting data offset: " + m_dataOffset
											+ "\n   Data position from beginning of linked list: "
												+ inDataBlock.getNumBytesToCurrent()
											+ "\n   Current file position: " + inDataBlock.offset()
											+ "\n   Start of current data block: "
											+ (inDataBlock.offset() - 8 - inDataBlock.position())
											+ "\n   Current data block position: " + inDataBlock.position()
											+ "\n   Number of bytes in data block: " + inDataBlock.getNumOfBytes());
					throw re;
				}
			}
			// The caller's buffer position is restored so that reading the record header can go on
			// where it stopped.
			buffer.position(pos);
			inDataBlock.dispose();
			m_bReadDataBlocks = true;
		}
	}

	/**
	 * used to write a poly geometry to file
	 *
	 */
	protected void writeGeometry(MIByteBuffer buffer)
	{
        List pls = null;

		if (!m_bReadDataBlocks) {
			init();

			/*
			 * getPointListInfos() loads the points into m_pointListInfos.
			 */
			getPointListInfos();
            pls = getSortedPointListInfos();
		} else
        {
            // the point lists were already read from the data blocks
            pls = new ArrayList(m_pointListInfos);
        }

		DataBlock dataBlock = getGeometryBlock().getDataBlock();
		if (dataBlock == null)
			dataBlock = getGeometryBlock().createDataBlock();
		m_dataOffset = dataBlock.offset();
		buffer.putInt(m_dataOffset);
		m_numBytes = 0;
		// The byte count is not known until the point lists are laid out, so 4 bytes are skipped
		// here and filled in at the end.
		int numBytesPos = buffer.position();
		buffer.position(buffer.position() + 4);
		if (m_bMultiPointList)
			buffer.putShort((short)m_numPointLists);

		if (m_userCentroid != null)
		{
			m_centroid = getMAPFile().toSystemCoordinates(m_userCentroid);
		}
		else if (m_centroid == null)
		{
			PointListInfo pl = (PointListInfo)pls.get(0);
            if (getType() == TYPE_POLYGON)
                {
                // A region's first point list holds m_within holes, and those follow it directly.
                // The centroid is taken from that outer ring together with its holes.
                double[][] pts = new double[pl.m_within+1][];
                for (int i = 0; i < pts.length; i++)
                {
                    pts[i] = ((PointListInfo)pls.get(i)).getPoints();
                }
                m_centroid = new IntPoint(GeometryUtilities.calculateCentroid(new DoubleRect(pl.m_plBounds), pts));
            }
            else if (pl.m_points.length/2 % 2 == 0)
            {
				// halfway between the two middle points
				int index = pl.m_points.length/2 - 2;
				double x1 = pl.m_points[index];
				double y1 = pl.m_points[index+1];
				double x2 = pl.m_points[index+2];
				double y2 = pl.m_points[index+3];
				m_centroid = new IntPoint(x1 + (x2-x1)/2, y1 + (y2-y1)/2);
			}
			else
			{
				// middle point is easy
				int index = pl.m_points.length/2 - 1;
				m_centroid = new IntPoint(pl.m_points[index], pl.m_points[index+1]);
			}
		}
		if (AbstractGeometry.typeIsShort(getInternalType()))
		{
			if (m_basePoint == null)
				m_basePoint = new IntPoint(m_bounds.xmin, m_bounds.ymin);
			buffer.putShort((short)(m_centroid.x - m_basePoint.x));
			buffer.putShort((short)(m_centroid.y - m_basePoint.y));
			buffer.putInt(m_basePoint.x);
			buffer.putInt(m_basePoint.y);
			buffer.putShort((short)(m_bounds.xmin - m_basePoint.x));
			buffer.putShort((short)(m_bounds.ymin - m_basePoint.y));
			buffer.putShort((short)(m_bounds.xmax - m_basePoint.x));
			buffer.putShort((short)(m_bounds.ymax - m_basePoint.y));
		}
		else
		{
			buffer.putInt(m_centroid.x);
			buffer.putInt(m_centroid.y);
			buffer.putInt(m_bounds.xmin);
			buffer.putInt(m_bounds.ymin);
			buffer.putInt(m_bounds.xmax);
			buffer.putInt(m_bounds.ymax);
		}
		StyleTable styles = getMAPFile().getStyleTable();
		int penCode = styles.getId(getPen());
		buffer.put((byte)penCode);
		if (getType() == TYPE_POLYGON)
		{
			int brushCode = styles.getId(getBrush());
			buffer.put((byte)brushCode);
		}
        m_pointListInfos.clear();
		if (m_bMultiPointList)
		{
			// The headers come first, at 24 bytes each with short counts and 28 with int counts.
			// Each list's data offset then starts after all the headers. With 2 int-count lists,
			// the first offset is 56.
			m_numBytes = pls.size() * (( m_bShortNumPoints) ? 24 : 28);
			Iterator iter = pls.iterator();
			while (iter.hasNext())
			{
				PointListInfo info = (PointListInfo)iter.next();
				info.m_offset = m_numBytes;
				info.write(dataBlock);
				// Data size is always counted at 8 bytes per point here, even for short coordinate
				// types.
				m_numBytes += info.m_numPoints * 8;
				m_pointListInfos.add(info);
			}
		}
		else
		{
			PointListInfo info = (PointListInfo)pls.get(0);
			m_numBytes = info.m_numPoints * (( AbstractGeometry.typeIsShort(getInternalType())) ? 4 : 8);
			m_pointListInfos.add(info);
		}
		// Fills in the byte count at the position reserved earlier. The smooth flag is written
		// back into its high bit.
		buffer.putInt(numBytesPos, m_bSmooth ? (m_numBytes | GEOMETRY_SMOOTHED) : m_numBytes);

		Iterator iter = pls.iterator();
		while(iter.hasNext()) {
			PointListInfo info = (PointListInfo)iter.next();
			double[] points = info.getPoints();
			if (m_bUseBasePoint)
			{
				int baseX = m_basePoint.x;
				int baseY = m_basePoint.y;
				int j=0;
				int lim = 2 * info.m_numPoints;
				while (j < lim)
				{
					// The cast goes through int and then short, so offsets outside the 16-bit
					// range wrap around.
					dataBlock.putShort((short)(int)(points[j++] - baseX));
					dataBlock.putShort((short)(int)(points[j++] - baseY));
				}
			}
			else
			{
				for (int j = 0; j < points.length; j++)
					dataBlock.putInt((int)points[j]);
			}
		}
	}

	/**
	 * Orders point lists by size, largest first: area for regions, length for lines. For regions,
	 * it also rebuilds shells with their holes. Every shell is followed by its holes, and m_within
	 * holds the hole count.
	 */
	private final List getSortedPointListInfos()
	{
		PointListInfo pl = null;
		Coordinate[] jtsCoords = null;
		TreeMap segments = new TreeMap();
		GeometryFactory gf = new GeometryFactory();
		int counter = 0;

		Iterator iter = m_pointListInfos.iterator();
		while (iter.hasNext())
		{
			pl = (PointListInfo)iter.next();
			double[] coords = pl.getPoints();

			jtsCoords = new Coordinate[coords.length/2];
			for (int j = 0; j < coords.length; j+=2)
			{
				jtsCoords[j/2] = new Coordinate(coords[j], coords[j+1]);
			}
			PrioritizeDouble size = null;

			if (getType() == TYPE_POLYGON)
			{
				LinearRing ring = gf.createLinearRing(jtsCoords);
				// polygon only used to compute the area
				Polygon tempPoly = gf.createPolygon(ring, null);
				// The counter breaks ties, so that two rings of equal size are both kept in the
				// TreeMap.
				size = new PrioritizeDouble(counter, tempPoly.getArea());
				segments.put(size,ring);
			}
			else
			{
                LineString tempLine = gf.createLineString(jtsCoords);
                size = new PrioritizeDouble(counter, tempLine.getLength());
                segments.put(size,pl);
            }
			counter++;
		}
		Collection tempCollection = segments.values();
        ArrayList pls = new ArrayList();
		if (getType() == TYPE_POLYGON)
		{
			List ringsList = new ArrayList(tempCollection);
			// TreeMap values come out in ascending size, so reversing them puts the largest first.
			Collections.reverse(ringsList);
			ArrayList sortedPolys = new ArrayList();
			if (segments.size() > 1)
			{
				// hole creation algorithm: the largest remaining ring
				// serves as the shell
				ArrayList holes = new ArrayList(10);
				while (!ringsList.isEmpty())
				{
					LinearRing ring = (LinearRing)ringsList.get(0);
					Polygon poly1 = gf.createPolygon(ring, null);

					// check every other ring to see if its a hole and add it to a
					// collection if so
					for (int r=1; r<ringsList.size(); r++)
					{
						LinearRing ringTemp = (LinearRing)ringsList.get(r);
						Polygon poly2 = gf.createPolygon(ringTemp, null);

						// check to see if contained in largest ring
						if (poly1.contains(poly2))
						{
							// check to see if this a hole of a previous hole, if it is then
							// this is not a hole but a region
							boolean bIsHole = checkHoles(holes, poly2);
							if (bIsHole)
								holes.add(ringTemp);
						}
					}

					if (holes.isEmpty())
						sortedPolys.add(poly1);
					else
					{
						LinearRing[] interiorRings = new LinearRing[0];
						interiorRings = (LinearRing[])holes.toArray(interiorRings);
						Polygon polyTemp = gf.createPolygon(ring,interiorRings);
						sortedPolys.add(polyTemp);
					}

					// done any operations that need index 0, so remove it
					ringsList.remove(0);

					// now remove all the holes found from the shell
					ringsList.removeAll(holes);
					// done with previous iteration of holes
					holes.clear();
				}
			}
			else
			{
				Iterator iter1 = ringsList.iterator();
				while (iter1.hasNext())
				{
					LinearRing ring = (LinearRing)iter1.next();
					Polygon poly = gf.createPolygon(ring, null);
					sortedPolys.add(poly);
				}
			}
			for (int i=0; i<sortedPolys.size(); i++)
			{
				Polygon poly = (Polygon)sortedPolys.get(i);
				int holes = poly.getNumInteriorRing();


				pl = getPointListInfo(poly.getExteriorRing().getCoordinates());
				pl.m_within = (short)holes;
                pls.add(pl);
				for (int j=0; j<holes; j++)
				{
					pl = getPointListInfo(poly.getInteriorRingN(j).getCoordinates());
                    pls.add(pl);
				}
			}
			return pls;
		}
		List plinfoList = new ArrayList(tempCollection);
		Collections.reverse(plinfoList);
        pls.addAll(plinfoList);
        return pls;
    }

	private PointListInfo getPointListInfo(Coordinate[] coords)
	{
		double[] pts = new double[coords.length * 2];
		for (int i=0; i<coords.length; i++)
		{
			pts[i*2] = coords[i].x;
			pts[i*2+1] = coords[i].y;
		}
		return new PointListInfo(pts);
	}

	/**
	 * Returns false when poly2 lies inside any hole found so far. With no holes yet, it returns
	 * true.
	 */
	private static boolean checkHoles(ArrayList holes, Polygon poly2)
	{
		boolean bHole = true;
		GeometryFactory gf = new GeometryFactory();

		for (int i=0; i<holes.size(); i++)
		{
			LinearRing ring = (LinearRing)holes.get(i);
			Polygon poly = gf.createPolygon(ring, null);
			if (poly2.within(poly))
			{
				bHole = false;
				break;
			}
		}
		return bHole;
	}


	protected abstract void getPointListInfos();


	protected void addPointListInfo(PointListInfo info)
	{
		// The first point list resets the bounds, so the earlier bounds do not widen the result.
		if (m_numPointLists == 0)
			m_bounds.initBounds();
		m_bounds.merge(info.m_plBounds);
		m_pointListInfos.add(info);
		m_numPointLists++;
	}


	public IntRect getInternalBounds()
	{
		return m_bounds;
	}


	public int getPointListCount()
	{
		// While no iteration is in progress, the point lists are loaded on demand. The iterator is
		// left null, so the next getNextPointList() starts from the first list.
		if (m_pointListIter == null)
		{
			readDataBlocks(m_buffer);
			getPointListInfos();
			m_pointListIter = null;
		}
		return m_numPointLists;
	}


	public PointList getNextPointList()
	{
		if (m_pointListIter == null)
		{
			readDataBlocks(m_buffer);
			getPointListInfos();
			m_pointListIter = m_pointListInfos.iterator();
		}
		if (m_pointListIter.hasNext())
		{
			PointListInfo info = (PointListInfo)m_pointListIter.next();
			MAPFile mapFile = getMAPFile();
			double[] pts = info.getPoints();
			// The conversion writes into a new array, so the stored points stay in file coordinates.
			double[] userPts = new double[pts.length];
			mapFile.toUserCoordinates(pts, userPts);
			return new PointListImpl(userPts);
		}
		else
			throw new TABRuntimeException(READ_PAST_POINTLIST_ERR +
										 ": " + getMAPFile().getFileName());
	}


	/**
	 * Only resets the iterator; the next call to getNextPointList() reloads and starts over.
	 */
	public void rewind()
	{
		m_pointListIter = null;
	}


	public Style[] getStyles()
	{
		switch (getType())
		{
			case TYPE_POLYLINE:
				return new Style[]{getPen()};
			case TYPE_POLYGON:
				return new Style[]{getPen(), getBrush()};
			default:
				return null;
		}
	}


	public Pen getPen()
	{
		if (m_pen == null)
			m_pen = getDefaultPen();
		return m_pen;
	}


	protected void setPen(Pen pen)
	{
		m_pen = pen;
	}


	public Brush getBrush()
	{
		if (m_brush == null)
			m_brush = getDefaultBrush();
		return m_brush;
	}


	protected void setBrush(Brush brush)
	{
		m_brush = brush;
	}


	public int getType()
	{
		return m_type;
	}


	public DoubleRect getBounds()
	{
		return getMAPFile().toUserCoordinates(m_bounds);
	}

	public void setCentroid(DoublePoint pt)
	{
		m_userCentroid = pt;
	}

	/**
	 * Returns only a centroid set by the user or copied, never the one read from the file.
	 */
	public DoublePoint getCentroid()
	{
		return m_userCentroid;
	}

}
