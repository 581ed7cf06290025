/*
 * Base type for geometries decoded from DB2 Spatial Extender shape data. The codec creates a
 * subclass, then calls read to fill the bounds and the subclass's own coordinates from the stream.
 * getBounds copies the subclass's getDoubleBounds result into the shared bounds field and applies
 * the optional forward transform to it. The shape type codes here are the values the codec reads
 * as the leading little-endian int of each shape.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DB2SEGeometry implements Geometry
{

	/** The bounds of the geometry */
    protected DoubleRect bounds;
    /**
     * May be null, and then coordinates are returned untransformed; the copy constructor shares
     * this object rather than duplicating it.
     */
    protected CoordTransform transform;
	protected CoordSys coordSys;
	

	abstract boolean read(int dataVersion, BufferedInputStream in) throws Exception;
	abstract DoubleRect getDoubleBounds();

	DB2SEGeometry(CoordSys cs, CoordTransform xform)
    {
		bounds = new DoubleRect();
		this.coordSys = cs;
		this.transform = xform;
    }

	/**
	 * The copy gets its own bounds rectangle but shares coordSys and transform with the source.
	 */
	DB2SEGeometry(DB2SEGeometry c) throws Exception
    {
		Verify.notNull(c, "toCopy");

		this.bounds = new DoubleRect(c.bounds);
		this.coordSys = c.coordSys;
		this.transform = c.transform;
    }

	
	
	/**
	 * Returns the coordinate dimension of the geometry.
	 */
	abstract public int getDimension();


	/** Reads <I>itemCount</I> little-endian doubles from <I>geomObject</I> into <I>dbuf</I>.
	 */
    protected void readDoubles( double[] dbuf, int itemCount, byte[] geomObject ) throws Exception
    {

        // Reading starts at byte 0 of geomObject, so the caller must pass an array that holds only
        // the doubles (at least itemCount * 8 bytes) and a dbuf of length at least itemCount;
        // otherwise ByteBuffer throws.
        ByteBuffer geomMap = ByteBuffer.wrap(geomObject);
		geomMap.order(ByteOrder.LITTLE_ENDIAN);

        for(int i=0; i < itemCount; i++)
             dbuf[i] = geomMap.getDouble();

    }

	
	/**
	 * Returns the bounds field itself, not a copy, so a caller that keeps it sees it overwritten
	 * by the next call.
	 */
	public DoubleRect getBounds() throws Exception
	{
		 bounds.set(this.getDoubleBounds());
         if(transform != null)
              this.transform.forward(bounds);
         return bounds;
	}


	/**
	 * Always returns null and ignores the result argument.
	 */
	public DoublePoint getLabelPoint(DoublePoint result){ return null; }
	public CoordSys getCoordSys(){ return coordSys;}
	
	// shape type codes
	public static final int SHAPE_TYPE_NULL				= 0;
	/**
	 * Codes 1, 3, 5 and 8 are the plain 2D shapes; the other codes are Z, M and ZM variants, which
	 * the codec routes to the 2D or 3D readers.
	 */
	public static final int SHAPE_TYPE_POINT			= 1;
	public static final int SHAPE_TYPE_POLYLINE			= 3;
	public static final int SHAPE_TYPE_POLYGON			= 5;
	public static final int SHAPE_TYPE_MULTIPOINT		= 8;
	public static final int SHAPE_TYPE_POINTZM			= 9;
	public static final int SHAPE_TYPE_POLYLINEZ		= 10;
	public static final int SHAPE_TYPE_POINTZ			= 11;
	public static final int SHAPE_TYPE_POLYLINEZM		= 13;
	public static final int SHAPE_TYPE_POLYGONZM		= 15;
	public static final int SHAPE_TYPE_MULTIPOINTZM		= 18;
	public static final int SHAPE_TYPE_POLYGONZ			= 19;
	public static final int SHAPE_TYPE_MULTIPOINTZ		= 20;
	public static final int SHAPE_TYPE_POINTM			= 21;
	public static final int SHAPE_TYPE_POLYLINEM		= 23;
	public static final int SHAPE_TYPE_POLYGONM			= 25;
	public static final int SHAPE_TYPE_MULTIPOINTM		= 28;

	// internal constants for the dimension
	public static final int TWO_DIMENSIONAL				= 2;
	/**
	 * Coordinate counts per point, matching the values returned by getDimension.
	 */
	public static final int THREE_DIMENSIONAL			= 3;



 
}
