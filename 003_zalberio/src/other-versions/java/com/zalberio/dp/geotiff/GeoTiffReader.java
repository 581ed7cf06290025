/*
 * Parses the header of a TIFF file and builds an ImageRegistration from its georeferencing tags.
 * The constructor does all the work in a fixed order. It checks the byte order and the 42 marker,
 * then walks the first Image File Directory for width, height and the ModelTiepointTag. When fewer
 * than three tie points are present, it derives the missing ones from the ModelPixelScaleTag. It
 * then reads the model type and coordinate system id from the GeoKeyDirectory. The id is matched
 * against a line of the mapinfow.prj resource, and the resulting CoordSys is wrapped with an
 * affine transform built from the three tie points. The endian-aware read helpers depend on
 * littleEndian being set first, and the file is closed in a finally block, so it is closed whether
 * parsing finishes or throws.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.FileUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * A GeoTIFF reader
 */
public class GeoTiffReader {


  /**
   * TIFF field type codes as they appear in an IFD entry; only TYPE_SHORT and TYPE_DOUBLE are
   * tested below.
   */
  final static short TYPE_BYTE = 1;
  final static short TYPE_ASCII = 2;
  final static short TYPE_SHORT = 3;
  final static short TYPE_LONG = 4;
  final static short TYPE_RATIONAL = 5;
  final static short TYPE_SBYTE = 6;
  final static short TYPE_UNDEFINED = 7;
  final static short TYPE_SSHORT = 8;
  final static short TYPE_SLONG = 9;
  final static short TYPE_SRATIONAL = 10;
  final static short TYPE_FLOAT = 11;
  final static short TYPE_DOUBLE = 12;


  RandomAccessFile file;
  /**
   * Set by the constructor from the byte-order mark; each endian-aware read helper branches on it.
   */
  boolean littleEndian = false;
  /**
   * File position of the first 12-byte IFD entry, just past the entry count; each later tag scan
   * seeks back here.
   */
  long ifdEntriesOffset;

  ImageRegistration registration;
  int imageWidth;
  int imageHeight;
  int ifdOffset;

  private final boolean verbose = false;

