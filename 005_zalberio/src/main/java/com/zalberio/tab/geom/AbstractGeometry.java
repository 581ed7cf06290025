package com.zalberio.tab.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.io.map.GeometryBlock;
import com.zalberio.tab.io.map.MAPFile;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * Base class for geometries stored in a MAP file. Each record starts with a 5-byte header: a type
 * byte followed by a row id int that also carries the deleted and smoothed flags.
 */
public abstract class
		AbstractGeometry implements TABGeometry
{
	/** null geometry. */
	static final short TYPE_NULL = 0x0;
	/** V3 point geometry. */
	static final short TYPE_SHORT_V3_POINT = 0x1;
	static final short TYPE_LONG_V3_POINT = 0x2;
	static final short TYPE_FULL_V3_POINT = 0x3;

	static final short TYPE_SHORT_LINE = 0x4;
	static final short TYPE_LONG_LINE = 0x5;
	static final short TYPE_FULL_LINE = 0x6;

	/** pre-410 Polyline and Multipolyline. */
	static final short TYPE_SHORT_V2_PLINE = 0x7;
	static final short TYPE_LONG_V2_PLINE = 0x8;
	static final short TYPE_FULL_V2_PLINE = 0x9;

	/** Arc geometry.  */
	static final short TYPE_SHORT_ARC = 0xA;
	static final short TYPE_LONG_ARC = 0xB;
	static final short TYPE_FULL_ARC = 0xC;

	/** V4.10 region geometry.  */
	static final short TYPE_SHORT_V410_REGION = 0xD;
	static final short TYPE_LONG_V410_REGION = 0xE;
	static final short TYPE_FULL_V410_REGION = 0xF;

	/**  Text. */
	static final short TYPE_SHORT_TEXT = 0x10;
	static final short TYPE_LONG_TEXT = 0x11;
	static final short TYPE_FULL_TEXT = 0x12;

	/** Rectangle.  */
	static final short TYPE_SHORT_RECT = 0x13;
	static final short TYPE_LONG_RECT = 0x14;
	static final short TYPE_FULL_RECT = 0x15;

	/** Rounded rectangle.  */
	static final short TYPE_SHORT_ROUNDRECT = 0x16;
	static final short TYPE_LONG_ROUNDRECT = 0x17;
	static final short TYPE_FULL_ROUNDRECT = 0x18;

	/** Ellipse.  */
	static final short TYPE_SHORT_ELLIPSE = 0x19;
	static final short TYPE_LONG_ELLIPSE = 0x1A;
	static final short TYPE_FULL_ELLIPSE = 0x1B;

	/** Window port.  */
	static final short TYPE_SHORT_WINDOWPORT = 0x1C;
	static final short TYPE_LONG_WINDOWPORT = 0x1D;
	static final short TYPE_FULL_WINDOWPORT = 0x1E;

	static final short TYPE_SHORT_V410_PLINE = 0x25;
	static final short TYPE_LONG_V410_PLINE = 0x26;
	static final short TYPE_FULL_V410_PLINE = 0x27;

	static final short TYPE_SHORT_POINT = 0x28;
	static final short TYPE_LONG_POINT = 0x29;
	static final short TYPE_FULL_POINT = 0x2A;

	static final short TYPE_SHORT_EFFPOINT = 0x2B;
	static final short TYPE_LONG_EFFPOINT = 0x2C;
	static final short TYPE_FULL_EFFPOINT = 0x2D;

	static final short TYPE_SHORT_REGION = 0x2E;
	static final short TYPE_LONG_REGION = 0x2F;
	static final short TYPE_FULL_REGION = 0x30;

	static final short TYPE_SHORT_PLINE = 0x31;
	static final short TYPE_LONG_PLINE = 0x32;
	static final short TYPE_FULL_PLINE = 0x33;
	
	/**
	 * This is one less than the length of GEOMETRY_SIZES, which also has entries for codes 0x0
	 * through 0x33.
	 */
	public static final short NUM_TYPES = 51;

	/**
	 * Byte sizes indexed by geometry type code. Sizes above 127 are stored as signed bytes, so a
	 * reader must mask them with 0xFF: for example, (byte) 162 reads back as -94, and -94 & 0xFF
	 * gives 162.
	 */
	public static final byte[] GEOMETRY_SIZES =
	{
	/* 0x0 */0, // (null)
/* 0x1 */10, // short v3.0 point
/* 0x2 */14, // long v3.0 point
/* 0x3 */21, // full v.3.0 point
/* 0x4 */14, // line
/* 0x5 */22, // long line
/* 0x6 */27, // full line
/* 0x07 */(byte) 162, // short pre-v4.10 polyline (-94)
/* 0x08 */(byte) 166, // long pre-v4.10 polyline (-90)
/* 0x09 */(byte) 171, // full pre-v4.10 polyline (-85)
/* 0x0A */26, // short arc
/* 0x0B */42, // long arc
/* 0x0C */47, // full arc
/* 0x0D */(byte) 165, // short v4.10 region (-91)
/* 0x0E */(byte) 169, // long v4.10 region (-87)
/* 0x0F */(byte) 181, // full v4.10 region (-75)
/* 0x10 */(byte) 167, // short Text (-89)
/* 0x11 */(byte) 181, // long Text (-75)
/* 0x12 */(byte) 217, // full Text (-39)
/* 0x13 */15, // short rect
/* 0x14 */23, // long rect
/* 0x15 */35, // full rect
/* 0x16 */19, // short RoundRect
/* 0x17 */31, // long RoundRect
/* 0x18 */43, // full RoundRect
/* 0x19 */15, // short ellipse
/* 0x1A */23, // long ellipse
/* 0x1B */35, // full ellipse
/* 0x1C */79, // short Window Port
/* 0x1D */87, // Long Window Port
/* 0x1E */99, // full Window Port
	/* 0x1F */-100,
	/* 0x20 */-92,
	/* 0x21 */-87,
	/* 0x22 */-96,
	/* 0x23 */-88,
	/* 0x24 */-83,
/* 0x25 */(byte) 164, // short v4.10 pline (-92)
/* 0x26 */(byte) 168, // long v4.10 pline  (-88)
/* 0x27 */(byte) 173, // full v4.10 pline (-83)
/* 0x28 */22, // short point
/* 0x29 */26, // long point
/* 0x2A */57, // full point
/* 0x2B */13, // short effect point
/* 0x2C */17, // long effect point
/* 0x2D */55, // full effect point
/* 0x2E */(byte) 165, // short region (-91)
/* 0x2F */(byte) 169, // long region (-87)
/* 0x30 */(byte) 181, // full region (-75)
/* 0x31 */(byte) 164, // short polyline (-92)
/* 0x32 */(byte) 168, // long polyline (-88)
/* 0x33 */(byte) 173, // full polyline (-83)
	};

	/**
	 * AND with geometry size information bytes in order to get the
	 * actual geometry size.
	 */
	static final int NUMBYTES_MASK = 0x007FFFFF;

	/**
	 * AND with geometry <tt>int</tt> in order to get geometry smoothed
	 * information.
	 */
	static final int GEOMETRY_SMOOTHED = 0x80000000;

	/**
	 * AND with geometry <tt>int</tt> in order to get geometry deleted
	 * information.
	 */
	public static final int DELETED_MASK = 0x40000000;

	/**
	 * bytes for these elements in data block...
	 * byte geomType;
	 * int rowId;
	 */
	protected static final int HEADER_SIZE = 5;

	private int m_id;
	private boolean m_bDeleted = false;

	private GeometryBlock m_block = null;
	private MAPFile m_mapFile = null;
	private int m_offset = 0;
	private CoordTransform m_coordTransform = null;
	private CoordSys m_coordSys = null;


	protected abstract void readGeometry(MIByteBuffer mbb,
			DataBlock db);
	protected abstract void writeGeometry(MIByteBuffer mbb);
	public abstract IntRect getInternalBounds();
	public abstract int getByteSize();
	protected abstract byte getInternalType();
	protected abstract void setInternalType(byte type);
	public abstract Object clone();


	// for cloning
	protected AbstractGeometry(final AbstractGeometry other)
	{
		m_id = other.m_id;
		m_bDeleted = other.m_bDeleted;
		m_coordSys = other.getCoordSys();
	}

	protected AbstractGeometry()
	{
	}

	protected static DoublePoint getCenter(final DoubleRect rect)
	{
		return new DoublePoint((rect.xmax + rect.xmin) / 2,
				(rect.ymax + rect.ymin) / 2);
	}

	public final void read(final MIByteBuffer mbb)
	{
		// The record's start offset is remembered so that getOffset and error logs can point at
		// it.
		m_offset = mbb.position();
		setInternalType(mbb.get());
		m_id = mbb.getInt();
		// The deleted flag is read before the mask strips it. Masking with 0x3FFFFFFF also drops
		// the smoothed bit, so getRowId never returns flag bits.
		m_bDeleted = (0 != (m_id & DELETED_MASK));
		// strip the deleted and smoothed flag bits from the row id
		m_id = m_id & 0x3FFFFFFF;
		// The geometry block must be set before read is called, or this throws a
		// NullPointerException.
		readGeometry(mbb, m_block.getDataBlock());
	}

	public final void write(final MIByteBuffer mbb)
	{
		m_offset = mbb.position();
		mbb.put(getInternalType());
		// Only the deleted flag is written back; the smoothed bit cleared on read is not restored.
		mbb.putInt(m_bDeleted ? (m_id | DELETED_MASK) : m_id);
		writeGeometry(mbb);
	}

	public void notifyBlockWrite()
	{
	}

	public CoordSys getCoordSys()
	{
		// A geometry without its own coordinate system falls back to the MAP file's system,
		// fetched lazily; this requires setMAPFile to have been called.
		if (m_coordSys == null)
		{
			m_coordSys = m_mapFile.getCoordSys();
		}
		return m_coordSys;
	}

	protected CoordTransform getCoordTransform()
	{
		if (m_coordTransform == null)
		{
			// The transform is built once, from the MAP file's system to this geometry's system,
			// and cached. It becomes an identity when the two systems match.
			m_coordTransform = new CoordTransform(m_mapFile.getCoordSys(), getCoordSys());
		}
		return m_coordTransform;
	}

	/**
	 * Converts a long code to its short partner by subtracting 1, and returns a short code
	 * unchanged. Full codes must not be passed to either converter, since makeTypeShort would turn
	 * a full code into a long one.
	 */
	private final static int makeTypeShort(final int type)
	{
		return typeIsShort(type) ? type : type - 1;
	}

	private final static int makeTypeLong(final int type)
	{
		return typeIsLong(type) ? type : type + 1;
	}

	protected final static boolean typeIsShort(final int type)
	{
		return type % 3 == TYPE_SHORT_V3_POINT;
	}

	protected final static boolean typeIsLong(final int type)
	{
		return type % 3 == TYPE_LONG_V3_POINT;
	}

	protected GeometryBlock getGeometryBlock()
	{
		return m_block;
	}

	public void setGeometryBlock(final GeometryBlock gblock)
	{
		m_block = gblock;
	}

	protected final MAPFile getMAPFile()
	{
		return m_mapFile;
	}

	public final void setMAPFile(final MAPFile mapfile)
	{
		m_mapFile = mapfile;
	}

	public int getRowId()
	{
		return m_id;
	}

	public boolean isDeleted()
	{
		return m_bDeleted;
	}

	public void delete()
	{
		m_bDeleted = true;
	}

	public void unDelete()
	{
		m_bDeleted = false;
	}

	public void setRowId(final int id)
	{
		m_id = id;
	}

	public int getOffset()
	{
		return m_offset;
	}

	protected Pen getDefaultPen()
	{
		Pen pen = com.zalberio.tab.styles.Pen.DEFAULT_PEN;
		if (m_mapFile != null)
		{
			final StyleTable table = m_mapFile.getStyleTable();
			// A style table with no entries of a kind falls back to the library default for that
			// kind. The same rule applies to brushes, symbols and fonts below.
			if (table.getPenCount() != 0)
			{
				pen = table.getPen(table.getDefaultPen());
			}
		}
		return pen;
	}

	protected Brush getDefaultBrush()
	{
		Brush brush = com.zalberio.tab.styles.Brush.DEFAULT_BRUSH;
		if (m_mapFile != null)
		{
			final StyleTable table = m_mapFile.getStyleTable();
			if (table.getBrushCount() != 0)
			{
				brush = table.getBrush(table.getDefaultBrush());
			}
		}
		return brush;
	}

	protected Symbol getDefaultSymbol()
	{
		Symbol symbol = com.zalberio.tab.styles.Symbol.DEFAULT_SYMBOL;
		if (m_mapFile != null)
		{
			final StyleTable table = m_mapFile.getStyleTable();
			if (table.getSymbolCount() != 0)
			{
				symbol = table.getSymbol(table.getDefaultSymbol());
			}
		}
		return symbol;
	}

	protected Font getDefaultFont()
	{
		Font font = com.zalberio.tab.styles.Font.DEFAULT_FONT;
		if (m_mapFile != null)
		{
			final StyleTable table = m_mapFile.getStyleTable();
			if (table.getFontCount() != 0)
			{
				font = table.getFont(table.getDefaultFont());
			}
		}
		return font;
	}

	protected FontPen getDefaultFontPen()
	{
		return FontPen.DEFAULT_FONT_PEN;
	}


	/**
	 * Reads the type byte, creates the matching geometry class, then rewinds one byte so that
	 * read() sees the full header. Only the short and long variants are listed; full codes and
	 * unlisted codes go to the default branch.
	 */
	public static final AbstractGeometry getAbstractGeometry(final MIByteBuffer mbb,
			final MAPFile mfile,
			final GeometryBlock block)
	{
		final byte bType = mbb.get();
		AbstractGeometry geom = null;
		switch (bType)
		{
			case AbstractGeometry.TYPE_SHORT_TEXT:
			case AbstractGeometry.TYPE_LONG_TEXT:
				geom = new TextGeometry();
				break;
			// For a null geometry, this consumes the row id int and returns null, leaving the
			// buffer past the 5-byte header.
			case AbstractGeometry.TYPE_NULL:
				TABLog.getLog().debug(
						"Null geometry encountered in index for row id " + mbb.getInt());
				return null;
			case AbstractGeometry.TYPE_SHORT_V3_POINT:
			case AbstractGeometry.TYPE_LONG_V3_POINT:
			case AbstractGeometry.TYPE_SHORT_POINT:
			case AbstractGeometry.TYPE_LONG_POINT:
			case AbstractGeometry.TYPE_SHORT_EFFPOINT:
			case AbstractGeometry.TYPE_LONG_EFFPOINT:
				geom = new PointGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_LINE:
			case AbstractGeometry.TYPE_LONG_LINE:
				geom = new LineGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_PLINE:
			case AbstractGeometry.TYPE_LONG_PLINE:
			case AbstractGeometry.TYPE_SHORT_V2_PLINE:
			case AbstractGeometry.TYPE_LONG_V2_PLINE:
			case AbstractGeometry.TYPE_SHORT_V410_PLINE:
			case AbstractGeometry.TYPE_LONG_V410_PLINE:
				geom = new PolylineGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_ARC:
			case AbstractGeometry.TYPE_LONG_ARC:
				geom = new ArcGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_REGION:
			case AbstractGeometry.TYPE_LONG_REGION:
			case AbstractGeometry.TYPE_SHORT_V410_REGION:
			case AbstractGeometry.TYPE_LONG_V410_REGION:
				geom = new PolygonGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_RECT:
			case AbstractGeometry.TYPE_LONG_RECT:
				geom = new RectangleGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_ROUNDRECT:
			case AbstractGeometry.TYPE_LONG_ROUNDRECT:
				geom = new RoundedRectangleGeometry();
				break;
			case AbstractGeometry.TYPE_SHORT_ELLIPSE:
			case AbstractGeometry.TYPE_LONG_ELLIPSE:
				geom = new EllipseGeometry();
				break;

			default:
				// A type the MAP file reports as size 0 cannot be skipped, so it is rejected. The
				// reported position is the type byte's offset, found by subtracting the 1 byte
				// just read. Any other unlisted type is read as an UndefinedGeometry.
				if (0 == mfile.getGeometrySize(bType))
				{
					throw new UnsupportedGeometryException(mbb.getName().toString(),
							mbb.getInt(),
							bType,
							mbb.position() - 1);
				}
				// handles unknown but defined geometry types
				geom = new UndefinedGeometry();
		}
		geom.setGeometryBlock(block);
		geom.setMAPFile(mfile);
		final int pos = mbb.position() - 1;
		mbb.position(pos);
		try
		{
			geom.read(mbb);
			// Deleted geometries are still returned; callers must check isDeleted themselves.
			if (geom.isDeleted())
			{
				TABLog.getLog().debug(
						"Deleted geometry read and being returned " + "(type: " +
						bType + " class: " + geom.getClass().getName() +
						" row id: " + geom.getRowId() + " offset: " + geom.getOffset() + ")");
			}
			return geom;
		}
		catch (final RuntimeException e)
		{
			TABLog.getLog().error(
					"Error reading record " + geom.getRowId() + " from " +
					mfile.getFileName() + "." + "\n   Error: " +
					e.getClass().getName() + "\n   Message: " + e.getMessage() +
					"\n   Geometry Type: " + bType + "\n   Geometry class: " +
					geom.getClass().getName() + "\n   Position: " + pos);
			// The error is logged with the record position and then rethrown unchanged.
			throw e;
		}

	}

	/**
	 * Picks the short or long variant from the bounds: if any corner lies more than 32767
	 * (Short.MAX_VALUE) from the block's base point on either axis, the long form is required. For
	 * example, an xmin of 40000 against a base x of 0 forces the long form.
	 */
	protected void adjustInternalType()
	{
		final IntRect intRect = getInternalBounds();
		final IntPoint basePoint = getGeometryBlock().getBasePoint();
		// test xmin
		if (Math.abs(intRect.xmin - basePoint.x) > Short.MAX_VALUE)
		{
			setInternalType((byte) makeTypeLong(getInternalType()));
			return;
		}

		if (Math.abs(intRect.ymin - basePoint.y) > Short.MAX_VALUE)
		{
			setInternalType((byte) makeTypeLong(getInternalType()));
			return;
		}

		if (Math.abs(intRect.xmax - basePoint.x) > Short.MAX_VALUE)
		{
			setInternalType((byte) makeTypeLong(getInternalType()));
			return;
		}

		if (Math.abs(intRect.ymax - basePoint.y) > Short.MAX_VALUE)
		{
			setInternalType((byte) makeTypeLong(getInternalType()));
			return;
		}

		setInternalType((byte) makeTypeShort(getInternalType()));
	}

}
