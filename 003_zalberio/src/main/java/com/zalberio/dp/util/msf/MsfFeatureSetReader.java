/*
 * Decodes an msf feature stream into an in-memory MsfFeatureSet, all from the constructor. A UTF
 * parameter header gives the version and whether the body is compressed. The body then gives the
 * table description, coordinate system, coordinate scale, columns, key columns, raster flag and
 * default rendition, followed by features until an end marker. Every body read goes through one
 * BitReader, with a DataInputStream layered on it, so whole values start wherever the bit position
 * stands unless padding is skipped. Point deltas and rendition tables carry over from feature to
 * feature, so features can only be decoded in stream order.
 */
package com.zalberio.dp.util.msf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleArrayList;
import com.zalberio.util.ParamList;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Reads a feature stream (msf) as <code>FeatureSetWriter</code> writes it, versions 2 to 4,
 * into a <code>MsfFeatureSet</code>.
 */
public class MsfFeatureSetReader
{
	private final MsfFeatureSet featureSet;

	/**
	 * Bit reads here and value reads through data share one position and must follow the writer's
	 * exact order.
	 */
	private BitReader bits;
	private DataInputStream data;
	private int version;
	private CoordSys coordSys;
	/**
	 * Stored positions are source coordinates times this scale; with 100, a stored 1234 decodes to
	 * 12.34.
	 */
	private double coordScale;

	/** Last decoded position, in scaled coordinates, as the writer keeps it. */
	private double lastX = 0.0;
	private double lastY = 0.0;

	/**
	 * Rendition ids index these tables 1-based, with 0 meaning none; they grow only by in-order
	 * definitions and serve all later features.
	 */
	private final List renditionTable = new ArrayList();
	private final List labelRenditionTable = new ArrayList();

	/**
	 * Reads the whole stream.
	 * @param in the stream, positioned at the msf header
	 */
	public MsfFeatureSetReader(InputStream in) throws Exception
	{
		DataInputStream header = new DataInputStream(in);
		ParamList pl = new ParamList(header.readUTF());
		version = pl.getInt("msf");
		if (version < FeatureSetWriter.getMinimumVersionSupported() || version > FeatureSetWriter.getCurrentVersion())
		{
			throw new Exception("Unsupported msf version: " + version);
		}
		// Only the body is compressed; the header UTF above was read raw from in.
		InputStream body = pl.getBoolean("ZipCompression", false) ? new InflaterInputStream(in) : in;
		bits = new BitReader(body);
		data = new DataInputStream(bits);
		featureSet = read();
	}

	/** @return the features read */
	public MsfFeatureSet getFeatureSet()
	{
		return featureSet;
	}

	private MsfFeatureSet read() throws Exception
	{
		ParamList tableDesc = new ParamList(data.readUTF());
		coordSys = new CoordSys(new ParamList(data.readUTF()));
		coordScale = data.readDouble();

		// columns, ended by a 0xFF type byte
		List names = new ArrayList();
		List types = new ArrayList();
		// Each column starts with a byte that is ignored unless it is 0xFF, which ends the list,
		// so no column count is stored.
		while (data.readUnsignedByte() != 0xFF)
		{
			types.add(new Integer(data.readInt()));
			names.add(data.readUTF());
		}
		int numColumns = names.size();
		String[] columnNames = (String[])names.toArray(new String[numColumns]);
		int[] columnTypes = new int[numColumns];
		for (int i = 0; i < numColumns; i++)
		{
			columnTypes[i] = ((Integer)types.get(i)).intValue();
		}

		int numKeys = data.readInt();
		int[] keys = new int[numKeys];
		for (int i = 0; i < numKeys; i++)
		{
			keys[i] = data.readInt();
		}

		boolean rasterEnabled = data.readBoolean();
		Rendition globalRendition = readRendition();

		// The key indexes pass as null when there are none, and the same indexes are applied again
		// after the features are read.
		TableInfoImpl tableInfo = new TableInfoImpl(tableDesc, coordSys, columnNames, columnTypes, numColumns,
				numKeys == 0 ? null : keys, rasterEnabled);

		List features = new ArrayList();
		// Held outside the loop, so an id a feature leaves out keeps the previous feature's value;
		// before version 4 the label id stays 0.
		int renditionId = 0;
		int labelRenditionId = 0;
		while (readRenditionDefinitions())
		{
			boolean compactId = false;
			if (version <= 3)
			{
				// A 1 here means the feature reuses the previous rendition id.
				compactId = bits.readBits(1) == 1;
			}
			boolean hasLabel = bits.readBits(1) == 1;
			Geometry geometry = readGeometry(hasLabel);
			// The writer padded the geometry to a whole byte, so the rest of this byte is dropped
			// before the ids.
			bits.align();

			if (version <= 3)
			{
				if (!compactId)
				{
					bits.readBits(1);
					renditionId = bits.readBits(15);
				}
			}
			else
			{
				// Each 2-bit code gives an id width of 0, 4, 8 or 32 bits, where 0 keeps the
				// previous id.
				int idBits = idBitCount(bits.readBits(2));
				int labelBits = idBitCount(bits.readBits(2));
				if (idBits != 0)
				{
					renditionId = bits.readBits(idBits);
				}
				if (labelBits != 0)
				{
					labelRenditionId = bits.readBits(labelBits);
				}
				// Pads to a byte: 4 + idBits + labelBits bits were read, and 68 keeps the operand
				// non-negative; ids of 4 and 0 bits skip 64 % 8 = 0, two empty ids skip 4.
				bits.readBits((68 - idBits - labelBits) % 8);
			}

			MIRaster raster = null;
			if (rasterEnabled)
			{
				// An empty string means no raster; otherwise its raster parameter is a RasterCodec
				// that rebuilds it.
				String s = data.readUTF();
				if (s.length() > 0)
				{
					RasterCodec codec = (RasterCodec)new ParamList(s).getValue("raster");
					raster = codec.decode();
				}
			}

			// Every column is read in order; types that store nothing give an empty Attribute.
			Attribute[] attributes = new Attribute[numColumns];
			for (int c = 0; c < numColumns; c++)
			{
				attributes[c] = readAttribute(columnTypes[c]);
			}
			features.add(new FeatureImpl(null, geometry, attributes, rendition(renditionTable, renditionId),
					rendition(labelRenditionTable, labelRenditionId), raster));
		}
		MsfFeatureSet fs = new MsfFeatureSet(tableInfo, globalRendition, features);
		// Each feature's key is built from its own key-column attributes, known only now.
		fs.setTableInfoPrimaryKeyIndexes(numKeys == 0 ? null : keys);
		return fs;
	}

