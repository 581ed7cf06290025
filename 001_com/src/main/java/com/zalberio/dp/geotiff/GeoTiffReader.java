package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.Logger;
import com.zalberio.util.FileUtilities;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * The class that reads GeoTIFF files.
 */
public class GeoTiffReader {
    // From the TIFF spec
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

    // Default is big endian.
    boolean littleEndian = false;

    // Where the entries start in the file
    long entriesStart;

    RasterRegistration registration;

    // Dimensions of the image
    int width;
    int height;

    // Offset of the image file directory
    int ifdOffset;

    // Strict mode flag; not currently read
    private final boolean strictMode = false;

    /**
     * Read the geotiff data and extract the registration information
     */
    public GeoTiffReader(String imagePath) throws FileNotFoundException, IOException {
        // The file is closed in the finally block whether parsing succeeds or throws.
        try {
            // registration info collected while reading the file
            registration = new RasterRegistration(imagePath);
            file = new RandomAccessFile(imagePath, "r");

            // The first two bytes, "MM" or "II", set the byte order that every later read helper
            // depends on.
            short byte2 = file.readShort();

            //Get endian type of image
            if (byte2 == 0x4d4d) {
                littleEndian = false;
            } else if (byte2 == 0x4949) {
                littleEndian = true;
            } else {
                throw new RuntimeException("Format unknown: " + imagePath);
            }

            //Check the TIFF magic number
            if (readUnsignedShort() != 42) {
                throw new RuntimeException("Could not find the number 42: " + imagePath);
            }
            //Read the IFD offset
            ifdOffset = readInt();
            //Go directly to the IFD
            file.seek(ifdOffset);

            int numberEntries, entryTag;
            int count, offset;

            int pCount = 0; //Points count

            //Extract width, height from entry dir
            int j = 0;
            int scaleIndex = 0;
            int geoKeyDirIndex = 0;
            // entriesStart marks the first 12-byte entry, so the later scans can seek back and
            // walk the directory again.
            numberEntries = readUnsignedShort();
            entriesStart = file.getFilePointer();
            entryTag = readUnsignedShort();

            // 33922 = ModelTiepointTag, 256 = ImageWidth, 257 = ImageLength
            for (; entryTag != 33922 && j < numberEntries; j++) {
                int type = readUnsignedShort();
                int i = readInt();
                int k = 0;
                // A SHORT value sits in the first two bytes of the four-byte value field, so the
                // padding is skipped. This only happens for the first three entries, and other
                // entries take the whole field as an int.
                if (type == TYPE_SHORT && j <= 2) {
                    k = readUnsignedShort();
                    readUnsignedShort();
                } else {
                    k = readInt();
                }
                if (entryTag == 256) {
                    width = k;
                    registration.setWidth(width);
                } else if (entryTag == 257) {
                    height = k;
                    registration.setHeight(height);
                }
                entryTag = readUnsignedShort();
            }

            if (j == numberEntries) {
                throw new RuntimeException("ModelTiepointTag not found.");
            }

            if (entryTag == 33922) {
                //Verify type
                if (readUnsignedShort() != TYPE_DOUBLE) {
                    throw new RuntimeException("Error reading type");
                }
                //get number of points in ModelTiepointTag
                count = readInt();
                //get entry offset
                offset = readInt();
                //Move to entry pointed to by offset
                file.seek(offset);
                // Each tie point is six doubles: raster I,J,K followed by model X,Y,Z. For
                // example, a count of 12 gives 2 points.
                if (count % 6 != 0) {
                    throw new RuntimeException("Odd number of points");
                }
                pCount = count / 6;
                // Only the first three points are kept, and any extra ones are read and then
                // dropped.
                for (int k = 0; k < pCount; k++) {
                    CoordinatePoint raster = new CoordinatePoint(readDouble(), readDouble(), readDouble());
                    CoordinatePoint model = new CoordinatePoint(readDouble(), readDouble(), readDouble());
                    switch (k) {
                        case 0:
                            registration.setFirstPoint(raster, model);
                            break;
                        case 1:
                            registration.setSecondPoint(raster, model);
                            break;
                        case 2:
                            registration.setThirdPoint(raster, model);
                            break;
                    }
                }
            }

            //If only got 1 or 2 points, then we can compute another point by checking
            //the scale in the ModelPixelScaleTag (33550).
            if (pCount < 3) {
                // reset position to recheck the tag directory entries
                file.seek(entriesStart);
                entryTag = readUnsignedShort();
                //Scan thru rest of IFD dir entries
                scaleIndex = 0;
                // This scan starts over at the first entry and skips each one as type, count and
                // value, 2+4+4 bytes.
                for (; entryTag != 33550 && scaleIndex < numberEntries; scaleIndex++) {
                    readUnsignedShort(); //type
                    readInt(); //count
                    readInt(); //value or offset
                    entryTag = readUnsignedShort();
                }

                if (scaleIndex == numberEntries) {
                    throw new RuntimeException("Not enough info to compute points");
                }

                if (entryTag == 33550) {
                    if (pCount < 1) {
                        throw new RuntimeException("Need at least one point to compute points by scale");
                    }
                    //read in content of ModelPixelScaleTag
                    int i = readUnsignedShort();
                    i = readInt();
                    if (i != 3) {
                        throw new RuntimeException("ModelPixelScaleTag count incorrect");
                    }

                    offset = readInt();
                    //Go directly to offset
                    file.seek(offset);
                    //read eastVal,northVal
                    double eastVal = readDouble();
                    double northVal = readDouble();

                    // The second point must exist before the third is made, because
                    // deriveRasterPoint(2) uses the second point's raster position.
                    if (pCount == 1) {
                        //create new registration point
                        registration.setSecondPoint(new CoordinatePoint(0, 0, 0),
                                new CoordinatePoint(0, 0, 0));
                        deriveRasterPoint(registration, 1);
                        // For example, first raster (0,0) at model (500000,4000000), second raster
                        // x 999, and scale 30 give a second model x of 529970 with y unchanged.
                        scaleModelPoint(registration.secondPoint, registration.firstPoint, eastVal, northVal);
                        pCount++;
                    }
                    if (pCount == 2) {
                        //create new registration point
                        registration.setThirdPoint(new CoordinatePoint(0, 0, 0),
                                new CoordinatePoint(0, 0, 0));
                        deriveRasterPoint(registration, 2);
                        scaleModelPoint(registration.thirdPoint, registration.firstPoint, eastVal, northVal);
                        pCount++;
                    }
                }
            }

            file.seek(entriesStart);
            //Locate GeoTiff KeyDirectoryTag (34735), load Coordinate System info

            //Scan through IFD dir entries
            entryTag = readUnsignedShort();
            geoKeyDirIndex = 0;
            for (; entryTag != 34735 && geoKeyDirIndex < numberEntries; geoKeyDirIndex++) {
                readUnsignedShort(); //type
                readInt(); //count
                readInt(); //value or offset
                entryTag = readUnsignedShort();
            }

            if (geoKeyDirIndex == numberEntries) {
                throw new RuntimeException("GeoKeyDirectoryTag not found");
            }

            //extract geokeydirectoryoffset
            int type = readUnsignedShort();
            int numberKeys = readInt();
            int geokeyoffset = readInt();
            // Each GeoKey entry is four shorts: KeyID, TIFFTagLocation, Count, Value_Offset. The
            // first four shorts at this offset are the directory header, and the scan treats them
            // as a key too.
            file.seek(geokeyoffset);

            //locate the GTModelTypeGeoKey (1024)
            int modelKeyIndex = 0;
            int keyId = readUnsignedShort();
            for (; keyId != 1024 && modelKeyIndex < numberKeys; modelKeyIndex++) {
                // This skips the other three shorts of a key entry to reach the next KeyID.
                file.seek(file.getFilePointer() + 6L);
                keyId = readUnsignedShort();
            }

            if (modelKeyIndex == numberKeys) {
                throw new RuntimeException("GTModelTypeGeoKey not found");
            }
            int offsetKey = readUnsignedShort();
            int YSide = readUnsignedShort();
            // modelType is the fourth short after the KeyID, which is the key's value.
            int modelType = readUnsignedShort();

            //Only projected (1) and geographic (2) model types are supported.

            int csKeyIndex = 0;
            // The search starts again at the top of the key directory, because the CS key can come
            // before the model type key.
            file.seek(geokeyoffset);
            if (modelType == 1 || modelType == 2) {
                int csKeyId = readUnsignedShort();
                // ProjectedCSType (3072) is read for a projected model and GeographicType (2048)
                // for a geographic one.
                int csKey = modelType == 1 ? 3072 : 2048;
                for (; csKeyId != csKey && csKeyIndex < numberKeys; csKeyIndex++) {
                    file.seek(file.getFilePointer() + 6L);
                    csKeyId = readUnsignedShort();
                }

                if (csKeyIndex == numberKeys) {
                    throw new RuntimeException("ProjectedCSTypeGeokey or GeographicTypeGeoKey not found");
                }

                readUnsignedShort();
                readUnsignedShort();
                int codein = readUnsignedShort();

                // Look up the code in micsys.txt and build the coordinate system
                // from the matching line.
                InputStream stream = FileUtilities.getFileAsStream("micsys.txt");
                if(stream == null) {
                	Logger.getLog().error("micsys.txt not found, geotiff files cannot be used");
                }                
                BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                String input = "";
                try {
                    // The first line that names the code as EPSG:<code>, with no digit after it, is
                    // chosen.
                    String theCode = (new Integer(codein)).toString();
                    while(true) {
                        input = r.readLine();
                        if (input == null) {
                            throw new IOException("Coordinate System not found");
                        }
                        if(input.matches(".*EPSG:" + theCode + "(?!\\d).*")) {
                            break;
                        }
					}
				} catch(IOException e) {
					IOException ex = new IOException("Coordinate System not found");
					ex.initCause(e);
					throw ex;
				}

                CoordSys cs = null;
				try {
					cs = CoordSys.createFromPRJ(input);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				registration.setCoordSys(cs);
			} else {
                throw new RuntimeException("Coordinate System information not found");
            }

        } finally {
            if (file != null) {
                file.close();
                file = null;
            }
        }
    }

    public RasterRegistration getImageRegistration() {
        return registration;
    }

    /**
     * Little endian files are needed for PC geoTIFF files.  Use this method to read doubles in a little endian file.
     */
    private double readDouble() throws IOException {
        // The bytes are built up by hand, because RandomAccessFile always reads big endian.
        if (littleEndian) {
            int iA = file.readUnsignedByte();
            int iB = file.readUnsignedByte();
            int iC = file.readUnsignedByte();
            int iD = file.readUnsignedByte();
            int ia = file.readUnsignedByte();
            int ib = file.readUnsignedByte();
            int ic = file.readUnsignedByte();
            int id = file.readUnsignedByte();

            /*
             * The first byte is the least significant
             */
            long iTemp = (((long) id) << 56) +
                    (((long) ic) << 48) +
                    (((long) ib) << 40) +
                    (((long) ia) << 32) +
                    (((long) iD) << 24) +
                    (((long) iC) << 16) +
                    (((long) iB) << 8) +
                    ((long) iA);
            return Double.longBitsToDouble(iTemp);
        } else {
            // big endian
            return file.readDouble();
        }
    }

    private int readUnsignedShort() throws IOException {
        if (littleEndian) {
            int iA = file.readUnsignedByte();
            int iB = file.readUnsignedByte();

            return ((iB << 8) + iA);
        } else {
            // big endian
            return file.readUnsignedShort();
        }
    }

    private int readInt() throws IOException {
        if (littleEndian) {
            int iA = file.readUnsignedByte();
            int iB = file.readUnsignedByte();
            int iC = file.readUnsignedByte();
            int iD = file.readUnsignedByte();
            return ((iD << 24) + (iC << 16) + (iB << 8) + iA);
        } else {
            // big endian
            return file.readInt();
        }
    }

    /*
    * Calculate model points based on scaling information
    * The next model point should be the distance from the firstModelPoint as determined by the scale
    * and the distance from the raster points (the difference between them).  The model y value is
    * inverted to take into account raster values increasing down and model values increasing up.
    */
    private void scaleModelPoint(RegistrationPoint rp, RegistrationPoint firstrp,
                           double sEast, double sNorth) {
        // Raster y grows downward and model y grows upward, so the y offset is subtracted.
        rp.m_model.m_x = firstrp.m_model.m_x +
                (rp.m_raster.m_x - firstrp.m_raster.m_x) * sEast;
        rp.m_model.m_y = firstrp.m_model.m_y -
                (rp.m_raster.m_y - firstrp.m_raster.m_y) * sNorth;
    }

    /**
     * A routine for determining the raster point from the firstRasterPoint.
     * The convention for these rasterPoints is based on a theoretical
     * "middle" point.  These raster points are set based on the position of the
     * firstRasterPoint relative to the middle.
     *
     * @param pl      The registration to update.
     * @param rPtNum The index of the raster point that is to be derived.
     */
    private void deriveRasterPoint(RasterRegistration pl, int rPtNum) {
        switch (rPtNum) {
            case 0:
                //Use default values and assign
                pl.firstPoint.m_raster.m_x = 0;
                pl.firstPoint.m_raster.m_y = 0;
                pl.firstPoint.m_raster.m_z = 0;
                break;
            case 1:
                pl.secondPoint.m_raster.m_y = pl.firstPoint.m_raster.m_y;
                // The new point is put on the opposite vertical edge, on the same row, to make the
                // baseline as long as possible.
                if (pl.firstPoint.m_raster.m_x < (width / 2)) {
                    pl.secondPoint.m_raster.m_x = (double) (width - 1);
                } else {
                    pl.secondPoint.m_raster.m_x = (double) 0;
                }
                pl.secondPoint.m_raster.m_z = 0;
                break;
            case 2:
                // Despite the names, XDist is the row gap and YDist is the column gap between the
                // first two points. Equal gaps are rejected as a degenerate layout.
                int XDist = (int) Math.abs(pl.firstPoint.m_raster.m_y -
                        pl.secondPoint.m_raster.m_y);
                int YDist = (int) Math.abs(pl.firstPoint.m_raster.m_x -
                        pl.secondPoint.m_raster.m_x);
                if (XDist == YDist) {
                    throw new RuntimeException("Duplicate points found");
                }
                else if (YDist > XDist) {
                    // The points differ mostly in x, so the third point shares the first point's
                    // column and goes to the far row.
                    pl.thirdPoint.m_raster.m_x = pl.firstPoint.m_raster.m_x;
                    if (pl.firstPoint.m_raster.m_y > (height / 2)) {
                        pl.thirdPoint.m_raster.m_y = (double) (0);
                    } else {
                        pl.thirdPoint.m_raster.m_y = (double) (height - 1);
                    }
                } else {
                    pl.thirdPoint.m_raster.m_y = pl.firstPoint.m_raster.m_y;
                    if (pl.firstPoint.m_raster.m_x < (width / 2)) {
                        pl.thirdPoint.m_raster.m_x = (double) (width - 1);
                    } else {
                        pl.thirdPoint.m_raster.m_x = (double) (0);
                    }
                }
                pl.thirdPoint.m_raster.m_z = 0;
                break;
            default:
                break;
        }
    }
}