  /**
   * Constructor reads the GeoTIFF header and loads the ImageRegistration
   * fields with the information.
   * @param filename a String with the filename of the GeoTIFF.
   * @throws Exception an exception is thrown if the GeoTIFF
   *  can't be read for some reason.
   *
   */
  public GeoTiffReader(String filename) throws Exception {

    try {
      registration = new ImageRegistration(filename);
      file = new RandomAccessFile(filename, "r");
      /** Determine if LITTLE_ENDIAN or BIG_ENDIAN */
      short byteOrder = file.readShort();
      // The mark is two identical bytes, 0x4949 for little-endian and 0x4D4D for big-endian, so
      // reading it with the big-endian readShort works for either byte order.
      if (byteOrder == 18761) {
        littleEndian = true;
      } else if (byteOrder != 19789) {
        throw new Exception("Format Unknown");
      }

      // Must come after the byte-order check, because readUnsignedShort already uses littleEndian.
      int version = readUnsignedShort();
      if (version != 42) {
        throw new Exception("Format Unknown - 42");
      }

      /** Read the offset of the Image File Directory */
      ifdOffset = readInt();

      /** Go to IFD */
      file.seek(ifdOffset);

      /** Get the number of entries */
      int numEntries = readUnsignedShort();

      ifdEntriesOffset = file.getFilePointer();

      /** Go though IFD Entries looking for the ones we want */
      int tag = readUnsignedShort();
      int i = 0;

      // temporary fields
      int count = 0;
      int offset = 0;
      int value = 0;

      // Each pass consumes one whole entry: the tag read before the loop or at its end, then 2
      // bytes of type, 4 of count and 4 of value. When tag 33922 is found, the loop stops with the
      // file positioned just after that tag.
      while (tag != 33922 && i < numEntries) {
        int fieldType = readUnsignedShort();
        count = readInt();
        // Within the first three entries, a SHORT value is read as 16 bits followed by its 16
        // padding bits. Every other entry's value field is read as one 32-bit int.
        if (fieldType == TYPE_SHORT && i <= 2) {
          value = readUnsignedShort();
          // drop the next 16 bits (value is padded with 0's to 32-bit boundary)
          readUnsignedShort();
        } else {
          value = readInt();
        }
        // Tags 256 and 257 are ImageWidth and ImageLength. assignRasterCorners later reads
        // imageWidth and imageHeight.
        switch (tag) {
          case 256:
            imageWidth = value;
            registration.setWidth(imageWidth);
          break;
          case 257:
            imageHeight = value;
            registration.setHeight(imageHeight);
          break;
          default:
            break;
        }
        ++i;
        tag = readUnsignedShort();
      }

      /** The ModelTiepointTag must be present */
      if (i == numEntries) {
        // Reaching numEntries means every entry was read without meeting tag 33922.
        throw new Exception("ModelTiepointTag not found.");
      }

      /** Now figure out where the TiePoints are and read 'em */
      int numPoints = 0;

      if (tag == 33922) {


        // Reads the rest of the tiepoint entry. The tie points are doubles stored elsewhere in the
        // file, so the value field is their file offset.
        int type = readUnsignedShort();
        if (type != TYPE_DOUBLE) {
          throw new Exception("Error reading type");
        }
        count = readInt();
        offset = readInt();

        file.seek(offset);
        // Each tie point is six doubles: raster I, J, K, then model X, Y, Z. A count of 12 gives
        // two points, while 10 is rejected.
        if (count % 6 != 0) {
          throw new Exception("Odd number of points");
        }
        numPoints = count / 6;
        /** Read the Tie Points */
        for (int j = 0; j < numPoints; j++) {
          double rx = readDouble();
          double ry = readDouble();
          double rz = readDouble();

          double mx = readDouble();
          double my = readDouble();
          double mz = readDouble();

          Point3D raster = new Point3D(rx, ry, rz);
          Point3D model = new Point3D(mx, my, mz);

          // Only the first three points are stored; any further points are read and dropped.
          switch (j) {
            case 0:
              registration.setFirstPoint(raster,model);
              break;
            case 1:
              registration.setSecondPoint(raster,model);
              break;
            case 2:
              registration.setThirdPoint(raster,model);
              break;
            default:
              break;
            }
        }
      }
      // If we don't have three points,see if there is a model pixel scale tag
      // and use it to compute one or two points
      if (numPoints < 3) {
        // Rescans the directory from the first entry for ModelPixelScaleTag 33550, stepping 12
        // bytes per entry.
        file.seek(ifdEntriesOffset);
        tag = readUnsignedShort();
        i = 0;
        while (tag != 33550 && i < numEntries) {
          i++;
          // skip over to the next entry
          file.seek(file.getFilePointer() + 11 - 1);
          tag = readUnsignedShort();
        }
        // Without a scale tag, one or two tie points cannot be extended to three.
        if (i == numEntries) {
          throw new Exception("Not enough info to compute points");
        }
        if (tag == 33550) {
          /** Now we have a valid scale tag */

          if (numPoints < 1) {
            // Scale-based points are derived from the first tie point, so zero points cannot be
            // completed.
            throw new Exception("Need at least one point to compute points by scale");
          }

          // Skips the type field; the scale values are read as doubles regardless of it.
          readUnsignedShort();
          count = readInt();
          // ModelPixelScaleTag holds X, Y and Z scales; only the first two are used.
          if (count != 3) {
            throw new Exception("ModelPixelScaleTag count incorrect");
          }
          offset = readInt();

          file.seek(offset);

          double xSize = readDouble();
          double ySize = readDouble();
          if (numPoints == 1) {
            // TiePoint fields start as null, so fresh zero points are installed before
            // assignRasterCorners and computeModelPoint write into them. The raster corner is
            // chosen first because the model position is derived from it.
            registration.setSecondPoint(new Point3D(0,0,0), new Point3D(0,0,0));
            assignRasterCorners(registration, 1);
            computeModelPoint(registration.getSecondPoint(), registration.getFirstPoint(), xSize,
                              ySize);
            numPoints++;
          }
          // Also runs after the one-point case, so a single tie point grows to three.
          if (numPoints == 2) {
            registration.setThirdPoint(new Point3D(0,0,0), new Point3D(0,0,0));
            assignRasterCorners(registration, 2);
            computeModelPoint(registration.getThirdPoint(), registration.getFirstPoint(), xSize,
                              ySize);
            numPoints++;
          }
        }
      }
      // reset to after IFD offset
      file.seek(ifdEntriesOffset);

      // Third scan, for GeoKeyDirectoryTag 34735; when it ends, the file sits at that entry's type
      // field.
      tag = readUnsignedShort();
      i = 0;

      while (tag != 34735 && i < numEntries) {
        i++;
        file.seek(file.getFilePointer() + 11 - 1);
        tag = readUnsignedShort();
      }

      if (i == numEntries) {
        throw new Exception("GeoKeyDirectoryTag not found");
      }

      // Coordinate system
      int type = readUnsignedShort();
      count = readInt();
      // The directory is a run of shorts stored elsewhere, so this value is their file offset and
      // count is the number of shorts.
      offset = readInt();

      /** Go to the location of the actual key info */
      file.seek(offset);

      // Walks 8-byte groups of four shorts looking for key 1024, GTModelTypeGeoKey. The
      // directory's own header is the first group visited and is skipped the same way. The 6-byte
      // skip lands on the next key id.
      int currentKey = readUnsignedShort();
      i = 0;
      while (currentKey != 1024 && i < count) {
        i++;
        file.seek(file.getFilePointer() + 7 - 1);
        currentKey = readUnsignedShort();
      }
      if (i == count) {
        throw new Exception("GTModelTypeGeoKey not found");
      }
      // The other three shorts of the key are its tag location, its count and its value; here the
      // value is the model type.
      int keyLocation = readUnsignedShort();
      int numKeys = readUnsignedShort();
      int modelType = readUnsignedShort();
      // Rewinds to the directory start to scan again, this time for the coordinate system key.
      file.seek(offset);
      // Model type 1 is projected and looks up key 3072; type 2 is geographic and looks up key
      // 2048; any other type is rejected.
      if (modelType == 1 || modelType == 2) {
        currentKey = readUnsignedShort();
        i = 0;
        while (currentKey != (modelType == 1 ? 3072 : 2048) &&
               i < count) {
          i++;
          file.seek(file.getFilePointer() + 7 - 1);
          currentKey = readUnsignedShort();
        }
        if (i == count) {
          throw new Exception("ProjectedCSTypeGeokey or GeographicTypeGeoKey not found");
        }
        keyLocation = readUnsignedShort();
        numKeys = readUnsignedShort();
        // As with the model type, the key's value is held inline in its fourth short.
        int coordSysId = readUnsignedShort();

        // Takes the first line of mapinfow.prj whose leading quoted name holds the decimal id as a
        // whole number, so id 123 matches neither 1234 nor a parameter after the name.
        BufferedReader br = new BufferedReader(new InputStreamReader(FileUtilities.
            getFileAsStream("mapinfow.prj")));
        String prj = null;

        try {
          String find = new Integer(coordSysId).toString();
          do {
            prj = br.readLine();
          } while (prj != null && !prj.matches("\\s*\"[^\"]*(?<!\\d)" + find + "(?!\\d)[^\"]*\".*"));
        } catch (IOException ioe) {
          // A read error during the scan is reported in the same way as finding no match.
          throw new Exception("Coordinate System " + "not found");
        }
        if (prj == null) {
          // end of the projection file reached without a match
          throw new Exception("Coordinate System not found");
        }
        // The matched line becomes the base coordinate system. It is replaced below by a CoordSys
        // that combines it with the tie-point transform.
        registration.setCoordSys(CoordSys.createFromPRJ(prj));
        // Model and raster coordinates are packed as x, y pairs in the same point order, so
        // indices 2k and 2k+1 in each array describe the same tie point; the z values are left
        // out.
        double modelPoints[] = new double[6];
        modelPoints[0] = registration.getFirstPoint().m_model.m_x;
        modelPoints[1] = registration.getFirstPoint().m_model.m_y;
        modelPoints[2] = registration.getSecondPoint().m_model.m_x;
        modelPoints[3] = registration.getSecondPoint().m_model.m_y;
        modelPoints[4] = registration.getThirdPoint().m_model.m_x;
        modelPoints[5] = registration.getThirdPoint().m_model.m_y;

        double rasterPoints[] = new double[6];
        rasterPoints[0] = registration.getFirstPoint().m_raster.m_x;
        rasterPoints[1] = registration.getFirstPoint().m_raster.m_y;
        rasterPoints[2] = registration.getSecondPoint().m_raster.m_x;
        rasterPoints[3] = registration.getSecondPoint().m_raster.m_y;
        rasterPoints[4] = registration.getThirdPoint().m_raster.m_x;
        rasterPoints[5] = registration.getThirdPoint().m_raster.m_y;

        AffineTransform transform = new AffineTransform(modelPoints, rasterPoints, 3);
        registration.setCoordSys(new CoordSys(registration.getCoordSys(),
                                              transform, 4));
      } else {
        throw new Exception("Coordinate System information not found");
      }
    }
    finally {
      // Runs on success and on any exception; file is set to null once closed.
      if (file != null) {
        file.close();
        file = null;
      }
    }
  }

