package com.zalberio.dp.util.msf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.io.BitWriter;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.MathUtil;
import com.zalberio.util.ParamList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * <p>FeatureSetWriter allows writing <tt>BaseFeatureSets</tt>
 * to a msf compliant stream.</p>
 *
 * <p>Raster support is enabled if a <tt>RasterEncoder</tt> is provided
 * to the write method.    If it is not provided the rasters are not
 * written to the stream.</p>
 */
public final class FeatureSetWriter {

	/**
	 * Minimum version of the stream supported by this writer.
	 */
	private static final int MIN_VERSION = 2;

	/**
	 * Current version of the stream supported by this writer.
	 */
	private static final int CURRENT_VERSION = 4;

	private static final String EMPTY_STRING = new String(); 
	private static final String RASTER_KEY = "raster";

	private static final int ZERO_FLOAT_BITS =  Float.floatToIntBits(0.0f);
	private static final long ZERO_DOUBLE_BITS = Double.doubleToLongBits(0.0d);

	private final static int CHUNK_SIZE = 128;

	/**
	 * BitWriter used to write compressed data.
	 */
	private BitWriter bitWriter = null;

	/**
	 * inverse of the source coordsyss precision.  used to
	 * convert from the source coordinate to the integer coordinates.
	 */
	private double coordScale = 1.0;

	/**
	 * The rendition table holds unique renditions seen in the stream.  The
	 * location of the rendition in this Vector is its id.  The r-th rendition
	 * in the Vector has and id of r+1.
	 */
	private Vector renditionTable = new Vector();

	/**
	 * The label rendition table holds unique label renditions seen in the stream.  The
     * location of the label rendition in this Vector is its id.  The r-th label rendition
     * in the Vector has and id of r+1.
	 */
	private Vector labelRenditionTable = new Vector();

	/**
	 * Last written position in scaled coordinates. Every label point, point and part is delta
	 * encoded from it, and it is not reset between features. The reader must therefore decode
	 * features in the same order.
	 */
	private double lastX = 0.0;

	private double lastY = 0.0;

	private DoublePoint scratchPoint = new DoublePoint();

	private double[] pointBuffer = null;

	private ByteArrayOutputStream pointBytes = null;
	private BitWriter pointBitWriter = null;

	private boolean rasterEnabled = false;

	private RasterEncoder rasterEncoder = null;

	private int version;

    /**
     * Gets the current version supported by this writer
     * @return current version supported by this writer.
     */
    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Gets the minimum version supported by this writer
     * @return minimum version supported by this writer.
     */
    public static int getMinimumVersionSupported(){
        return MIN_VERSION;
    }

	/**
	 * Write a msf file containing the data from the <tt>FeatureSet</tt>
     * using the current stream version and compression.
	 * @param os The os to write to.
	 * @param fs The <tt>FeatureSet</tt>
	 * @throws Exception 
	 */
	public static void writeFeatureSet(OutputStream os, FeatureSet fs) throws Exception {
        new FeatureSetWriter().writeFeatures(os, fs, null, true, CURRENT_VERSION);
	}
    
    /**
     * Write a msf file containing the data from the <tt>FeatureSet</tt>.
     * @param os The os to write to.
     * @param fs The <tt>FeatureSet</tt>
     * @param rasterEncoder Rasters from the feature set are not written if this parameter is null.
     * @param compress If true zip compression is used on the stream.
     * @param version The stream version.
     * @throws Exception 
     */
    public static void writeFeatureSet(OutputStream os, FeatureSet fs, RasterEncoder rasterEncoder, boolean compress, int version)
            throws Exception {
        new FeatureSetWriter().writeFeatures(os, fs, rasterEncoder, compress, version);
    }

