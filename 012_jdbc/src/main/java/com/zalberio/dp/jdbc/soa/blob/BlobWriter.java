/*
 * Encodes a Geometry into the non-MI blob layout, each blob starting with its byte length as a
 * little-endian int. A blob geometry already in this layout is returned as its own raw bytes.
 * Otherwise a point gets a fixed-size record, a line with one point list gets the compact line
 * layout, and other lines and all regions get the object layout of marker and code bytes. The
 * object layout writes a zero length first and patches it once the total size is known. Point
 * lists are pulled in order with getNextPointList, which is why the geometry is rewound after
 * writing.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.io.LittleEndianDataOutputStream;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;

import java.io.ByteArrayOutputStream;

public class BlobWriter {
    /**
     * Written as the length field of every point blob; the point buffer starts at twice this and
     * grows if needed.
     */
    private static final int POINT_SIZE = 24;
    /**
     * Added to 16 bytes per point to give the compact line length field.
     */
    private static final int COMPACT_HEADER_SIZE = 28;
    /**
     * Used as the label point whenever the line reports none.
     */
    private static final DoublePoint defaultLabelPoint = new DoublePoint();

    private BlobWriter() {
                        }
    /**
     * Non-MI blob geometries return their rawBytes array itself, not a copy; any non-point that is
     * not a VectorGeometry fails with ClassCastException on the cast.
     */
    public static final byte[] write(Geometry geometry) throws Exception {
        byte[] blobBytes = null;
        if ((geometry instanceof AbstractBlobGeometry)
                && !((AbstractBlobGeometry) geometry).isMIBlob())
            blobBytes = ((AbstractBlobGeometry) geometry).getRawBytes();
        else if (geometry.getType() == Geometry.TYPE_POINT)
            blobBytes = writePoint((PointGeometry) geometry);
        else
            blobBytes = writeVector((VectorGeometry) geometry);
        // Writing consumes the geometry's point lists, so it is rewound on every path, including
        // the raw-bytes one, to let callers read it again.
        geometry.rewind();
            return blobBytes;
                }
    private static final byte[] writePoint(PointGeometry point) throws Exception {
        DoublePoint pt = point.getPoint(null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(POINT_SIZE * 2);
        LittleEndianDataOutputStream output = new LittleEndianDataOutputStream(baos);
        output.writeInt(POINT_SIZE);
        output.write(HGConstants.MAGIC_P2DP);
        output.writeDouble(pt.x);
        output.writeDouble(pt.y);
        output.close();
        return baos.toByteArray();
                            }
    private static final byte[] writeVector(VectorGeometry myshape) throws Exception {
        byte[] toRet = null;
        int ptLists = myshape.getPointListCount();
        // Only a line with exactly one point list takes the compact layout; regions use
        // writeObject whatever their list count.
        if (myshape.getType() == Geometry.TYPE_LINE) {
            // Write a line as compact if it has a single particle
            if (ptLists == 1){
                Logger.getLog().debug("Line pack as compact line");
                toRet = writeCompactLine(myshape);
              }
            else {
                if(Logger.getLog().isDebugEnabled())
                    Logger.getLog().debug("Line pack as object w/ pt lists = " + ptLists);
                toRet = writeObject(myshape,ptLists);
              }
        }
        else
            if (ptLists == 1)
                toRet = writeObject(myshape,1);
            else {
                    // Regions with several lists take the same object layout as multi-part lines.
                    if(Logger.getLog().isDebugEnabled())
                        Logger.getLog().debug("Region pack as object w/ pt lists = " + ptLists);
                    toRet = writeObject(myshape,ptLists);
                  }
        return toRet;
                                 }
    /**
     * Writes length, magic, label x and y, point count, then interleaved x,y doubles, using only
     * the first point list of the line.
     */
    private static final byte[] writeCompactLine(VectorGeometry line) throws Exception {
            PointList particle = line.getNextPointList();
            int ptCount = particle.getPointCount();
            // Each point is two 8-byte doubles (2*64/8 = 16), so a 5-point line gives 28 + 80 =
            // 108.
            int length = COMPACT_HEADER_SIZE + 2*Double.SIZE/8 *ptCount;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(48);
            LittleEndianDataOutputStream output =
                new LittleEndianDataOutputStream(baos);
            output.writeInt(length);
            output.write(HGConstants.MAGIC_F2DL);

            DoublePoint guessLabel = line.getLabelPoint(null);
            if (guessLabel == null)
                guessLabel = defaultLabelPoint;
            output.writeDouble(guessLabel.x);
            output.writeDouble(guessLabel.y);
            output.writeInt(ptCount);

            double [] points = new double[ptCount * 2];
            // Fills points with x0,y0,x1,y1,... for the whole list in one call.
            particle.getNextPoints(points,0,ptCount);
            // Dump the coordinates array, little endianly...
            for (int it = 0; it < (2 *ptCount); it++)
                output.writeDouble(points[it]);
            output.close();
            return baos.toByteArray();        
                                 }
    /**
     * The header is a placeholder length, the magic, a zero int and fixed marker bytes, followed
     * by the parts. The length is only known after the stream is closed, hence the patch on the
     * finished array.
     */
    private static byte[] writeObject(VectorGeometry shape,int lists) throws Exception{
        int length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LittleEndianDataOutputStream output =
            new LittleEndianDataOutputStream(baos);
        // Must stay exactly four bytes so patchLength overwrites it and nothing else.
        output.writeInt(length); //overwritten later
        output.write(HGConstants.MAGIC_HG02);
        output.writeInt(0);
        // Write the "empty" bounds marker
        writeEndMarker(output);
        output.writeByte(102);

            /* Set up 2 dummy handles */
        writeBeginMarker(output);
        writeBeginMarker(output);
        writeParts(output,shape,lists);
        output.close();
        byte[] bytes = baos.toByteArray();
        // The patched value is the whole blob size, including these four length bytes.
        patchLength(bytes);
        return bytes;
                    }
    /**
     * Each part is its indicator byte, the list data and an end marker; after each end marker
     * comes the next part's indicator, or END_CODE after the last one. Lists are taken from the
     * geometry in order, so lists must not exceed what getNextPointList can still supply.
     */
    private static void writeParts(LittleEndianDataOutputStream output,VectorGeometry shape,int lists)
              throws  Exception{
        PointList currentList = null;
        // Region parts go through writeCompound and are closed; line parts go straight to
        // writePoints and are left open.
        boolean closed = shape.getType() == Geometry.TYPE_REGION;
        int partIndicator = closed ? HGConstants.REGION_CODE :
                                     HGConstants.LINE_CODE;
        output.writeByte(partIndicator);
        for (int it = 0; it < lists ; it++) {
            currentList = shape.getNextPointList();
            if (closed)
                writeCompound(output,currentList,closed);
            else
                writePoints(output,currentList,closed);
            writeEndMarker(output);
            if (it != (lists - 1))
                output.writeByte(partIndicator);
            else
                output.writeByte(HGConstants.END_CODE);
                                           }
                      }
    private static void writeEndMarker(LittleEndianDataOutputStream output)
            throws Exception {
        output.writeByte(100);
                      }
    private static void writeBeginMarker(LittleEndianDataOutputStream output)
            throws Exception {
        output.writeByte(98);
                      }
    private static void writeNullMarker(LittleEndianDataOutputStream output)
            throws Exception {
        output.writeByte(78);
                      }
    /**
     * Wraps a ring in a begin marker, a flag byte, and the OUTSIDE and HOLE codes; writeParts
     * always calls it with area true.
     */
    private static void writeCompound(LittleEndianDataOutputStream output,PointList pointList,boolean area)
            throws Exception {
        byte compoundIndicator = HGConstants.FALSE_CODE;

        writeBeginMarker(output);
        if (area)
            compoundIndicator = HGConstants.TRUE_CODE;
        output.writeByte(compoundIndicator);
            /* Write a dummy region count marker */
        output.writeByte(HGConstants.OUTSIDE_CODE);
        output.writeByte(HGConstants.HOLE_CODE);
        writeRing(output,pointList,area);
                      }
    private static void writePoints(LittleEndianDataOutputStream output,
                            PointList list,boolean makeClosed) throws Exception {
            writePointList(output,list,makeClosed);
                    }
    /**
     * Frames the point list with a begin marker, a closed flag, a true code, a null marker and a
     * line code before it and END_CODE after it.
     */
    private static void writeRing(LittleEndianDataOutputStream output,PointList points,boolean closed)
            throws Exception {
        int indicator =
            closed ? HGConstants.TRUE_CODE :
                     HGConstants.FALSE_CODE;
        writeBeginMarker(output);
        output.writeByte(indicator);
        output.writeByte(HGConstants.TRUE_CODE);
            /* Write a null marker */
        writeNullMarker(output);
        output.writeByte(HGConstants.LINE_CODE);
        writePointList(output,points,closed);
        output.writeByte(HGConstants.END_CODE);
                    }
    /**
     * coords has two spare slots so a closing point can be appended. E.g. a square
     * (0,0),(1,0),(1,1),(0,1) ends away from its start, so (0,0) is copied into slots 8 and 9 and
     * ptCount becomes 5. An already closed list keeps its count. A closed list with zero points
     * indexes coords[-2] and throws.
     */
    private static void writePointList(LittleEndianDataOutputStream output,
                                   PointList list,boolean closed)
            throws Exception {
        int ptCount = list.getPointCount();
        double [] coords = new double[2*ptCount +2];
        list.getNextPoints(coords,0,ptCount);
        if (closed) {
                // Make the list closed if it isn't already.
            double lastX = coords[2 * ptCount - 2];
            double lastY = coords[2 * ptCount - 1];
            if ((coords[0] != lastX) || (coords[1] != lastY)) {
                  coords[2 * ptCount] = coords[0];
                  coords[2 * ptCount + 1] = coords[1];
                  ptCount++;
                                                              }
                   }
        int Indicator =
               closed ? HGConstants.TRUE_CODE :
                         HGConstants.FALSE_CODE;
            /* Write 2 dummy handles */
        writeBeginMarker(output);
        output.writeByte(Indicator);
        writeNullMarker(output);
        output.writeByte(HGConstants.TRUE_CODE);

        Indicator = HGConstants.LINE_TYPE_CODE;
        output.writeByte(Indicator);
        // ptCount here includes any appended closing point.
        writePointArray(output,coords,ptCount);
                   }
    /**
     * Writes the point count, then for each point a DIM2 type byte and x and y doubles, 17 bytes
     * per point.
     */
    private static void writePointArray(LittleEndianDataOutputStream output,
                                   double[] coords,
                                   int length)
            throws Exception {
        double x = 0.0, y = 0.0;
        byte pointType = HGConstants.DIM2_CODE;
        output.writeInt(length);
        for (int it = 0; it < length; it++) {
            output.writeByte(pointType);
            
            x = coords[2 * it];
            y = coords[2 * it +1];
            output.writeDouble(x);
            output.writeDouble(y);
               }
                        }
    /**
     * Stores the array length little-endian in the first four bytes, matching what writeInt wrote
     * there; e.g. 300 (0x12C) becomes 2C 01 00 00.
     */
    private static void patchLength(byte[] buffer) {
        int length = buffer.length;
        buffer[0] = (byte) ((length >>> 0) & 0xFF);
        buffer[1] = (byte) ((length >>> 8) & 0xFF);
        buffer[2] = (byte) ((length >>> 16) & 0xFF);
        buffer[3] = (byte) ((length >>> 24) & 0xFF);
                    }
}
