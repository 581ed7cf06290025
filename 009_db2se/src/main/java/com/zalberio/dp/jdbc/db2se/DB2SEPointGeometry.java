/*
 * Holds a single 2D point read from a Spatial Extender point or multipoint shape. read accepts
 * only the plain point and multipoint codes, which the codec also uses for the M variants. A
 * multipoint record supplies header bounds and then all x,y pairs, but only the first pair becomes
 * the stored point. getPoint returns a transformed copy and leaves the stored point unchanged.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DB2SEPointGeometry extends DB2SEGeometry implements PointGeometry 
{
	
	private DoublePoint point;
	/**
	 * 36 bytes are four bounds doubles followed by the int point count.
	 */
	private static final int HEADER_SIZE = 36;

    
	DB2SEPointGeometry(CoordSys cs, CoordTransform xform)
	{
		super(cs, xform);
		point = new DoublePoint();
		bounds = new DoubleRect();
    }
	
	DB2SEPointGeometry(DB2SEPointGeometry c) throws Exception
	{
		super(c);
		point = new DoublePoint(c.point);
		bounds = new DoubleRect(c.bounds);
	}
	   

	/**
	 * Only codes 1 and 8 are accepted; any other code throws.
	 */
	boolean read(int dataVersion, BufferedInputStream in) throws Exception

	{
		switch(dataVersion)
		{
			case SHAPE_TYPE_POINT:
				readPoint(in);
				break;

			case SHAPE_TYPE_MULTIPOINT:
				readMultiPoint(in);
				break;

			default:
				throw(new Exception("Invalid geometry type " + dataVersion));
		}

		return true;
	}
		
	
	
	private boolean readPoint(BufferedInputStream in) throws Exception
	{
		// 16 bytes are the x and y doubles of one point.
		byte[] geomData = new byte[16];
		ByteBuffer buf;
		buf = ByteBuffer.wrap(geomData);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		new DataInputStream(in).readFully(geomData);
        // Java evaluates arguments left to right, so the first double read is x and the second is
        // y.
        point.set(buf.getDouble(), buf.getDouble());
        // Bounds collapse to the point itself.
        bounds.set(point, point);
		return true;
	}
	
	
	private boolean readMultiPoint(BufferedInputStream in) throws Exception
	{
		int pointCount;
		byte[] geomData = new byte[HEADER_SIZE];
		ByteBuffer buf;

		buf = ByteBuffer.wrap(geomData);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		new DataInputStream(in).readFully(geomData);

        /* read in and set the bounds */
        this.bounds.set(buf.getDouble(), buf.getDouble(), buf.getDouble(), buf.getDouble());


		pointCount = buf.getInt();
		
		int dim = 2 * pointCount;
		// A new array is sized for every pair on each read; example: 3 points read 3 * 16 = 48
		// bytes into 6 doubles.
		double[] dbuf = new double[dim];
		geomData = new byte[pointCount * (8 * 2)];
		new DataInputStream(in).readFully(geomData);

        readDoubles(dbuf, dim, geomData);

        bounds.set(dbuf, 1);
        // Only the first x,y pair becomes the stored point.
        point.set(dbuf, 0);

		return true;
	}
	
		
	public int getType(){ return Geometry.TYPE_POINT; } // point
	
	/**
	 * Fills the caller's point when given, otherwise a new one, and transforms only that returned
	 * point.
	 */
	public DoublePoint getPoint(DoublePoint result) 
	{ 
		if(result!=null)
		{
			result.set(this.point);
		}
		else
		{
			result = new DoublePoint(this.point);
		}
		if(transform != null)
			transform.forward(result);
		return result; 
	}

	/**
	 * Returns the bounds field itself, not a copy.
	 */
	DoubleRect getDoubleBounds()          { return bounds; }
	
	public int getDimension(){ return 2; }
	
	// a point has no parts to rewind
	public void rewind() throws Exception {}

	/**
	 * Gets an exact copy of this geometry
	 */
	public Geometry getCopy() throws Exception
	{
		return new DB2SEPointGeometry(this);
	}
}
