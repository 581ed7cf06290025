/*
 * Base for geometries read from a MapFile, and the table of type codes with their record sizes.
 * Type codes come in short/long/full triples, and the static helpers switch between the short and
 * long forms. read fills the ID and deleted flag from a MapFileBlock. adjustInternalType picks
 * short or long from the subclass's integer bounds. getBounds turns those integer bounds into
 * destination coordinates through a transform built at construction from the file's coordinate
 * system to the destination one.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.Verify;

import java.io.IOException;

/**Base class for geometries read from a MapFile.  Holds the geometry's
 * internal type, ID, deleted flag and the transform from the MapFile's
 * coordinate system to the destination coordinate system.
 */

abstract class MapGeometry implements Geometry {
	/**
	 * Type code for this geometry, one of the TYPE_ constants; it also indexes m_GeometrySizes in
	 * getSize.
	 */
	protected int  m_InternalType;

	protected int     m_ID;
	protected boolean m_bDeleted;
	//cached for speed
	protected DoubleRect m_Bounds = new DoubleRect();

	protected MapFile m_MapFile;
	//could be different from the m_mapFile.getCoordSys() setting
	//if the mapgeometry was selected with a layer having an override.
	protected CoordSys m_DestCoordSys;
	protected CoordTransform m_CoordTransform;
	protected boolean m_bReturnLabelPoint = true;

	//--------------------
	// Type
	//--------------------
	// Geometry types

	static final short TYPE_NULL                 =  0;
	static final short TYPE_SHORT_V3_POINT       =  1;
	static final short TYPE_LONG_V3_POINT        =  2;
	static final short TYPE_SHORT_LINE           =  4;
	static final short TYPE_LONG_LINE            =  5;
	static final short TYPE_SHORT_V2_PLINE       =  7;
	static final short TYPE_LONG_V2_PLINE        =  8;
	static final short TYPE_SHORT_ARC            = 10;
	static final short TYPE_LONG_ARC             = 11;
	static final short TYPE_SHORT_V410_REGION    = 13;
	static final short TYPE_LONG_V410_REGION     = 14;
	static final short TYPE_SHORT_TEXT           = 16;
	static final short TYPE_LONG_TEXT            = 17;
	static final short TYPE_SHORT_RECT           = 19;
	static final short TYPE_LONG_RECT            = 20;
	static final short TYPE_SHORT_ROUNDRECT      = 22;
	static final short TYPE_LONG_ROUNDRECT       = 23;
	static final short TYPE_SHORT_ELLIPSE        = 25;
	static final short TYPE_LONG_ELLIPSE         = 26;
	static final short TYPE_SHORT_WINDOWPORT     = 28;
	static final short TYPE_LONG_WINDOWPORT      = 29;
	static final short TYPE_SHORT_V410_PLINE     = 37;
	static final short TYPE_LONG_V410_PLINE      = 38;
	// New geometry types
	static final short TYPE_SHORT_POINT          = 40;
	static final short TYPE_LONG_POINT           = 41;
	static final short TYPE_SHORT_EFFPOINT       = 43;
	static final short TYPE_LONG_EFFPOINT        = 44;
	static final short TYPE_SHORT_V780_REGION    = 46;
	static final short TYPE_LONG_V780_REGION     = 47;
	static final short TYPE_SHORT_V780_PLINE     = 49;
	static final short TYPE_LONG_V780_PLINE      = 50;
	static final short TYPE_SHORT_V780_MPOINT    = 52;
	static final short TYPE_LONG_V780_MPOINT     = 53;
	static final short TYPE_SHORT_V780_COLLECTION= 55;
	static final short TYPE_LONG_V780_COLLECTION = 56;
	static final short TYPE_SHORT_3D_POINT       = 58;
	static final short TYPE_LONG_3D_POINT        = 59;
	static final short TYPE_SHORT_REGION         = 61;
	static final short TYPE_LONG_REGION          = 62;
	static final short TYPE_SHORT_PLINE          = 64;
	static final short TYPE_LONG_PLINE           = 65;
	static final short TYPE_SHORT_MPOINT         = 67;
	static final short TYPE_LONG_MPOINT          = 68;
	static final short TYPE_SHORT_COLLECTION     = 70;
	static final short TYPE_LONG_COLLECTION      = 71;