  /**
   * Get the image registration information for the GeoTIFF image
   * @return an ImageRegistration
   */
  public ImageRegistration getImageRegistration() {
    return registration;
  }

  /***************************
   * private methods
   **************************/

  private double readDouble() throws Exception {
    // Builds the 64-bit pattern with the first byte as least significant, then reinterprets it as
    // a double. Big-endian files go straight to RandomAccessFile, which reads the most significant
    // byte first.
    if (littleEndian) {
      int ib1 = file.readUnsignedByte();
      int ib2 = file.readUnsignedByte();
      int ib3 = file.readUnsignedByte();
      int ib4 = file.readUnsignedByte();

      int ib5 = file.readUnsignedByte();
      int ib6 = file.readUnsignedByte();
      int ib7 = file.readUnsignedByte();
      int ib8 = file.readUnsignedByte();
      long retVal = ((long) ib8 << 56) +
                    ((long) ib7 << 48) +
                    ((long) ib6 << 40) +
                    ((long) ib5 << 32) +
                    ((long) ib4 << 24) +
                    ((long) ib3 << 16) +
                    ((long) ib2 << 8) +
                    (long) ib1;
      return Double.longBitsToDouble(retVal);
    } else {
      return file.readDouble();
    }
  }

  private int readUnsignedShort() throws Exception {

    if (littleEndian) {
      int s1 = file.readUnsignedByte();
      int s2 = file.readUnsignedByte();
      // Example: the bytes 0x2A then 0x00 give 42.
      return (s2 << 8) + s1;
    } else {
      return file.readUnsignedShort();
    }
  }