	private static Rendition rendition(List table, int id)
	{
		return (id == 0) ? null : (Rendition)table.get(id - 1);
	}

	/**
	 * Reads the rendition definitions that start a feature.
	 * @return false at the end marker of the features
	 */
	private boolean readRenditionDefinitions() throws Exception
	{
		if (version <= 3)
		{
			// A 1 bit starts a definition; a 0 bit means a feature follows.
			while (bits.readBits(1) == 1)
			{
				int id = bits.readBits(15);
				// An out-of-sequence id cannot be a definition, so it is taken as the end marker,
				// 16 of whose 32 bits are read.
				if (id != renditionTable.size() + 1)
				{
					// the first bits of the end marker (an int of -1)
					bits.readBits(16);
					return false;
				}
				renditionTable.add(readRendition());
			}
			return true;
		}
		while (true)
		{
			// Code 0 starts a feature, 1 defines a feature rendition, 2 a label rendition, and 3
			// is the end marker.
			int code = bits.readBits(2);
			if (code == 0)
			{
				return true;
			}
			if (code == 3)
			{
				// the first bits of the end marker (an int of -1)
				bits.readBits(30);
				return false;
			}
			// A flag bit picks a 13- or 29-bit id, making the definition header 16 or 32 bits; ids
			// must run 1, 2, 3 per table.
			int id = (bits.readBits(1) == 0) ? bits.readBits(13) : bits.readBits(29);
			List table = (code == 1) ? renditionTable : labelRenditionTable;
			if (id != table.size() + 1)
			{
				throw new IOException("Rendition id " + id + " out of sequence");
			}
			table.add(readRendition());
		}
	}

	private Rendition readRendition() throws Exception
	{
		String s = data.readUTF();
		// An empty string still takes a table slot, so its id maps to null.
		return (s.length() == 0) ? null : new RenditionImpl(new ParamList(s));
	}

	private static int idBitCount(int code)
	{
		switch (code)
		{
			case 1:
				return 4;
			case 2:
				return 8;
			case 3:
				return 32;
			default:
				return 0;
		}
	}

