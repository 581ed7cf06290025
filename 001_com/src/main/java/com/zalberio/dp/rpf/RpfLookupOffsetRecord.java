package com.zalberio.dp.rpf;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * One record of the compression lookup offset table: which lookup table it is, its shape and
 * where it starts, relative to the compression lookup subsection.
 */
public class RpfLookupOffsetRecord {
    public int tableId;
    public long numRecords;
    public int valuesPerRecord;
    public int valueBitLength;
    public long tableOffset;

    /**
     * Reads the 14-byte record (2+4+2+2+4) in field order from the current position, and leaves
     * the stream just past it.
     */
    public RpfLookupOffsetRecord(ImageInputStream raf) throws IOException {
        tableId = raf.readUnsignedShort();
        // Masked to unsigned, so a count of 2^31 or more stays positive.
        numRecords = raf.readInt() & 0xffffffffL;
        valuesPerRecord = raf.readUnsignedShort();
        valueBitLength = raf.readUnsignedShort();
        tableOffset = raf.readInt() & 0xffffffffL;
    }

    public String toString() {
        return "RpfLookupOffsetRecord: tableId " + tableId + ", numRecords " + numRecords
            + ", valuesPerRecord " + valuesPerRecord + ", valueBitLength " + valueBitLength
            + ", tableOffset " + tableOffset;
    }
}
