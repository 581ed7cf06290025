/*
 * Converts between the model's geometries and Spatial Extender shape blobs in little-endian byte
 * order. Writing handles point geometries, as type, x and y, and vector geometries, as a polyline
 * or polygon record with bounds, part offsets and coordinates. Reading takes the 4-byte shape type
 * from the stream, creates the matching DB2SEGeometry subclass and hands it the rest of the stream
 * through read. Z, M and ZM variants are mapped onto the same readers as their base shapes.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DB2SEGeometryCodec
{
	/** Writes a point or vector geometry; other geometries give null */
	public static final byte[] mxtjToDB2SEGeometry(Geometry geom) throws Exception
	{
		// Stays null for any geometry that is neither a point nor a vector geometry.
		byte[] serialGeom = null;
			
		if (geom instanceof PointGeometry)
		{
			serialGeom = writePoint((PointGeometry) geom); 
		}
		else if (geom instanceof VectorGeometry)
		{
			serialGeom = writeVector((VectorGeometry) geom);
		}
		
		return serialGeom;
	}
	
	/** Writes point geom to blob    */
	private static final byte[] writePoint(PointGeometry geom) throws Exception
	{
		// 20 bytes are one int type code plus two doubles.
		int BUFFERSIZE = POINT_RECORD_SIZE;
		byte[] byteray = new byte[BUFFERSIZE];
		ByteBuffer buf = ByteBuffer.wrap(byteray);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(ESRISHAPE_TYPE_POINT);

		// The point coordinate is taken from the lower corner of the geometry's bounds.
		buf.putDouble(geom.getBounds().xmin);   
		buf.putDouble(geom.getBounds().ymin);
		
		return byteray;	
	}
	
	/** Writes vector geom to blob    */
	private static final byte[] writeVector(VectorGeometry geom) throws Exception
	{
		// Two passes over the point lists are needed: the first sizes the buffer and computes part
		// offsets, the second writes the coordinates.
		int totalPnts, totalParts;
		int pointCount;
		int[] partArray = null;
		ByteBuffer buf = null;
			
		totalPnts = 0;
		totalParts = geom.getPointListCount();

		partArray = new int[totalParts];
		double coords[] = null;
		
		int type = geom.getType();
		// Rewinds before the first pass so that getNextPointList starts at the first list.
		geom.rewind();

		for(int i=0; i<totalParts; i++)
		{
			// Each part offset is the index of the part's first point in the whole point array,
			// not a byte offset.
			partArray[i] = totalPnts;
			PointList list = geom.getNextPointList();
			    
			pointCount = list.getPointCount();
			coords = new double[pointCount * 2];
			list.getNextPoints(coords, 0, pointCount);
			
			// unclosed polygon rings get their first point repeated
			if (type == Geometry.TYPE_REGION && ((coords[0] != coords[coords.length - 2]) || (coords[1] != coords[coords.length - 1])) )
				pointCount++;
				
			// Example: one unclosed polygon ring of 4 points counts as 5, so totalPnts is 5 and
			// the buffer is 44 + 4 + 5 * 16 = 128 bytes.
			totalPnts += pointCount;
		}	
		
		// The 44-byte header holds the type int, four bounds doubles and the part and point count
		// ints, followed by 4 bytes per part offset and 16 bytes per x,y pair.
		int BUFFERSIZE = VECTOR_HEADER_SIZE + (4 *totalParts) + (totalPnts *16);
		byte[] byteray = new byte[BUFFERSIZE];
		buf = ByteBuffer.wrap(byteray);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		switch (type) {
			case Geometry.TYPE_LINE: // line
				buf.putInt(DB2SEGeometry.SHAPE_TYPE_POLYLINE);  // ESRISHAPE_TYPE_POLYLINE
				break;

			case Geometry.TYPE_REGION: // polygon
				buf.putInt(DB2SEGeometry.SHAPE_TYPE_POLYGON); // ESRISHAPE_TYPE_POLYGON
				break;
			
		}

		DoubleRect rect = geom.getBounds();
		buf.putDouble(rect.xmin);
		buf.putDouble(rect.ymin);
		buf.putDouble(rect.xmax);
		buf.putDouble(rect.ymax);

		// These counts must match the first pass exactly, because the buffer was sized from them.
		buf.putInt(totalParts);
		buf.putInt(totalPnts);

		for(int i=0; i<partArray.length; i++)
			buf.putInt(partArray[i]);

		PointList list = null;
		// A second rewind is required because the first pass consumed every point list.
		geom.rewind();
		while( (list = geom.getNextPointList()) != null)
		{
			pointCount = list.getPointCount();
			int fdim = pointCount  * 2;
		    coords = new double[fdim];
			list.getNextPoints(coords, 0, pointCount);
		
			for(int i=0; i<fdim; i++)
				buf.putDouble(coords[i]);

			// Repeats the first point for unclosed rings, using the same test as the first pass so
			// the written point count matches totalPnts.
			if( type == Geometry.TYPE_REGION && ((coords[0] != coords[fdim - 2]) || (coords[1] != coords[fdim - 1])) )
			{
				  buf.putDouble(coords[0]);
				  buf.putDouble(coords[1]);
			}
		}

		return byteray;
	}



	/** Reads a geometry from the stream, null for a null shape  */
	public static final Geometry db2seGeometryToMxtj(BufferedInputStream in, CoordSys cs, CoordTransform xform) throws Exception
	{
		byte[] geomShpType = new byte[4];
		DB2SEGeometry theGeom = null;
		int dataType = 0;

		// readFully throws EOFException if the stream ends before the 4 type bytes arrive.
		new DataInputStream(in).readFully(geomShpType);
		ByteBuffer sbbuf = ByteBuffer.wrap(geomShpType);
		sbbuf.order(ByteOrder.LITTLE_ENDIAN);

		int shapeType = sbbuf.getInt();
		
		switch(shapeType)
		{
			case DB2SEGeometry.SHAPE_TYPE_POINT:
			case DB2SEGeometry.SHAPE_TYPE_POINTM:				
				// The value passed to read must be one that the chosen subclass accepts; for
				// example, a POINTM shape is read as a plain point, type 1.
				dataType = ESRISHAPE_TYPE_POINT;
				theGeom = new DB2SEPointGeometry(cs, xform);
				break;
				
			case DB2SEGeometry.SHAPE_TYPE_MULTIPOINT:
			case DB2SEGeometry.SHAPE_TYPE_MULTIPOINTM:				
				dataType = ESRISHAPE_TYPE_MULTIPOINT;
				theGeom = new DB2SEPointGeometry(cs, xform);
				break;
				
			case DB2SEGeometry.SHAPE_TYPE_POINTZ:
			case DB2SEGeometry.SHAPE_TYPE_POINTZM:
				dataType = ESRISHAPE_TYPE_POINTZ;
				theGeom = new DB2SEPoint3DGeometry(cs, xform);
				break;	
						
			case DB2SEGeometry.SHAPE_TYPE_MULTIPOINTZ:
			case DB2SEGeometry.SHAPE_TYPE_MULTIPOINTZM:
				dataType = ESRISHAPE_TYPE_MULTIPOINTZ;
				theGeom = new DB2SEPoint3DGeometry(cs, xform);
				break;	

			case DB2SEGeometry.SHAPE_TYPE_POLYLINE:
			case DB2SEGeometry.SHAPE_TYPE_POLYLINEM:
				dataType = Geometry.TYPE_LINE; // line
				theGeom = new MultiPartGeometry2D(cs, xform); 
				break;	

			case DB2SEGeometry.SHAPE_TYPE_POLYLINEZ:
			case DB2SEGeometry.SHAPE_TYPE_POLYLINEZM:
				dataType = Geometry.TYPE_LINE; // line
				theGeom = new MultiPartGeometry3D(cs, xform); 
				break;	

			case DB2SEGeometry.SHAPE_TYPE_POLYGON:
			case DB2SEGeometry.SHAPE_TYPE_POLYGONM:
				dataType = Geometry.TYPE_REGION; // polygon
				theGeom = new MultiPartGeometry2D(cs, xform); 
				break;	

			case DB2SEGeometry.SHAPE_TYPE_POLYGONZ:
			case DB2SEGeometry.SHAPE_TYPE_POLYGONZM:
				dataType = Geometry.TYPE_REGION; // polygon
				theGeom = new MultiPartGeometry3D(cs, xform); 
				break;	
	
			// For a null shape nothing after the type code is read and the method returns null.
			case DB2SEGeometry.SHAPE_TYPE_NULL:
				theGeom = null;
				break;
				
			default:
				throw(new Exception("Invalid geometry type " + shapeType));
		}
				
		if(theGeom != null)
			theGeom.read(dataType, in);
		
		return theGeom;
	}
	

	/**
	 * These values equal the matching SHAPE_TYPE constants, which the point readers' switch
	 * statements compare against.
	 */
	private static final int ESRISHAPE_TYPE_POINT = 1; 
	private static final int ESRISHAPE_TYPE_MULTIPOINT = 8; 
	private static final int ESRISHAPE_TYPE_POINTZ = 11; 
	private static final int ESRISHAPE_TYPE_MULTIPOINTZ = 20; 
	private static final int VECTOR_HEADER_SIZE = 44;
	private static final int POINT_RECORD_SIZE = 20;

}