	/**
	 * Reads a geometry by its tag: 00 point, 01 two-point line, 100 multi-part polyline,
	 * 101 multi-part region, 11000 polyline, 11100 region, 11111 none.
	 */
	private Geometry readGeometry(boolean hasLabel) throws Exception
	{
		int tag = bits.readBits(2);
		if (tag == 0)
		{
			return readPoint(hasLabel);
		}
		if (tag == 1)
		{
			return readTwoPointLine(hasLabel);
		}
		if (tag == 2)
		{
			int type = (bits.readBits(1) == 0) ? Geometry.TYPE_LINE : Geometry.TYPE_REGION;
			int tier = bits.readBits(2);
			int numParts;
			// The tier offsets keep the ranges contiguous: tier 0 gives 2 to 257 parts, tier 1 258
			// to 65793, tier 2 65794 to 16843009, tier 3 from 16843010.
			switch (tier)
			{
				case 0:
					numParts = 2 + bits.readBits(8);
					break;
				case 1:
					numParts = 258 + bits.readBits(16);
					break;
				case 2:
					numParts = 65794 + bits.readBits(24);
					break;
				default:
					numParts = 16843010 + bits.readBits(24);
			}
			PointListImpl[] parts = new PointListImpl[numParts];
			DoublePoint label = null;
			for (int p = 0; p < numParts; p++)
			{
				// Only the first part carries the label, stored as its first point and removed
				// from the part.
				double[] pts = readPoints(hasLabel && p == 0);
				if (hasLabel && p == 0)
				{
					label = new DoublePoint(pts[0], pts[1]);
					pts = dropFirstPoint(pts);
				}
				parts[p] = new PointListImpl(pts);
			}
			return new VectorGeometryImpl(type, coordSys, parts, label);
		}
		// Three more bits: 7 means no geometry and nothing more is read, 0 a single polyline, any
		// other value a single region.
		int rest = bits.readBits(3);
		if (rest == 7)
		{
			return null;
		}
		int type = (rest == 0) ? Geometry.TYPE_LINE : Geometry.TYPE_REGION;
		double[] pts = readPoints(hasLabel);
		DoublePoint label = null;
		if (hasLabel)
		{
			label = new DoublePoint(pts[0], pts[1]);
			pts = dropFirstPoint(pts);
		}
		return new VectorGeometryImpl(type, coordSys, new PointListImpl[] { new PointListImpl(pts) }, label);
	}

	private static double[] dropFirstPoint(double[] pts)
	{
		double[] rest = new double[pts.length - 2];
		System.arraycopy(pts, 2, rest, 0, rest.length);
		return rest;
	}

	private Geometry readPoint(boolean hasLabel) throws Exception
	{
		int encoding = bits.readBits(3);
		// Label and point share one width code; the label comes first, so the point's delta is
		// taken from the label's position.
		DoublePoint label = hasLabel ? readDeltaPoint(encoding) : null;
		DoublePoint p = readDeltaPoint(encoding);
		return new PointGeometryImpl(p.x, p.y, coordSys, label);
	}

	private Geometry readTwoPointLine(boolean hasLabel) throws Exception
	{
		int encoding = bits.readBits(3);
		DoublePoint label = hasLabel ? readDeltaPoint(encoding) : null;
		DoublePoint p1 = readDeltaPoint(encoding);
		DoublePoint p2 = readDeltaPoint(encoding);
		return new VectorGeometryImpl(Geometry.TYPE_LINE, coordSys,
				new PointListImpl[] { new PointListImpl(new double[] { p1.x, p1.y, p2.x, p2.y }) }, label);
	}

	/**
	 * Reads one delta and moves the last position by it.
	 * @return the new position, in source units
	 */
	private DoublePoint readDeltaPoint(int encoding) throws IOException
	{
		int width = width(encoding);
		// Encoding 7 stores full doubles, read through data from the current bit position.
		if (width == 64)
		{
			lastX += data.readDouble();
			lastY += data.readDouble();
		}
		else
		{
			lastX += bits.readSigned(width);
			lastY += bits.readSigned(width);
		}
		// The running sums persist across features, so a feature's first delta starts from the
		// previous feature's last point.
		return new DoublePoint(lastX / coordScale, lastY / coordScale);
	}

	/**
	 * Reads the runs of deltas of a point list, up to the zero byte that ends them.
	 * @return the points, as x,y pairs in source units
	 */
	private double[] readPoints(boolean hasLabel) throws IOException
	{
		DoubleArrayList pts = new DoubleArrayList();
		int header;
		// A header byte holds a 3-bit width code above a 5-bit count of 0 to 31 points; a zero
		// byte ends the list.
		while ((header = bits.readBits(8)) != 0)
		{
			if (header < 0)
			{
				throw new EOFException();
			}
			int encoding = header >> 5;
			int run = header & 31;
			// With 6-bit values, a run of 3 points uses 36 bits, so 36 % 8 = 4 and 4 padding bits
			// follow; 64-bit runs always end on a byte.
			for (int i = 0; i < run; i++)
			{
				DoublePoint p = readDeltaPoint(encoding);
				pts.add(p.x);
				pts.add(p.y);
			}
			// each run's deltas were written as whole bytes
			bits.readBits((8 - (run * 2 * width(encoding)) % 8) % 8);
		}
		return pts.toArray();
	}

	private static int width(int encoding) throws IOException
	{
		switch (encoding)
		{
			case 0:
				return 4;
			case 1:
				return 6;
			case 2:
				return 8;
			case 3:
				return 12;
			case 4:
				return 16;
			case 5:
				return 24;
			case 6:
				return 32;
			case 7:
				return 64;
			default:
				throw new IOException("Unknown Encoding");
		}
	}