	/**
	 * Write a msf file containing the data from the <tt>FeatureSet</tt>.
	 * @param os The os to write to.
	 * @param fs The <tt>FeatureSet</tt>
	 * @param compress If true zip compression is used on the stream.
	 * @param version The stream version.
	 * @throws Exception 
	 */
	private void writeFeatures(OutputStream os, FeatureSet fs, RasterEncoder rasterEncoder, boolean compress, int version) throws Exception {
        // Versions outside 2..4 are rejected before anything is written.
        if(version < MIN_VERSION || version > CURRENT_VERSION)
            throw new IllegalArgumentException("Unsupported Version");
		this.version = version;
		// The header goes straight to os, ahead of any compression wrapper. It can therefore
		// always be read uncompressed and tells the reader whether the rest is deflated.
		writeHeader(os, compress);

		// if compressed we wrap our outputstream with a deflater.
		DeflaterOutputStream dos = null;
		if(compress) {
            // nowrap is false, so the deflated body carries the zlib header and checksum.
            Deflater def = new Deflater(Deflater.BEST_COMPRESSION,false);
			dos = new DeflaterOutputStream(os,def);
			bitWriter = new BitWriter(dos);
		} else {
			bitWriter = new BitWriter(os);
		}

        Feature feature = null;

		// write the tabledesc (tab file pragma)
		TableInfo tInfo = fs.getTableInfo();
		tInfo.getTableDesc().writeUTF(bitWriter);

		// write the coordsys string
		CoordSys cSys = tInfo.getCoordSys();
		cSys.getParamList().writeUTF(bitWriter);

		// precision (converts aspect coordinates to integers)
		coordScale = 1.0 / cSys.getPrecision();
		// Written so the reader can turn the integer coordinates back into source units.
		bitWriter.writeDouble(coordScale);

		// columns
		writeColumns(tInfo);

        // Key column indices are written as a count followed by the indices; a count of 0 means
        // none.
        int[] pkInfo = tInfo.getPrimaryKeyInfo();
        if (pkInfo != null) {
            bitWriter.writeInt(pkInfo.length);
            for (int i = 0; i < pkInfo.length; i++)
                bitWriter.writeInt(pkInfo[i]);
        } else {
            bitWriter.writeInt(0);
        }

		// raster support 
		this.rasterEncoder = rasterEncoder;
		// Rasters are written only when the table has them and an encoder is given. The flag tells
		// the reader whether every feature carries a raster entry.
		rasterEnabled = tInfo.hasRaster() && (rasterEncoder != null);		
		bitWriter.writeBoolean(rasterEnabled);

		// write global rendition 
		writeRendition(fs.getRendition());

		DoublePoint dp = new DoublePoint();

		// write data
        int prevRenditionId = -1;
        int prevLabelRenditionId = -1;

        boolean useCompactRenditionId = false;
		int renditionId = -1;
        boolean labelRenditionSame = false;
        int labelRenditionId = -1;
		while((feature = fs.getNextFeature()) != null) {

			// write rendition id.
			if(version <= 3) {
				renditionId = writeRenditionId(feature.getRendition(), true);
				bitWriter.writeBits(0, 1);
				useCompactRenditionId = renditionId == prevRenditionId;
				bitWriter.writeBits(useCompactRenditionId?1:0,1);
			} else {
				// From version 4, each new feature or label rendition definition is preceded by
				// table code 1 or 2, and 00 ends the definitions. Whether the ids changed is
				// written after the geometry.
				renditionId = writeRenditionId(feature.getRendition(), true);
				useCompactRenditionId = renditionId == prevRenditionId;
				labelRenditionId = writeRenditionId(feature.getLabelRendition(),false);
				labelRenditionSame = labelRenditionId == prevLabelRenditionId;
				bitWriter.writeBits(0,2);
			}

			// get the label point (null if no label)
			Geometry geom = feature.getGeometry();
			// getLabelPoint fills dp, which is reused for every feature.
			DoublePoint ldp = (geom != null) ? geom.getLabelPoint(dp) : null;

			// write to output stream the labelPoint flag.
			bitWriter.writeBits((ldp == null) ? 0 : 1, 1);

			// write geometry
            int geomType = (geom == null) ? 0 : geom.getType();
            boolean forceLineSegment = false;
			// Geometry tags form a prefix code: 00 point, 01 two-point line, 100 multi-part
			// polyline, 101 multi-part region, 11000 single-part polyline, 11100 single-part
			// region and 11111 no geometry. Unknown geometry types are written as no geometry.
			switch(geomType) {
                default: // no geometry
                    bitWriter.writeBits(31,5);
                    break;
                // Falls through to the region case on purpose; lines and regions differ only by this flag.
                case Geometry.TYPE_LINE:
                    forceLineSegment = true;
                case Geometry.TYPE_REGION: // polyline and region
                    writeVectorGeometry((VectorGeometry)geom, forceLineSegment, ldp);
                    break;
                case Geometry.TYPE_POINT:
                    bitWriter.writeBits(0, 2);
                    writePointGeometry((PointGeometry)geom, ldp);
                    break;
                
			}

            bitWriter.flush();

            // Before version 4, a changed id follows the geometry as a 0 bit and 15 bits.
            if(version <= 3) {
                if(!useCompactRenditionId) {
                    bitWriter.writeBits(0,1);
                    bitWriter.writeBits(renditionId,15);
                }
            } else {
                // write ids index, length and data
                writeRenditionIds(useCompactRenditionId, renditionId,
                        labelRenditionSame, labelRenditionId);
            }
            
            if(!useCompactRenditionId)
              prevRenditionId = renditionId;
            if(!labelRenditionSame)
              prevLabelRenditionId = labelRenditionId;

			// write to output stream raster if supported
			if(rasterEnabled) {
				MIRaster raster = feature.getRaster();
				if(raster == null) {
					// A feature without a raster still writes an empty entry.
					bitWriter.writeUTF(EMPTY_STRING);
				} else {
					ParamList pl = new ParamList();
					pl.put(RASTER_KEY, this.rasterEncoder.encode(raster));
					pl.writeUTF(bitWriter);
				}
			}

			// write feature attributes
			writeAttributes(feature, tInfo);
		}

		// An int of -1 marks the end of the features.
		bitWriter.writeInt(-1);
		bitWriter.flush();

		if(compress) {
			// finish writes the remaining deflated data; the underlying stream stays open for the
			// caller.
			dos.finish();
			dos.flush();
		}

	}