  private int readInt() throws Exception {

    if (littleEndian) {
      int ib1 = file.readUnsignedByte();
      int ib2 = file.readUnsignedByte();
      int ib3 = file.readUnsignedByte();
      int ib4 = file.readUnsignedByte();
      // A fourth byte of 0x80 or more gives a negative int, as readInt does for big-endian data.
      return (ib4 << 24) + (ib3 << 16) + (ib2 << 8) + ib1;
    } else {
      return file.readInt();
    }
  }


  /**
   * Raster y grows downward while model y grows upward, so the y offset is subtracted. Example:
   * going from raster (0,0) at model (100,50) to raster (999,0) with xScale 0.01 gives model x
   * 109.99 and y 50. It reads toPoint's raster position, so that position must be set first.
   */
  private void computeModelPoint(TiePoint toPoint, TiePoint fromPoint, double xScale,
                                 double yScale) {
    toPoint.m_model.m_x = fromPoint.m_model.m_x +
                      ((toPoint.m_raster.m_x - fromPoint.m_raster.m_x) * xScale);
    toPoint.m_model.m_y = fromPoint.m_model.m_y -
                      ((toPoint.m_raster.m_y - fromPoint.m_raster.m_y) * yScale);
  }

  private void applyAffine(TiePoint point, double[] affine) {
    point.m_model.m_x = (point.m_raster.m_x * affine[0]) +
                    (point.m_raster.m_y * affine[1]) +
                    (point.m_raster.m_z * affine[2]) + affine[3];
    point.m_model.m_y = (point.m_raster.m_x * affine[4]) +
                    (point.m_raster.m_y * affine[5]) +
                    (point.m_raster.m_z * affine[6]) + affine[7];
    point.m_model.m_x = (point.m_raster.m_x * affine[8]) +
                    (point.m_raster.m_y * affine[9]) +
                    (point.m_raster.m_z * affine[10]) + affine[11];
  }

