/*
 * Reads the 4-byte little-endian shape type at the current record position and hands the rest of
 * the record to one of three geometry objects. Each object is created on first need and then
 * reused: one for points, one for multipoints, and one shared by polylines and polygons. Because
 * the objects are reused, each read overwrites the geometry returned by the previous read of the
 * same kind. A caller that needs to keep a result must take a copy through getCopy. The stream is
 * expected to sit just past a record header, where seekRecord and nextRecord leave it.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.io.LEByteBuffer;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

class ShapeGeometryReader
{
  private ShapeFile shapeFile;
  private CoordSys coordSys;
  private ShapeGeometry pointGeometry = null;
  private ShapeGeometry polyGeometry = null;
  private ShapeGeometry multiPointGeometry = null;
  /**
   * A reused 4-byte scratch buffer for the type code; typeReader wraps it so that reset can rewind
   * to byte 0 without allocating.
   */
  private byte[] typeBuffer = new byte[4];
  private LEByteBuffer typeReader = new LEByteBuffer(typeBuffer);

  ShapeGeometryReader(ShapeFile shapeFile)
  {
    // The target coordinate system is the file's own, so the transforms the geometries build map
    // the file's coordinate system onto itself.
    this(shapeFile, shapeFile.getCoordSys());
  }

  ShapeGeometryReader(ShapeFile shapeFile, CoordSys coordSys)
  {
    this.shapeFile = shapeFile;
    this.coordSys = coordSys;
  }

  ShapeGeometry readGeometry(ShapeRecordReader source, DoubleRect filterRect) throws IOException
  {
    source.getDataInput().readFully(typeBuffer);
    // The previous call advanced typeReader past the buffer, so it must be rewound before the new
    // type is decoded.
    typeReader.reset();
    int type = typeReader.readInt();

    ShapeGeometry geometry;
    // Geometry type code handed on to the shape geometry
    int geometryType;
    switch (type)
    {
      case ShapeGeometry.POINT_TYPE:
        if (pointGeometry == null)
          pointGeometry = new ShapePointGeometry(shapeFile, coordSys);
        geometry = pointGeometry;
        // Points and multipoints both report geometry type 1.
        geometryType = 1;
        break;
      case ShapeGeometry.MULTIPOINT_TYPE:
        if (multiPointGeometry == null)
          multiPointGeometry = new ShapeMultiPointGeometry(shapeFile, coordSys);
        geometry = multiPointGeometry;
        geometryType = 1;
        break;
      case ShapeGeometry.POLYLINE_TYPE:
        if (polyGeometry == null)
          polyGeometry = new ShapeMultiPartGeometry(shapeFile, coordSys);
        geometry = polyGeometry;
        geometryType = 2;
        break;
      case ShapeGeometry.POLYGON_TYPE:
        // Polylines and polygons share one instance, so reading a polygon overwrites a polyline
        // returned earlier, and the reverse.
        if (polyGeometry == null)
          polyGeometry = new ShapeMultiPartGeometry(shapeFile, coordSys);
        geometry = polyGeometry;
        // 3 is the code that ShapeSearchFeatureSet requires of a region geometry.
        geometryType = 3;
        break;
      default:
        throw new ShapeFileException("Invalid geometry type " + type);
    }

    // False means the record bounds missed filterRect. The stream is then left part-way through
    // the record, so the next record must be reached by a seek, as nextRecord does.
    if (geometry.readFromRecord(geometryType, source, filterRect))
      return geometry;
    else
      return null;
  }

}
