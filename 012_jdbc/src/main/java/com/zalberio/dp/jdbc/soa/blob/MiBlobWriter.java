/*
 * Encodes a Geometry into the MI blob layout, the counterpart of BlobWriter. Geometries already
 * holding MI bytes are returned as their raw bytes. A point becomes a fixed header, a type byte,
 * empty bounds and one x,y pair. Lines and regions become a header, a type byte, empty bounds, a
 * second bounds block with the part count, and one ring per point list. Every point list is drawn
 * from the geometry in order and the geometry is rewound after, and object lengths are patched in
 * once the size is known.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.io.LittleEndianDataOutputStream;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MiBlobWriter {

    /**
     * Written as the length field of point blobs, which have a fixed size.
     */
    private static final int HEADER_SIZE = 65;

    private MiBlobWriter() {
                        }
    /**
     * Takes the raw bytes only when they are already MI-encoded, the opposite test from
     * BlobWriter.write.
     */
    public static final byte[] write(Geometry geometry) throws Exception {
        byte[] blobBytes = null;
        if ((geometry instanceof AbstractBlobGeometry)
                && ((AbstractBlobGeometry) geometry).isMIBlob())
            blobBytes = ((AbstractBlobGeometry) geometry).getRawBytes();
        else if (geometry.getType() == Geometry.TYPE_POINT)
            blobBytes = writePoint((PointGeometry) geometry);
        else
            blobBytes = writeVector((VectorGeometry) geometry);
        geometry.rewind();
            return blobBytes;
                }
    private static final byte[] writePoint(PointGeometry point) throws Exception {
        DoublePoint pt = point.getPoint(null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(130);
        LittleEndianDataOutputStream output = new LittleEndianDataOutputStream(baos);
        output.writeInt(HEADER_SIZE);

        output.write(HGConstants.MAGIC_MI01);
        output.writeInt(0);
        //region type
        output.writeByte(1);
        writeEmptyBounds(output);

        output.writeDouble(pt.x);
        output.writeDouble(pt.y);

        output.close();
        return baos.toByteArray();
                            }
    private static final byte[] writeVector(VectorGeometry myshape) throws Exception {
        int ptLists = myshape.getPointListCount();
        if(Logger.getLog().isDebugEnabled())
            Logger.getLog().debug("Region pack as object w/ pt lists = " + ptLists);
        // Lines and regions share the object layout here; no compact form exists in this encoding.
        return writeObject(myshape,ptLists);
                                 }
    private static byte[] writeObject(VectorGeometry shape,int lists) throws Exception{
        int length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LittleEndianDataOutputStream output =
            new LittleEndianDataOutputStream(baos);
        output.writeInt(length); //overwritten later
        output.write(HGConstants.MAGIC_MI01);
        output.writeInt(0);
        // Throws IllegalSpatialObjectException for any type other than region or line.
        writeRegionType(output,shape.getType());
        writeEmptyBounds(output);
        writeParts(output,shape,lists);
        // A single zero byte closes every object blob after the last ring.
        output.writeByte(0);
        output.close();
        byte[] bytes = baos.toByteArray();
        patchLength(bytes);
        return bytes;
                    }
    private static void writeRegionType(LittleEndianDataOutputStream output, int type) throws IOException {
        if(type == Geometry.TYPE_REGION)
            output.writeByte(5);
        else if (type == Geometry.TYPE_LINE)
            output.writeByte(4);
        else
            throw new IllegalSpatialObjectException("Unexpected geometry type"+type);

                    }
    /**
     * NaN rectangle and zero handle and part counts leave the bounds unset.
     */
    private static void writeEmptyBounds(LittleEndianDataOutputStream output) throws IOException{
        output.writeDouble(Double.NaN);//rect min x
        output.writeDouble(Double.NaN);//rect min y
        output.writeDouble(Double.NaN);//rect max x
        output.writeDouble(Double.NaN);//rect max y
        output.writeShort(0);//count of handles
        output.writeShort(0);//count of parts

    }
    /**
     * A second rectangle (NaN minima, zero maxima) precedes the part count; each list then becomes
     * one ring, closed only for regions.
     */
    private static void writeParts(LittleEndianDataOutputStream output,VectorGeometry shape,int lists)
              throws  Exception{
        PointList currentList = null;
        output.writeDouble(Double.NaN);//rect min x
        output.writeDouble(Double.NaN);//rect min y
        output.writeDouble(0);//rect max x
        output.writeDouble(0);//rect max y

        output.writeShort(lists);//part count
        boolean closed = shape.getType() == Geometry.TYPE_REGION;
        for (int it = 0; it < lists ; it++) {
            currentList = shape.getNextPointList();
            writeRing(output,currentList,closed);
        }
                    }
    
    /**
     * Writes a point count, a zero buffer count, then the coordinates. The spare two slots in
     * coords take the closing point when a region ring does not end at its start, which raises the
     * written count by one.
     */
    private static void writeRing(LittleEndianDataOutputStream output,PointList points,boolean closed)
            throws Exception {
        int ptCount = points.getPointCount();
        double [] coords = new double[2*ptCount +2];
        points.getNextPoints(coords,0,ptCount);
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
        output.writeShort(ptCount);//point count;
        output.writeShort(0);//buffer count

        writeCoords(output,coords,ptCount);
                    }
    /**
     * Points carry no type byte here, which is why VectorBlobGeometry skips reading one when
     * miBlob is set.
     */
    private static void writeCoords(LittleEndianDataOutputStream output,
                                   double[] data,
                                   int length)
            throws IOException {
        for(int it=0;it<length;it++){
            output.writeDouble(data[it*2]);
            output.writeDouble(data[it*2+1]);
                                    }
                        }
    /**
     * Same little-endian length patch as in BlobWriter, over the first four bytes.
     */
    private static void patchLength(byte[] buffer) {
        int length = buffer.length;
        buffer[0] = (byte) ((length >>> 0) & 0xFF);
        buffer[1] = (byte) ((length >>> 8) & 0xFF);
        buffer[2] = (byte) ((length >>> 16) & 0xFF);
        buffer[3] = (byte) ((length >>> 24) & 0xFF);
                    }
}
