/*
 * Reads lines and regions directly out of a blob byte array, guided by a list of HGRecord entries
 * giving each block's type, count and byte offset. The inner reader walks those records: next
 * finds the next header record (type 101 or 104) and jumps to its first vertex block.
 * getNextPoints reads x,y pairs, crossing into following vertex blocks, then applies the optional
 * transform. Because the stream only moves forward, rewind reopens it over rawBytes, and the lists
 * must be read in record order.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VectorBlobGeometry extends AbstractBlobGeometry implements VectorGeometry{
    /**
     * A single reader serves every list: getNextPointList returns this same object, so a PointList
     * obtained earlier turns into the new list after the next call.
     */
    private BlobPointReader pointReader = new BlobPointReader();

    /**
     * headerIndex is -1 before the first list, recordIndex is the current vertex block, listPoints
     * its point count, pointIndex the position inside it, and consumed the points handed out for
     * the current list.
     */
    private class BlobPointReader implements PointList {
        int headerIndex = -1;
        int recordIndex = 0;
        int listPoints = 0;
        int pointIndex = 0;
        int consumed = 0;
        /**
         * Sums the counts of the vertex block records that directly follow the header; e.g. a
         * header, blocks of 50 and 20, then another header gives 70.
         */
        public int getPointCount() throws Exception {
            HGRecord hg = (HGRecord) records.get(headerIndex);
            int it = headerIndex;
            int toRet = 0;
            while ((++it) < records.size()){
                hg = (HGRecord) records.get(it);
                // 11 marks a record holding points
                if (hg.getType() == HGConstants.VERTEX_BLOCK_TYPE)
                    toRet += hg.getCount();
                else break;
            }
            return toRet;
        }
        public void getNextPoints(double buffer[], int offset, int count) throws Exception {
            // The request is counted before any point is read, so asking past the list total
            // throws without moving the stream.
            consumed += count;
            if(consumed > getPointCount())
                throw new Exception("Tried to get too many points.");
            for(int it=0; it<count; it++)
                readPoint(buffer,offset+2*it);
            // The transform works in place on the count pairs just read.
            if (transform != null)
                transform.forward(buffer,offset,buffer,offset,count);
                        }
        private void readPoint(double buffer[], int offset) throws IOException {
            // Reaching the end of one vertex block moves to the next before reading.
            if (pointIndex == listPoints)
                advance();
            // MI points have no leading type byte; other points do, and a DIM3 point's z value is
            // read only to skip it.
            int type = miBlob ? HGConstants.DIM2_CODE :  input.readByte();
            buffer[offset++] = input.readDouble();
            buffer[offset++] = input.readDouble();
            if (type == HGConstants.DIM3_CODE)
                input.readDouble();//z value
            pointIndex++;
                      }
        public PointList next() throws IOException{
            int sz = records.size();
            PointList toRet = null;
            HGRecord hg = null;
            // Scans forward to the next header record; null comes back when none is left or the
            // header is not followed by a vertex block.
            while ((++headerIndex)<sz) {
                hg = (HGRecord) records.get(headerIndex);
                if (hg.getType() == 101 ||
                        hg.getType() == 104)
                    break;
            }
            if (headerIndex < sz && (headerIndex +1) < records.size()) {
                hg = (HGRecord) records.get(headerIndex +1);
                if (hg.getType() == HGConstants.VERTEX_BLOCK_TYPE) {
                    toRet = this;
                    consumed = 0;
                    pointIndex = 0;
                    recordIndex = headerIndex +1;
                    listPoints = hg.getCount();
                    // skipTo moves only forward, so this jump relies on the stream not being past
                    // the block's offset.
                    VectorBlobGeometry.this.skipTo(hg.getOffset());

                    }
                   }
            return toRet;
                     }
        /**
         * Only a vertex block may follow the current one within a list; any other record type, or
         * running out of records, throws IllegalSpatialObjectException.
         */
        private void advance() throws IOException {
            int sz = records.size();
            if (recordIndex < (sz -1)) {
                ++recordIndex;
                HGRecord hg = (HGRecord) records.get(recordIndex);
                if (hg.getType() == HGConstants.VERTEX_BLOCK_TYPE) {
                    pointIndex = 0;
                    listPoints = hg.getCount();
                    VectorBlobGeometry.this.skipTo(hg.getOffset());
                    return;
                 }
            
                throw new IllegalSpatialObjectException("Incorrect type " + hg.getType());
                                                                  }
            throw new IllegalSpatialObjectException("Unexpected end of object");
                        }
        // Reads the current list again from its first point; the stream only moves forward, so
        // it is reopened and the current header found again.
        public void rewind() throws Exception {
            if (headerIndex < 0)
                return;
            input = new LittleEndianDataInputStream(new ByteArrayInputStream(rawBytes));
            // next increments headerIndex before testing it, so stepping back one lands it on the
            // same header again.
            headerIndex--;
            next();
                            }
        public void reset() {
            headerIndex = -1;
            recordIndex = 0;
            listPoints = 0;
            pointIndex = 0;
            consumed = 0;
                            }
        /**
         * True only while every counter still holds its initial value, that is, before any list
         * was read.
         */
        public boolean isReset() {
            return headerIndex == -1 && recordIndex == 0 &&
                    listPoints == 0 && pointIndex == 0 &&
                    consumed == 0;
                                 }
    }
    private List records = null;
    private DoubleRect bounds = null;
    private CoordTransform transform = null;

    public VectorBlobGeometry(byte [] data,List records,boolean blob,CoordSys coordSys,CoordTransform trans) {
        initialize(data,records,blob,coordSys,trans);
    }
    /**
     * input covers the whole array so that getPosition, length minus available, gives the absolute
     * byte offset used by skipTo.
     */
    private final void initialize(byte [] data,List records,boolean blob,CoordSys cs,CoordTransform trans){
        this.rawBytes = data;
        this.length = data.length;
        this.input = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
        this.records = records;
        this.coordSys = cs;
        this.transform = trans;
        this.miBlob = blob;
                                                    }
    /**
     * Bytes and records are copied deeply, so the copy reads independently; coordSys and transform
     * are shared references.
     */
    public VectorBlobGeometry(VectorBlobGeometry toCopy) {
        super(toCopy);
        byte [] bytes = new byte[toCopy.rawBytes.length];
        System.arraycopy(toCopy.rawBytes,0,bytes,0,toCopy.rawBytes.length);
        List inRecords = null;
        if (toCopy.records != null) {
            inRecords = new ArrayList(toCopy.records.size());
            Iterator recSource = toCopy.records.iterator();
            while(recSource.hasNext())
                inRecords.add(new HGRecord((HGRecord) recSource.next()));
                                    }
        initialize(bytes,inRecords,toCopy.miBlob,toCopy.coordSys,toCopy.transform);
        if (toCopy.bounds != null)
            bounds = new DoubleRect(toCopy.bounds);
                              }
    /**
     * The flag on the first record alone decides region versus line; an empty records list throws.
     */
    public int getType() {
        //only care if polygon vs line
        if(((HGRecord) records.get(0)).isFlag())
            return Geometry.TYPE_REGION;
        return Geometry.TYPE_LINE;
                        }
    public DoubleRect getBounds() throws Exception {
        if (bounds == null)
            bounds = GeometryUtils.bruteForceCalculateBounds((VectorGeometry)this.getCopy());
        return bounds;
                 }
    public void rewind() throws Exception {
        // Nothing has been read, so the stream is already at its start and need not be reopened.
        if (pointReader.isReset())
            return;
        input = new LittleEndianDataInputStream(new ByteArrayInputStream(rawBytes));
        pointReader.reset();
                    }
    /**
     * Counts header records with the same 101/104 test that next uses to find lists.
     */
    public int getPointListCount() throws Exception {
        Iterator it = records.iterator();
        int toRet = 0;
        HGRecord tmp = null;
        while(it.hasNext())
            if ((tmp = (HGRecord) it.next()).getType() == 104
                    || tmp.getType() == 101)
                toRet++;
        return toRet;
                            }
    public PointList getNextPointList() throws Exception{
        return pointReader.next();
                }
    public Geometry getCopy() throws Exception {
       return new VectorBlobGeometry(this);
                 }
}