	/**
	 * Writes msf header to stream.
	 * @param os output stream.
	 * @param zipCompression included compression in msf stream.
	 * @throws Exception.
	 */
	private void writeHeader(OutputStream os, boolean zipCompression) throws Exception {
		ParamList pl = new ParamList();
		pl.put("msf",version);
		pl.put("ZipCompression",zipCompression);
		DataOutputStream dos = new DataOutputStream(os);
		pl.writeUTF(dos);
		// Flushed but not closed, since closing would close the caller's stream.
		dos.flush();
	}

	/**
	 * Writes the column descriptions to the stream.
	 * @param ti The TableInfo.
	 */
	private void writeColumns(TableInfo ti) throws Exception {
		// Each column writes a type byte, its table column type as an int, and its name. Types
		// with no mapping get 0, and types 6 and 9 both map to 6. A 0xFF byte, which no mapping
		// produces, ends the list.
		int numColumns = ti.getColumnCount();

        int writeType = -1;
		int columnType = 0;
		for(int i =0; i < numColumns;i++) {

			columnType = ti.getColumnType(i);

			switch(columnType) {
				case 1: // boolean
                    writeType = 9;
                    break;
				case 2: // byte
                    writeType = 1;
                    break;
				case 3: // short
                    writeType = 2;
                    break;
				case 4: // int
                    writeType = 4;
                    break;
				case 5: // float
                    writeType = 5;
                    break;
				case 6:
                case 9: // double
                    writeType = 6;
                    break;
				case 7: // string
                    writeType = 7;
                    break;
				case 8: // date
                    writeType = 10;
                    break;
				default:
                    writeType = 0;
			}

			bitWriter.writeByte(writeType);
			bitWriter.writeInt(columnType);
			bitWriter.writeUTF(ti.getColumnName(i));

		}

        // terminate list
        bitWriter.writeByte(0xFF);
	}