	// Full types
	static final short TYPE_FULL_V3_POINT       =  3;
	static final short TYPE_FULL_LINE           =  6;
	static final short TYPE_FULL_V2_PLINE       =  9;
	static final short TYPE_FULL_ARC            = 12;
	static final short TYPE_FULL_V410_REGION    = 15;
	static final short TYPE_FULL_TEXT           = 18;
	static final short TYPE_FULL_RECT           = 21;
	static final short TYPE_FULL_ROUNDRECT      = 24;
	static final short TYPE_FULL_ELLIPSE        = 27;
	static final short TYPE_FULL_WINDOWPORT     = 30;

	static final short TYPE_FULL_V410_PLINE     = 39;

	static final short TYPE_FULL_POINT          = 42;
	static final short TYPE_FULL_EFFPOINT       = 45;
	static final short TYPE_FULL_V780_REGION    = 48;
	static final short TYPE_FULL_V780_PLINE     = 51;
	static final short TYPE_FULL_V780_MPOINT    = 54;
	static final short TYPE_FULL_V780_COLLECTION= 57;
	static final short TYPE_FULL_3D_POINT       = 60;
	static final short TYPE_FULL_REGION         = 63;
	static final short TYPE_FULL_PLINE          = 66;
	static final short TYPE_FULL_MPOINT         = 69;
	static final short TYPE_FULL_COLLECTION     = 72;

	/**
	 * Highest type code; the built-in size table has 73 entries, index 0 through 72, so every code
	 * here is a valid index.
	 */
	static final short NUM_TYPES               =  72;

	// Expected current geometry sizes based on documentation in the
	//  TAB specification
	static final byte[] m_GeometrySizes =
		new byte[] {0, 10, 14, 21, 14, 22, 27, 34, 38, 43, 26, 42, 47, 37, 41, 53,
		            41, 53, 89, 15, 23, 35, 19, 31, 43, 15, 23, 35, 79, 87, 99, 28,
		            36, 41, 32, 40, 45, 36, 40, 45, 22, 26, 57, 13, 17, 55, 37, 41,
		            53, 37, 41, 45, 50, 52, 92, 65, 65, 116, 43, 47, 85, 80, 86, 88,
		            80, 86, 88, 81, 85, 125, 66, 66, 121};

	//--------------------
	// Masks
	//--------------------
	static final int NUMBYTES_MASK     = 0x007FFFFF;
	static final int GEOMETRY_SMOOTHED = 0x80000000;
	//========================================
	// Constructors
	//========================================

	MapGeometry(MapFile mapFile, CoordSys destCoordSys) { 
		m_MapFile = mapFile;
		m_DestCoordSys = destCoordSys;
		// Fixed at construction: bounds are always mapped from the file's coordinate system into
		// destCoordSys, so mapFile must be non-null with its coordinate system set.
		m_CoordTransform = new CoordTransform(m_MapFile.getCoordSys(),m_DestCoordSys);
	}

	MapGeometry(MapGeometry toCopy)
														throws Exception { 
		// Bounds are copied into a new DoubleRect so the two objects don't overwrite each other's
		// cached bounds; the transform and destination system are shared references.
		Verify.notNull(toCopy, "toCopy");
		this.m_bDeleted = toCopy.m_bDeleted;
		this.m_Bounds = new DoubleRect(toCopy.m_Bounds);
		this.m_bReturnLabelPoint = toCopy.m_bReturnLabelPoint;
		this.m_CoordTransform = toCopy.m_CoordTransform;
		this.m_DestCoordSys = toCopy.m_DestCoordSys;
		this.m_ID = toCopy.m_ID;
		this.m_InternalType = toCopy.m_InternalType;
	}