  /**
   * The point argument selects which tie point gets a raster position. 0 puts the first point at
   * the origin. 1 puts the second on the first point's row at the horizontally far edge. 2 puts
   * the third at a far edge along the axis on which the first two points differ less.
   */
  private void assignRasterCorners(ImageRegistration reg, int point) throws Exception {
    switch (point) {
      case 0:
        reg.getFirstPoint().m_raster.m_x = 0;
        reg.getFirstPoint().m_raster.m_y = 0;
        reg.getFirstPoint().m_raster.m_z = 0;
        break;
      case 1:
        reg.getSecondPoint().m_raster.m_y = reg.getFirstPoint().m_raster.m_y;

        // Example: with width 1000, a first x of 10 (below 500) gives a second x of 999, and a
        // first x of 700 gives 0.
        if (reg.getFirstPoint().m_raster.m_x < (imageWidth / 2)) {
          // right side of image
          reg.getSecondPoint().m_raster.m_x = imageWidth - 1;
        } else {
          // left side of image
          reg.getSecondPoint().m_raster.m_x = 0;
        }
        reg.getSecondPoint().m_raster.m_z = 0;
        break;
      case 2:
        // After case 1 the first two points share a row, so the y difference is zero. Equal
        // differences then mean both are zero and the points coincide, as when the first point
        // sits at x 0 in a one-pixel-wide image.
        int deltaX = (int) Math.abs(reg.getFirstPoint().m_raster.m_y -
                                    reg.getSecondPoint().m_raster.m_y);
        int deltaY = (int) Math.abs(reg.getFirstPoint().m_raster.m_x -
                                    reg.getSecondPoint().m_raster.m_x);
        if (deltaY == deltaX) {
          throw new Exception("Duplicate points found");
        }
        if (deltaX <= deltaY) {
          // Example: with height 800, a first y of 0 (at most 400) gives a third y of 799, in the
          // first point's column.
          if (reg.getFirstPoint().m_raster.m_y <= (imageHeight / 2)) {
            reg.getThirdPoint().m_raster.m_y = imageHeight - 1;
          } else {
            reg.getThirdPoint().m_raster.m_y = 0;
          }
          reg.getThirdPoint().m_raster.m_x = reg.getFirstPoint().m_raster.m_x;
        } else {
          if (reg.getFirstPoint().m_raster.m_x < (imageWidth / 2)) {
            reg.getThirdPoint().m_raster.m_x = imageWidth - 1;
          } else {
            reg.getThirdPoint().m_raster.m_x = 0;
          }
          reg.getThirdPoint().m_raster.m_y = reg.getFirstPoint().m_raster.m_y;
        }
        reg.getThirdPoint().m_raster.m_z = 0;
        break;

      default:
        break;

    }
  }

}