	/**
	 * Writes feature attributes.
	 * @param feature feature.
	 * @param tableInfo table information
	 * @throws Exception
	 */
	private void writeAttributes(final Feature feature, final TableInfo tableInfo) throws Exception {
		// Before null markers existed, a null value throws. From version 4 the value is always
		// written. A null flag follows only when the value equals the default (0, the empty string
		// or the date null value), so the reader reads the flag only for those values.
		int numColumns = tableInfo.getColumnCount();
        for(int col = 0; col < numColumns; col++) {
            Attribute attribute = feature.getAttribute(col);
            boolean nullAttr = attribute.isNull();
            int type = tableInfo.getColumnType(col);
            // Column types with no case here write no attribute data.
            switch(type) {
                case 1: // boolean
                {
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL boolean.");
                            }
                            bitWriter.writeBoolean(attribute.getBoolean());
                            break;
                        // Version 4 booleans take one byte: 0 false, 1 true, 2 null.
                        case 4:
                            if(nullAttr) {
                                bitWriter.writeByte(2);
                            } else {
                                bitWriter.writeByte(attribute.getBoolean()?1:0);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 2: // byte
                {
                    byte value = attribute.getByte();
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL byte.");
                            }
                            bitWriter.writeByte(value);
                            break;
                        case 4:
                            bitWriter.writeByte(value);
                            if(value == 0) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 3: // short
                {
                    short value = attribute.getShort();
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL short.");
                            }
                            bitWriter.writeShort(value);
                            break;
                        case 4:
                            bitWriter.writeShort(value);
                            if(value == 0) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 4: // int
                {
                    int value = attribute.getInt();
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL int.");
                            }
                            bitWriter.writeInt(value);
                            break;
                        case 4:
                            bitWriter.writeInt(value);
                            if(value == 0) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 5: // float
                {
                    float value = attribute.getFloat();
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL float.");
                            }
                            bitWriter.writeFloat(value);
                            break;
                        case 4:
                            bitWriter.writeFloat(value);
                            // Compared by bits, so -0.0f does not count as the default and gets no
                            // null flag.
                            if(Float.floatToIntBits(value) == ZERO_FLOAT_BITS) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 6:
                case 9: // double
                {
                    double value = attribute.getDouble();
                    switch(version) {
                        case 1:
                        case 2:
                        case 3:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL double.");
                            }
                            bitWriter.writeDouble(value);
                            break;
                        case 4:
                            bitWriter.writeDouble(value);
                            // Same bit comparison as for floats; -0.0 takes no null flag.
                            if(Double.doubleToLongBits(value) == ZERO_DOUBLE_BITS) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 7: // string
                {
                    String value = attribute.getString();
                    switch(version) {
                        case 1:
                        case 2:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL string.");
                            }
                            bitWriter.writeUTF(value);
                            break;
                        // Version 3 puts a presence flag before strings and dates. Numbers and
                        // booleans still cannot be null there.
                        case 3:
                            bitWriter.writeBoolean(!nullAttr);
                            if(!nullAttr) {
                                bitWriter.writeUTF(value);
                            }
                            break;
                        case 4:
                            bitWriter.writeUTF(value);
                            if(value.equals("")) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;
                case 8: // date
                {
                    Date value = attribute.getDate();
                    switch(version) {
                        case 1:
                        case 2:
                            if(nullAttr) {
                                throw new Exception("Cannot remote NULL date.");
                            }
                            bitWriter.writeLong(value.getTime());
                            break;
                        case 3:
                            bitWriter.writeBoolean(!nullAttr);
                            if(!nullAttr) {
                                bitWriter.writeLong(value.getTime());
                            }
                            break;
                        case 4:
                            bitWriter.writeLong(value.getTime());
                            if(value.equals(Attribute.DATE_NULL_VALUE)) {
                                bitWriter.writeBoolean(nullAttr);
                            }
                            break;
                        default:
                            throw new Exception("Unknown version: " + version);
                    }
                }
                break;            
            }
        }
    }

	/**
	 * Writes a rendition to the stream.
	 * @param rendition Rendition to write.
	 * @throws Exception
	 */
	private void writeRendition(Rendition rendition) throws Exception {
		// Null and null-valued renditions are both written as an empty string.
		if(rendition != null) {
			if(!rendition.isNull()) {
				ParamList pl = rendition.getParamList();
				pl.writeUTF(bitWriter);
			} else {
                bitWriter.writeUTF(EMPTY_STRING);
            }
		} else {
            bitWriter.writeUTF(EMPTY_STRING);
        }
	}

	/**
	 * Get index number (or id) of this rendition.  If rendition
	 * is null, 0 is returned.  If the 
	 * rendition is non-null and has not been seen before it is
     * written to the rendition table
     * and a new index is returned, if it has been seen before 
     * the old index is returned.
	 * @param rendition Rendition whose id number is returned.
	 * @param isBase true for the feature rendition table, false for the label rendition table.
	 * @return id number.
	 * @throws Exception
	 */
	private int writeRenditionId(Rendition rendition, boolean isBase) throws Exception {
		int id = 0;
        Vector table;
        if(isBase) {
          table = renditionTable;
        } else {
          table = labelRenditionTable;
        }
		// A null or null-valued rendition gets id 0 and is never added to a table. A rendition
		// equal to a stored one returns its id and writes nothing. Only a new rendition has its
		// definition written inline.
		if(rendition != null) {
			if(!rendition.isNull()) {
				int tableSize = table.size();
				for(int r = 0; r < tableSize; r++) {
					Rendition stored = (Rendition)table.elementAt(r);
					if(rendition.equals(stored)) {
						return r+1;
					}
				}

				table.addElement(rendition.getCopy());

				id = table.size();
				boolean isShort;
				if(version <= 3) {
					bitWriter.writeBits(1,1);
					bitWriter.writeBits(id,15);
				} else {

					// Code 1 marks the feature rendition table and 2 the label table; 0 is left to
					// end the definitions.
					bitWriter.writeBits(isBase?1:2,2);

					// ids above 8190 use the long form
					isShort = id <= 8190;
					bitWriter.writeBits(isShort?0:1,1);

					if(isShort) {
						bitWriter.writeBits(id,13);
					} else {
						bitWriter.writeBits(id,29);
					}
				}
				writeRendition(rendition);
			}
		}
		return id;
	}

	/**
	 * Writes the PointGeometry to the stream.  If the labelPoint parameter is non-null
	 * it is delta encoded from the last point writen and the lastX and lastY are set to
	 * the the most recently recently written label point.  If labelPoint is null the
	 * code writes the PointGeometry offsetting from the last, encoding the offset in 
	 * the smallest number of bits possible.
	 * @param pg PointGeometry to write.
	 * @param labelPoint LabelPoint in source coordinates.
	 * @throws Exception.
	 */
	private void writePointGeometry(PointGeometry pg, DoublePoint labelPoint) throws Exception {

		double ldx, ldy;
		byte labelEncoding = 0;
        ldx = ldy = 0;
		// The label point is written first and becomes the base for the point's delta.
		if(labelPoint != null) {//write out the label point if non-null first
			double lpx = scaleCoordinate(labelPoint.x);
			double lpy = scaleCoordinate(labelPoint.y);
			ldx = lpx - lastX;
			ldy = lpy - lastY;

			lastX = lpx;
			lastY = lpy;

			labelEncoding = encodingLevel(ldx,ldy);
		}

		pg.getPoint(scratchPoint);
		double px = scaleCoordinate(scratchPoint.x);
		double py = scaleCoordinate(scratchPoint.y);
		double dx = px - lastX;
		double dy = py - lastY;
		//set last to these coordinates
		lastX = px;
		lastY = py;

		byte encoding = encodingLevel(dx,dy);

		// One encoding covers both the label delta and the point delta, so the larger level is
		// used. Without a label point, level 1 is raised to 2.
		byte maxEncoding = (byte)Math.max(encoding, labelEncoding);
		if(labelPoint == null && maxEncoding == 1) {
			maxEncoding = 2;
		}

		bitWriter.writeBits(maxEncoding,3);

		if(labelPoint != null) {// write the label point
			writeDelta(bitWriter, maxEncoding, ldx, ldy); 
		}

		writeDelta(bitWriter, maxEncoding, dx, dy); //push the run onto the stream

	}

	/**
	 * Writes the two-point line form: a 3-bit encoding, the optional label delta, then the deltas
	 * to both points, all in one width.
	 */
	private void writePointListGeometry(PointList pl, DoublePoint labelPoint) throws Exception {

		double ldx, ldy;
		byte labelEncoding = 0;

        ldx = ldy = 0;

		if(labelPoint != null) {//write out the label point if non-null first
			double lpx = scaleCoordinate(labelPoint.x);
			double lpy = scaleCoordinate(labelPoint.y);
			ldx = lpx - lastX;
			ldy = lpy - lastY;

			lastX = lpx;
			lastY = lpy;

			labelEncoding = encodingLevel(ldx,ldy);
		}

		if(pointBuffer == null) {
			pointBuffer = new double[2 * CHUNK_SIZE];
		}
		// Reads exactly two points, four doubles.
		pl.getNextPoints(pointBuffer,0,2);

		double px = scaleCoordinate(pointBuffer[0]);
		double py = scaleCoordinate(pointBuffer[1]);
		double dx1 = px - lastX;
		double dy1 = py - lastY;
		lastX = px;
		lastY = py;
		byte encoding1 = encodingLevel(dx1,dy1);

		px = scaleCoordinate(pointBuffer[2]);
		py = scaleCoordinate(pointBuffer[3]);
		double dx2 = px - lastX;
		double dy2 = py - lastY;
		lastX = px;
		lastY = py;
		byte encoding2 = encodingLevel(dx2,dy2);

		byte maxEncoding = (byte)Math.max(encoding1,encoding2);
		maxEncoding = (byte)Math.max(maxEncoding, labelEncoding);
		if(labelPoint != null && maxEncoding  == 1) {
			maxEncoding = 2;
		}

		bitWriter.writeBits(maxEncoding,3);

		if(labelPoint != null) { // write label point
			writeDelta(bitWriter,maxEncoding, ldx, ldy);
		}

		writeDelta(bitWriter,maxEncoding,dx1,dy1); //push the run onto the stream
		writeDelta(bitWriter,maxEncoding,dx2,dy2); //push the run onto the stream
	}


	/**
	 * Writes a region or polyline with the encoding that fits it.  If the labelPoint parameter is non-null
	 * it is delta encoded from the last point writen and the lastX and lastY are set to
	 * the the most recently recently written label point.
	 * @param vg Region or Polyline
     * @param labelPoint Label point
	 * @param forceIsLine flag to force write the geom as a simple line
	 * @throws Exception
	 */
	private void writeVectorGeometry(final VectorGeometry vg, final boolean forceIsLine, final DoublePoint labelPoint) throws Exception {
		int numParts = vg.getPointListCount();

        PointList points;
		switch(numParts) {
			case 0:
				throw new Exception("Invalid Vector Geometry!");
			case 1:
				points = vg.getNextPointList();
				int numPoints = points.getPointCount();
				// Only a single-part polyline of exactly two points takes the short line form.
				// Regions always go through writePoints.
				if(numPoints == 2 && forceIsLine) {
					bitWriter.writeBits(1, 2);
					writePointListGeometry(points, labelPoint);
				} else {
					if(forceIsLine) {
						bitWriter.writeBits(24, 5);
					} else {
						bitWriter.writeBits(28, 5);
					}
					writePoints(points, labelPoint);
				}
				break;
			default:
				if(forceIsLine) {
						bitWriter.writeBits(4, 3);
				} else {
						bitWriter.writeBits(5, 3);
				}

 				// A 2-bit tier is followed by the count minus the tier's base. Tier 0 covers
 				// 2..257 in 8 bits, tier 1 covers 258..65793 in 16 bits and tier 2 covers
 				// 65794..16843009 in 24 bits. For example, 300 parts writes tier 1 and then 42.
 				if(numParts < 258) {
					bitWriter.writeBits(0,2);
					bitWriter.writeBits(numParts - 2,8);
				} else if (numParts < 65794) {
					bitWriter.writeBits(1,2);
					bitWriter.writeBits(numParts - 258,16);
				} else if(numParts < 16843010) {
					bitWriter.writeBits(2,2);
					bitWriter.writeBits(numParts - 65794,24);
				} else {
					bitWriter.writeBits(3,2);
					bitWriter.writeBits(numParts - 16843010,24);
				}
				for(int p = 0; p < numParts; p++) {
					// Only the first part carries the label point.
					writePoints(vg.getNextPointList(), (p == 0)?labelPoint:null);
				}
		}
	}


	/**
	 * Scales a given coordinate to the desired precision.
	 * @param d coordinate, Note the coordinates are scaled in-line to save gc creation time.
	 * @return the scaled coordinate.
	 */
	private double scaleCoordinate(double d) {
		// Converts a source coordinate into integer units of the coordsys precision. With a
		// precision of 0.01, coordScale is 100 and 12.34 becomes 1234.
		return MathUtil.round(d * coordScale,1.0);
	}

	/**
	 * Gets the level of encoding required to encode the delta values.
	 * @param dx delta x in scaled coordinates.
	 * @param dy delta y in scaled coordinates.
	 * @return level of encoding required.
	 */
	private static byte encodingLevel(double dx, double dy) {
		// Picks the smallest level whose signed width in writeDelta holds both deltas. The bounds
		// are: below 8 in 4 bits, 32 in 6, 128 in 8, 2048 in 12, 32768 in 16, 2^23 in 24 and 2^31
		// in 32. Anything larger is level 7, written as doubles. For example, dx -100 and dy 20
		// give level 2, 8 bits each.
		double max = Math.max(Math.abs(dx), Math.abs(dy));
		if(max < 8.0d) {
			return 0;
		}
		if(max < 32.0d) {
			return 1;
		}
		if(max < 128) {
			return 2;
		}
		if(max < 2048) {
			return 3;
		}
		if(max < 32768) {
			return 4;
		}
		if(max < 8388608) {
			return 5;
		}
		if(max < 2147483648L) {
			return 6;
		}

		return 7;
	}



    private void writeRenditionIds(boolean same, int id, boolean labelSame,
            int labelId) throws IOException {
        // Writes two 2-bit size codes, one for the feature id and one for the label id. Then comes
        // each id that changed, in the width its code names. An unchanged id has code 0 and takes
        // no data bits.
        int idBits = idBitCount(same, id);
        int idCode = idBitCode(idBits);
        int labelBits = idBitCount(labelSame, labelId);
        int labelCode = idBitCode(labelBits);
        
        // write index
        bitWriter.writeBits(idCode,2);
        bitWriter.writeBits(labelCode,2);

        // write data
        if(idCode != 0)
            bitWriter.writeBits(id, idBits);
        if(labelCode != 0)
            bitWriter.writeBits(labelId, labelBits);

        // finish to byte boundary
        int unusedBits = 68 - idBits - labelBits;
        int remainder = unusedBits % 8;
        // Padding keeps the version 4 id section a whole number of bytes. The total is 4 + n + (68
        // - n) % 8 bits, and 68 is 4 more than a multiple of 8. For example, a new feature id of
        // 300 (32 bits) and a new label id of 20 (8 bits) give 4 + 40 bits plus 4 padding bits, 48
        // in all.
        if(remainder != 0)
            bitWriter.writeBits(0,remainder);
    }

    /**
     * Returns 0 when the id is unchanged. Otherwise it returns the smallest of 4, 8 or 32 bits
     * that holds the id. A null rendition has id 0 and takes 4 bits when it differs from the
     * previous id.
     */
    private int idBitCount(boolean same, int id) {
        int bits = 0;
        if(!same) {
            if(id < 16) {
                bits = 4;
            } else if(id < 256) {
                bits = 8;
            } else {
                bits = 32;
            }
        }
        return bits;
    }

    /**
     * Maps a bit count to the 2-bit code: 0 means unchanged, 1 means 4 bits, 2 means 8 and 3 means
     * 32.
     */
    private int idBitCode(int bitCount) {
        int code = 0;
        switch(bitCount) {
            case 4: 
                code = 1;
                break;
            case 8:  
                code = 2;
                break;
            case 32:  
                code = 3;
                break;
        }   
        return code;
    }

	/**
	 * Writes two delta values (dx and dy) to the bitwriter, using the
	 * level of encoding specified.
	 * @param bw the bitwriter.
	 * @param encoding the level of encoding required.
	 * @param px delta x
	 * @param py delta y
	 * @throws Exception
	 */
	private void writeDelta(BitWriter bw, byte encoding, double px, double py) throws Exception {
		// This width table must stay in step with the bounds in encodingLevel. Any other level
		// throws.
		int width;
		switch(encoding) {
			case 0: 
				width = 4;
				break;
			case 1: 
				width = 6;
				break;
			case 2:
				width = 8;
				break;
			case 3: 
				width = 12;
				break;
			case 4: 
				width = 16;
				break;
			case 5: 
				width = 24;
				break;
			case 6: 
				width = 32;
				break;
			case 7: 
				width = 64;
				break;
			default: 
				throw new Exception("Unknown Encoding");
		}

        // Levels 0 to 6 write the deltas as ints truncated to the chosen width. Level 7 writes two
        // doubles, since the deltas may not fit an int.
        if(64!= width) {
            bw.writeBits((int)px, width);
			bw.writeBits((int)py, width);
		} else {//write doubles
			bw.writeDouble(px);
			bw.writeDouble(py);
		}
	}

	/**
	 * Writes points from a <tt>PointList</tt> using delta encoding.  If the labelPoint
	 * parameter is non-null this is used as the first point which other are delta encoded
	 * from.
	 * @param pl PointList containing points to write.
	 * @param labelPoint Label point in source coordinates.
	 * @throws Exception
	 */
	private void writePoints(final PointList pl, final DoublePoint labelPoint) throws Exception {

		if(pointBuffer == null) {//create buffer if not already present.
			pointBuffer = new double[2 * CHUNK_SIZE];
		}

		// Deltas of the current run are buffered apart from the stream. The run header must come
		// first, and its length is known only when the run ends.
		if(pointBytes == null) {
			pointBytes = new ByteArrayOutputStream(496);
			pointBitWriter = new BitWriter(pointBytes);
		}

		byte lastEncoding = -1;
		double dx, dy, sx, sy;
		int bufferIndex = 0;

        int numberOfPoints = pl.getPointCount();
		// A given label point is written as the first delta of the list, so it counts as a point.
		if(labelPoint != null) numberOfPoints++;

		if (numberOfPoints < 1) {
			throw new Exception("Invalid PointList!");
		}

        int run = 0;
		for(int i = 0; i < numberOfPoints; i++) {
            // Refills the buffer at the start and each time 128 points (256 doubles) have been
            // used. On the first fill the label point does not come from the list, so one point
            // fewer is requested.
            if(i == 0 || bufferIndex >= pointBuffer.length) {
                int numPoints = numberOfPoints - i;
                if(i == 0 && labelPoint != null) {
                    numPoints--;
                }
                pl.getNextPoints(pointBuffer,0,numPoints > CHUNK_SIZE ? CHUNK_SIZE :  numPoints);
                bufferIndex = 0;
            }

            if(i == 0 && labelPoint != null) {
                sx = scaleCoordinate(labelPoint.x);
                sy = scaleCoordinate(labelPoint.y);
			} else {
                sx = scaleCoordinate(pointBuffer[bufferIndex++]);
                sy = scaleCoordinate(pointBuffer[bufferIndex++]);
            }

			dx = sx - lastX;
			dy = sy - lastY;

			//suppress dupe points unless first. 
			if((Math.floor(dx) != 0.0d) || (Math.floor(dy) != 0.0d) || (i==0)) {

				lastX = sx;
				lastY = sy;
    
                byte encoding = encodingLevel(dx,dy);
                // force 2bit/point minimum.
                if(encoding == 1)
                    encoding = 2;


				//we are at the end of the run if width changes or we have a run length
				//of 31.
				if((run == 31) || (lastEncoding != encoding)) { //start new run

					// Nothing is buffered before the first point, so there is no run to flush yet.
					if(i != 0) {
						flushPointRun(lastEncoding, run);
                    }

					run = 0;
					lastEncoding = encoding;
				}
				writeDelta(pointBitWriter, lastEncoding, dx, dy); //push the run onto the stream
				run++;
			}
		}

		if(run > 0) {
			flushPointRun(lastEncoding, run);
		}

		// A zero byte ends the runs. A run header is never zero, because every flushed run has a
		// length of at least 1.
		bitWriter.write(0);
	}

	/**
	 * Flushes the current run length encoding of points to the stream.
	 * @param encoding Level of encoding.
	 * @param runLength Length of run
	 * @throws java.io.IOException
	 */
	private void flushPointRun(final byte encoding, final int runLength) throws IOException {
		// A 3-bit encoding and a 5-bit length come before the buffered deltas. The buffer is then
		// reset so the next run starts empty.
		bitWriter.writeBits(encoding, 3);//width
		bitWriter.writeBits(runLength, 5);//length
		pointBitWriter.flush();
		pointBytes.writeTo(bitWriter);
		pointBytes.reset();
	}

}
