package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.DataInput;
import java.io.IOException;

/**
 * ShapeGeometry is used to read shape data from a ShapeFile.
 * Implementors are reponsible for reading a particular type of shape and
 * reprojecting it to the coordSys provided through the constructor.
 */
abstract class ShapeGeometry
                implements Geometry
{
    /**
     * Reused buffer for getBounds; each call overwrites the result of the previous one.
     */
    protected DoubleRect bounds = new DoubleRect();
    protected ShapeFile shapeFile;
    protected CoordSys coordSys;
    protected CoordTransform transform;

    /**
     * Shape type codes as stored in the files; other codes are rejected by the factory.
     */
    static final int TYPE_POINT = 1;
    static final int TYPE_POLYLINE = 3;
    static final int TYPE_POLYGON = 5;
    static final int TYPE_MULTIPOINT = 8;

    /**
     * Construct and initialize a ShapeGeometry.
     * @param file The ShapeFile containing the Shape represented by this object.
     * @param coordSys The CoordSys to which the coordinates in the shape will be reprojected.
     */
    ShapeGeometry(ShapeFile file, CoordSys coordSys)
    {
        shapeFile = file;
        this.coordSys = coordSys;
        // Transform from the file's CoordSys to the requested one, built once per geometry object.
        transform = new CoordTransform(shapeFile.getCoordSys(), coordSys);
    }

    /**
     * Get the type of a geometry at the current position in a shapefile.
     * The shape type is stored as the first four bytes
     * of every record, each of which statisfies one of the
     * ShapeGeometry.TYPE_xxx values.
     *
     * @return integer representing the shape type.
     * @throws IOException
     */
    static int readShapeType(DataInput input) throws IOException
    {
        // The record content is little-endian, so this must read through the little-endian input.
        return input.readInt();
    }

    /**
     * Read a geometry record from a ShapeFile.
     * @param expectedType The geometry type to read the record as.
     * @throws IOException
     */
    abstract void readRecord(int expectedType, ShapeRecordReader reader)
            throws IOException;

    /**
     * Get the bounding rectangle of the geometry in the shapefile's coordinate system.
     * For efficiency DO NOT return a new instance on every call to this method!
     *
     * @return The DoubleRect bounding this geometry.
     */
    abstract DoubleRect getRawBounds();


    /**
     * Get the feature's rendition.
     * Rendition is not fetched for Shape files.
     * @return Rendition always return null
     */
    Rendition getRendition()
    {
        return null;
    }

    // Returns the bounds reprojected to our coordSys; the same instance is reused.
    public DoubleRect getBounds()
    {
        // getRawBounds returns a shared rect, so it is copied into bounds before it is transformed
        // in place.
        bounds.set(getRawBounds());
        transform.forward(bounds);
        return bounds;
    }

    /**
     * ShapeGeometries don't have label points!
     * @param pt
     * @return null
     */
    public DoublePoint getLabelPoint(DoublePoint pt)
    {
        return null;
    }

    /**
     * Get the CoordSys for all objects read from this Shape object.
     * @return the CoordSys of this file.
     */
    public CoordSys getCoordSys()
    {
        return coordSys;
    }

    /**
     * Rewinds the geometry.
     * @throws Exception
     */
    public abstract void rewind() throws Exception;

    /**
     * Gets the type of this geometry.
     * @return the type.
     */
    public abstract int getType();

}
