/*
 * Base class for geometries read from shape records. Subclasses keep their bounds and coordinates
 * in the file's coordinate system. A CoordTransform, built from the file's coordinate system to
 * the requested one, converts values as they are handed out. The type constants are the shape type
 * codes that ShapeGeometryReader switches on.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.IOException;

public abstract class ShapeGeometry implements Geometry
{
	/**
	 * A single rectangle is reused by getBounds, so each call overwrites the rectangle returned
	 * before.
	 */
	protected DoubleRect cachedBounds = new DoubleRect();
	protected ShapeFile shapeFile;
	protected CoordSys coordSys;
	protected CoordTransform coordTransform;

	static final int POINT_TYPE = 1;
	static final int POLYLINE_TYPE = 3;
	static final int POLYGON_TYPE = 5;
	static final int MULTIPOINT_TYPE = 8;

	ShapeGeometry(ShapeFile shapeFile, CoordSys coordSys)
	{
		this.shapeFile = shapeFile;
		this.coordSys = coordSys;
		// The transform is built once per geometry object, and because ShapeGeometryReader reuses
		// its objects, this happens once per kind per reader.
		coordTransform = new CoordTransform(shapeFile.getCoordSys(), coordSys);
	}

	ShapeGeometry(ShapeGeometry toCopy) throws Exception
	{
		Verify.notNull(toCopy, "toCopy");
		cachedBounds = new DoubleRect(toCopy.cachedBounds);
		shapeFile = toCopy.shapeFile;
		coordSys = toCopy.coordSys;
		// A copy shares the source's transform object instead of building a new one.
		coordTransform = toCopy.coordTransform;
	}

	abstract boolean readFromRecord(int type, ShapeRecordReader source, DoubleRect filterRect) throws IOException;

	abstract DoubleRect getRecordBounds();

	Rendition getLabelRendition()
	{
		return null;
	}

	public DoubleRect getBounds()
	{
		// The record bounds are copied first, so transforming the result leaves the subclass's own
		// bounds in file coordinates.
		cachedBounds.set(getRecordBounds());
		coordTransform.forward(cachedBounds);
		return cachedBounds;
	}

	public DoublePoint getLabelPoint(DoublePoint destPtbuf)
	{
		return null;
	}

	public CoordSys getCoordSys()
	{
		return coordSys;
	}

}
