/*
 * Reads the image description subsection as nine fixed fields, six two-byte values followed by
 * three four-byte values, and formats them for display.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfImageDescriptionSection extends RpfSection {
    int spectralGroups; //short int
    int subframeTables; // short int
    int spectralTables; // short int
    int spectralLines; // short int
    int horizSubframes; //  short int
    int vertSubframes; //  short int
    long outputColumns; // int
    long outputRows; // int
    long subframeMaskTableOffset; // int

    public RpfImageDescriptionSection() {}

    public RpfImageDescriptionSection(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        // The six shorts and three ints are read in exactly this order, 24 bytes in all; readShort
        // is signed, so a stored 0xFFFF becomes -1 in the int fields.
        spectralGroups = raf.readShort();
        subframeTables = raf.readShort();
        spectralTables = raf.readShort();
        spectralLines = raf.readShort();
        horizSubframes = raf.readShort();
        vertSubframes = raf.readShort();
        outputColumns = raf.readInt();
        outputRows = raf.readInt();
        subframeMaskTableOffset = raf.readInt();
    }

    /**
     * Lists every field on its own line, for diagnostics.
     */
    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfImageSection:" + "\n");
        string.append(" spectralGroups: " + spectralGroups + "\n");
        string.append(" subframeTables: " + subframeTables + "\n");

        string.append(" spectralTables: " + spectralTables + "\n");
        string.append(" spectralLines: " + spectralLines + "\n");
        string.append(" horizSubframes: " + horizSubframes + "\n");

        string.append(" vertSubframes: " + vertSubframes + "\n");
        string.append(" outputColumns: " + outputColumns + "\n");
        string.append(" outputRows: " + outputRows + "\n");

        string.append(" subframeMaskTableOffset: " + subframeMaskTableOffset + "\n");
        return string.toString();
    }
}
