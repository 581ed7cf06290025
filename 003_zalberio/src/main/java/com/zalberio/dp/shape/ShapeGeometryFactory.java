package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;

import java.io.IOException;

/**
 * ShapeGeometryFactory reads a shape file and generates Geometry objects from
 * the underlying shape geometry definition.
 * The geometries it returns are reprojected from the shape file's CoordSys
 * to the CoordSys given to the factory.
 */
class ShapeGeometryFactory
{
    /**
     * One cached geometry per kind; polyline and polygon share a single instance.
     */
    private ShapeFile shapeFile;
    private CoordSys coordSys;
    private ShapeGeometry pointGeometry = null;
    private ShapeGeometry polyGeometry = null;
    private ShapeGeometry multiPointGeometry = null;

    /**
     * Construct a factory that reads from a shape file and
     * converts the data to <code>shapeFile.getCoordSys()</code>.
     * @param file shapeFile.
     */
    ShapeGeometryFactory(ShapeFile file)
    {
        this(file, file.getCoordSys());
    }

    /**
     * Construct a factory that reads from a shape file and
     * converts the data to <code>coordSys</code>.
     * @param file shapeFile.
     * @param coordSys CoordSys to which the file data is converted.
     */
    ShapeGeometryFactory(ShapeFile file, CoordSys coordSys)
    {
        shapeFile = file;
        this.coordSys = coordSys;
    }

    /**
     * Read the geometry from a shape record.
     * The returned object is reused by later calls for the same shape type.
     * @param reader reader positioned at the record.
     * @return ShapeGeometry polygon, point etc. read from the file.
     * @throws IOException
     */
    ShapeGeometry readGeometry(ShapeRecordReader reader) throws IOException
    {
        // geoType is passed to readRecord: 1 for points and multipoints, 2 for polylines, 3 for
        // polygons.
        ShapeGeometry geo = null;
        int geoType=0;
        // get geo type from first 4 bytes
        int shapeType = ShapeGeometry.readShapeType(reader.getInput());

        switch(shapeType)
        {
        case(ShapeGeometry.TYPE_POINT):
            if(pointGeometry == null)
            {
                pointGeometry = new ShapePointGeometry(shapeFile,coordSys);
            }
            geo = pointGeometry;
            geoType = 1;
            break;
        case(ShapeGeometry.TYPE_POLYLINE):
            if(polyGeometry == null)
            {
                polyGeometry = new ShapeMultiPointList(shapeFile,coordSys);
            }
            geo = polyGeometry;
            geoType = 2;
            break;
        case(ShapeGeometry.TYPE_POLYGON):
            if(polyGeometry == null)
            {
                polyGeometry = new ShapeMultiPointList(shapeFile,coordSys);
            }
            geo = polyGeometry;
            geoType = 3;
            break;
        case(ShapeGeometry.TYPE_MULTIPOINT):
            if(multiPointGeometry == null)
            {
                multiPointGeometry = new ShapePointRecord(shapeFile, coordSys);
            }
            geo = multiPointGeometry;
            geoType = 1;
            break;
        default:
            // Shape types without a case here, including null shapes, end the read with an
            // exception.
            throw new ShapeFileException("Invalid geometry type " + shapeType);
        }
        // The returned object is overwritten by the next read of the same kind, so callers must
        // copy anything they keep.
        geo.readRecord(geoType, reader);
        return geo;
    }
}
