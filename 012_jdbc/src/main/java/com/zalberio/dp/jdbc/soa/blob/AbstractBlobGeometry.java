/*
 * Gives geometries backed by a byte blob a shared base, read through a little-endian stream.
 * Subclasses fill rawBytes, length and input. getPosition and skipTo let them jump forward to a
 * byte offset recorded elsewhere. The miBlob flag records which of the two encodings the bytes
 * use, so the blob writers can hand the bytes back unchanged when the encoding matches.
 */
package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.IOException;

public abstract class AbstractBlobGeometry implements Geometry, RawBytesSource {
    protected CoordSys coordSys = null;
    protected byte[] rawBytes = null;
    protected LittleEndianDataInputStream input = null;
    protected int length = 0;
    protected boolean miBlob = false;

    public abstract int getType();

    public abstract DoubleRect getBounds() throws Exception;

    public AbstractBlobGeometry() {
                            }
    public AbstractBlobGeometry(AbstractBlobGeometry toCopy) {
        // Only checks the argument; the subclass copy constructor copies the bytes and reader
        // state itself.
        Verify.notNull(toCopy,"toCopy");
                            }
    public CoordSys getCoordSys() {
                                return coordSys;
                            }
    /**
     * No label point is derived here; BlobWriter.writeCompactLine substitutes its own default when
     * it gets null.
     */
    public DoublePoint getLabelPoint(DoublePoint ignore) throws Exception {
                            return null;
                            }
    public abstract void rewind() throws Exception;
    public boolean isMIBlob() {
                        return miBlob;
                    }
    public byte[] getRawBytes() {
                        return rawBytes;
                            }
    protected final int getPosition() throws IOException{

                        // Bytes consumed so far is the total length minus what is still unread;
                        // e.g. length 100 with 60 bytes available gives position 40, which holds
                        // only while input reads the whole rawBytes array from its start.
                        return length - input.available();
                            }
    protected final void skipTo(int position) throws IOException {
        
        // The stream only moves forward, so dist must not be negative; going back to an earlier
        // offset needs input reopened over rawBytes, as VectorBlobGeometry.rewind does.
        int dist = position - getPosition();
        input.skipBytes(dist);
                     }


}