	/**
	 * Reads an attribute of a column type as the writer's version wrote it.
	 */
	private Attribute readAttribute(int type) throws Exception
	{
		Attribute a = new Attribute();
		switch (type)
		{
			case 1:
			{
				// Before version 4 a plain boolean; from 4 a byte where 2 is null, 1 true and
				// anything else false.
				if (version <= 3)
				{
					a.set(data.readBoolean());
				}
				else
				{
					int b = data.readUnsignedByte();
					if (b == 2)
					{
						a.set((Boolean)null);
					}
					else
					{
						a.set(b == 1);
					}
				}
				break;
			}
			case 2:
			{
				byte v = data.readByte();
				a.set(v);
				// From version 4 only a zero value is followed by a boolean saying it stands for
				// null.
				if (version >= 4 && v == 0 && data.readBoolean())
				{
					a.set((Integer)null);
				}
				break;
			}
			case 3:
			{
				short v = data.readShort();
				a.set(v);
				if (version >= 4 && v == 0 && data.readBoolean())
				{
					a.set((Integer)null);
				}
				break;
			}
			case 4:
			{
				int v = data.readInt();
				a.set(v);
				if (version >= 4 && v == 0 && data.readBoolean())
				{
					a.set((Integer)null);
				}
				break;
			}
			case 5:
			{
				float v = data.readFloat();
				a.set(v);
				// Comparing bit patterns matches only +0.0, so a stored -0.0 is followed by no
				// flag.
				if (version >= 4 && Float.floatToIntBits(v) == Float.floatToIntBits(0.0f) && data.readBoolean())
				{
					a.set((Double)null);
				}
				break;
			}
			case 6:
			case 9:
			{
				double v = data.readDouble();
				a.set(v);
				if (version >= 4 && Double.doubleToLongBits(v) == Double.doubleToLongBits(0.0d) && data.readBoolean())
				{
					a.set((Double)null);
				}
				break;
			}
			case 7:
			{
				// Version 3 puts a presence boolean before each string; false means null and
				// nothing follows.
				if (version == 3 && !data.readBoolean())
				{
					a.set((String)null);
					break;
				}
				String v = data.readUTF();
				a.set(v);
				// In version 4 only an empty string carries the null flag.
				if (version >= 4 && v.length() == 0 && data.readBoolean())
				{
					a.set((String)null);
				}
				break;
			}
			case 8:
			{
				if (version == 3 && !data.readBoolean())
				{
					a.set((Date)null);
					break;
				}
				Date v = new Date(data.readLong());
				a.set(v);
				// The null flag follows only a date equal to Attribute.DATE_NULL_VALUE.
				if (version >= 4 && v.equals(Attribute.DATE_NULL_VALUE) && data.readBoolean())
				{
					a.set((Date)null);
				}
				break;
			}
			default:
				// the writer writes no data for other column types
				break;
		}
		return a;
	}

	/**
	 * Reads bits, most significant first; whole bytes read through it (as an InputStream) take
	 * their 8 bits from wherever the stream stands, as the writer's bit stream puts them.
	 */
	private static final class BitReader extends InputStream
	{
		private final InputStream in;
		/**
		 * The byte being consumed and how many of its low bits are unread; 0 makes the next read
		 * fetch a byte.
		 */
		private int current;
		private int bitsLeft;

		BitReader(InputStream in)
		{
			this.in = in;
		}

		/**
		 * @param n 0 to 32 bits
		 * @return the bits, unsigned for fewer than 32
		 */
		int readBits(int n) throws IOException
		{
			int value = 0;
			for (int i = 0; i < n; i++)
			{
				if (bitsLeft == 0)
				{
					current = in.read();
					if (current < 0)
					{
						throw new EOFException();
					}
					bitsLeft = 8;
				}
				bitsLeft--;
				// Most significant bit first: 3 bits of 10110100 give 101 = 5 and leave 5 bits.
				value = (value << 1) | ((current >> bitsLeft) & 1);
			}
			return value;
		}

		/** @return n bits as a two's complement number */
		int readSigned(int n) throws IOException
		{
			int v = readBits(n);
			// Sign-extends through bit 31: the 4 bits 1110 read as 14 and become -2.
			return (n == 32) ? v : (v << (32 - n)) >> (32 - n);
		}

		/** Skips the bits left of the current byte, as the writer's flush padded it. */
		void align()
		{
			// The next read fetches a fresh byte.
			bitsLeft = 0;
		}

		public int read() throws IOException
		{
			try
			{
				// End of stream gives -1, which DataInputStream turns into an EOFException.
				return readBits(8);
			}
			catch (EOFException e)
			{
				return -1;
			}
		}
	}
}
