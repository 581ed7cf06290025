/*
 * Holds a single point read from a Spatial Extender point or multipoint shape that carries a Z
 * value. read dispatches on the shape code: a point record gives x, y and z, while a multipoint
 * record supplies header bounds and then all points. Of those, only the first point's x and y
 * become the returned point. getPoint hands out a transformed copy, so the stored coordinates are
 * never changed by callers.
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

public class DB2SEPoint3DGeometry extends DB2SEGeometry implements PointGeometry 
{
	private DoublePoint point;
	/**
	 * Holds x, y, z of one point, or x, y, z per point after a multipoint read; it is grown when
	 * needed but never shrunk.
	 */
	private double[] coords = new double[3];
	/**
	 * 36 bytes are four bounds doubles followed by the int point count.
	 */
	private static final int HEADER_SIZE = 36;
    
	DB2SEPoint3DGeometry(CoordSys cs, CoordTransform xform)
	{
		super(cs, xform);
		point = new DoublePoint();
		bounds = new DoubleRect();
    }
	
	DB2SEPoint3DGeometry(DB2SEPoint3DGeometry c) throws Exception
	{
		super(c);
		point = new DoublePoint(c.point);
		bounds = new DoubleRect(c.bounds);
		// Copies the coordinate array so that the copy and the source do not share it.
		this.coords = new double[c.coords.length];
		System.arraycopy(c.coords, 0, this.coords, 0, c.coords.length);
	}
	
	boolean read(int dataVersion, BufferedInputStream in) throws Exception
	{
		// Accepts the Z and ZM point and multipoint codes; the codec passes 11 for single points
		// and 20 for multipoints.
		switch(dataVersion)
		{
			case SHAPE_TYPE_POINTZM:
			case SHAPE_TYPE_POINTZ:
				readPoint(in);
				break;

			case SHAPE_TYPE_MULTIPOINTZM:
			case SHAPE_TYPE_MULTIPOINTZ:
				readMultiPoint(in);
				break;

			default:
				throw(new Exception("Invalid geometry type " + dataVersion));
		}

		return true;
	}
		
	
	
	private boolean readPoint(BufferedInputStream in) throws Exception
	{
		// 24 bytes are the x, y and z doubles of one point.
		byte[] geomData = new byte[24];
		ByteBuffer buf;
		buf = ByteBuffer.wrap(geomData);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		new DataInputStream(in).readFully(geomData);
        coords[0] = buf.getDouble();
        coords[1] = buf.getDouble();
        coords[2] = buf.getDouble();
        point.set(coords[0], coords[1]);
        // A single point gives degenerate bounds, with both corners at the point.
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
        bounds.set(buf.getDouble(), buf.getDouble(), buf.getDouble(), buf.getDouble());


		// The count follows the four bounds doubles; example: 2 points need 2 * 24 = 48 bytes and
		// 6 doubles.
		pointCount = buf.getInt();
		int dim = 3 * pointCount;
		if(dim > coords.length)
			coords = new double[dim];
		
		// A fresh array holds exactly the point data, because readDoubles always reads from offset
		// 0.
		geomData = new byte[pointCount * (8 * 3)];
		
		new DataInputStream(in).readFully(geomData);
        // Doubles land in coords as x, y, z for each point in stream order, so coords[0] and
        // coords[1] are the first point's x and y.
        readDoubles(coords, dim, geomData);
 
        /* read in and set the points point */
        point.set(coords[0], coords[1]);  
		this.bounds.set(coords,1);
		point.set(point);
		return true;
	}
	

	public int getType(){ return Geometry.TYPE_POINT; } // point
	
	/**
	 * Fills the caller's point when given, otherwise a new one; the transform is applied only to
	 * that returned point.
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
	 * Returns the bounds field itself, which getBounds then copies and transforms.
	 */
	DoubleRect getDoubleBounds(){ return bounds; }
	public int getDimension(){ return 3; }
	
	// a point has no parts to rewind
	public void rewind() throws Exception {}

	/**
	 * Gets an exact copy of this geometry
	 */
	public Geometry getCopy() throws Exception
	{
		return new DB2SEPoint3DGeometry(this);
	}
}