	//========================================
	// Access
	//========================================

	static boolean typeIsShort(int type) { return type % 3 == 1; }

	static boolean typeIsLong(int type) { return type % 3 == 2; }

	/**
	 * Meant for short or long codes: 5 becomes 4 and 4 stays 4.
	 */
	static int makeTypeShort(int type) { return typeIsShort(type) ? type : type - 1; }

	/**
	 * For example, 4 becomes 5 and 5 stays 5.
	 */
	static int makeTypeLong(int type) { return typeIsLong(type) ? type : type + 1; }

	static int readType(MapFileBlock block) throws        IOException {
		// One unsigned byte, 0 to 255, the same range as the 256-entry size table in the header.
		return block.readUnsignedByte();
	}

	/**
	 * Reads the geometry ID and deleted flag from the block.
	 */
	void read(int type, MapFileBlock block)
						throws                                   IOException {
		m_InternalType = type;
		m_ID = block.readInt();
		// Bit 30 marks a deleted geometry, and the mask keeps only the low 30 bits as the ID, so
		// 0x40000005 reads as deleted with ID 5.
		m_bDeleted = (m_ID & 0x40000000) != 0;
		m_ID &= 0x3FFFFFFF;
	}

	int getInternalType() {
		return m_InternalType;
	}

	int getSize() {
		// Looks up the static built-in table, not the per-file table in the header; every entry is
		// at most 125, so the signed byte never turns negative.
		return m_GeometrySizes[m_InternalType];
	}

	void adjustInternalType(IntPoint pointIn) {
		adjustInternalType(pointIn.x, pointIn.y);
	}

	/**
	 * Switches to the short or long form of the type depending on whether
	 * the bounds lie within 16-bit offsets of the given point.
	 */
	void adjustInternalType(int x, int y) {
		// Bounds come from the subclass, so adjustInternalType should be called once those are
		// set.
		IntRect bound = getIntBounds();
		// Each bound edge must lie within 32767 of the reference point. With x = 0 and xmax =
		// 40000 the type becomes long; with x = 20000 and bounds 100..40000 the largest gap is
		// 20000, so it becomes short.
		if (    Math.abs(bound.xmin - x) <= Short.MAX_VALUE
		     && Math.abs(bound.xmax - x) <= Short.MAX_VALUE
		     && Math.abs(bound.ymin - y) <= Short.MAX_VALUE
		     && Math.abs(bound.ymax - y) <= Short.MAX_VALUE
		    )
			m_InternalType = makeTypeShort(m_InternalType);
		else
			m_InternalType = makeTypeLong(m_InternalType);
	}

	int getID() {
		return m_ID;
	}

	boolean isDeleted() {
		return m_bDeleted;
	}

	abstract IntRect getIntBounds();

	/**
	 * Returns the rendition for this geometry.
	 * @return the Rendition.
	 */
	abstract Rendition getRendition();
	
	public DoubleRect getBounds() {
		// The same m_Bounds object is reused, so each call overwrites the rectangle returned by
		// the previous one.
		m_Bounds.set(getIntBounds());
		m_CoordTransform.forward(m_Bounds);
		return m_Bounds;
	}

	void setReturnLabelPoint(boolean bReturnLabelPoint) {
		m_bReturnLabelPoint = bReturnLabelPoint;
	}

	boolean getReturnLabelPoint() {
		return m_bReturnLabelPoint;
	}

	public DoublePoint getLabelPoint(DoublePoint out_pt) {
		// Returns null in every case and ignores out_pt.
		return null;
	}

	public CoordSys getCoordSys() {
		// The destination system, which is the one getBounds results are expressed in, not the
		// file's own.
		return m_DestCoordSys;
	}
}
