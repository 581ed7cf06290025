/*
 * Reads the compression lookup subsection: its header, nLookupTables offset records, and then each
 * lookup table into clut. Every table must hold 4096 records of four 8-bit values, so clut is
 * nLookupTables x 4096 x 4 bytes; anything else is rejected with RpfException.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfLookupSection extends RpfSection {
    public long lookupOffsetTableOffset;
    public int lookupTableOffsetRecLen;
    /**
     * Public and defaulting to 4; it must be set before read, and 0 or less makes read stop after
     * the header, leaving offsetRecs and clut unset.
     */
    public int nLookupTables = 4;
    public RpfLookupOffsetRecord[] offsetRecs;
    // clut[tableNum][clutEntry][pixelBand]
    public byte[][][] clut;

    public RpfLookupSection() {}

    public RpfLookupSection(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        // Table offsets in the records are relative to where this section starts, captured before
        // any field is read.
        long sectionStartPosition = raf.getStreamPosition();
        lookupOffsetTableOffset = raf.readInt();
        lookupTableOffsetRecLen = raf.readShort();
        if (nLookupTables > 0) {
            offsetRecs = new RpfLookupOffsetRecord[nLookupTables];
            for (int i = 0; i < nLookupTables; i++) {
                offsetRecs[i] = new RpfLookupOffsetRecord(raf);
            }

            // Only tables of 4096 records holding four 8-bit values are supported.
            for (int i = 0; i < nLookupTables; i++) {
                // Every record is checked before any table data is read, so an unsupported table
                // means clut is not assigned by this call.
                if (offsetRecs[i].numRecords != 4096 || offsetRecs[i].valuesPerRecord != 4 || offsetRecs[i].valueBitLength != 8) throw new RpfException("Unsupported RPF compression type");
            }

            clut = new byte[nLookupTables][4096][4];
            for (int i = 0; i < nLookupTables; i++) {
                // Each table spans 4096 x 4 = 16384 bytes from its offset; readFully throws if the
                // stream ends first.
                raf.seek(sectionStartPosition + offsetRecs[i].tableOffset);
                for (int j = 0; j < 4096; j++) {
                    raf.readFully(clut[i][j], 0, 4);
                }
            }
        }
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfCompressionLookupSubsection:");
        string.append(" lookupOffsetTableOffset: " + lookupOffsetTableOffset + ",");
        string.append(" lookupTableOffsetRecLen: " + lookupTableOffsetRecLen + ";\n");

        // offsetRecs is null when read has not run or nLookupTables was 0 or less.
        if (offsetRecs != null) {
            for (int i = 0; i < offsetRecs.length; i++) {
                string.append(offsetRecs[i].toString() + "\n");
            }
        }
        return string.toString();
    }
}
