/*
 * Reads the colormap subsection header: a four-byte offset to the colormap offset table and a
 * two-byte offset record length.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfColormapSection extends RpfSection {
    long colormapOffsetTableOffset; // int
    int offsetRecordLength; //short int

    public RpfColormapSection() {}

    public RpfColormapSection(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        // Both values are signed reads in the stream's byte order, six bytes in all, widened into
        // the larger field types.
        colormapOffsetTableOffset = raf.readInt();
        offsetRecordLength = raf.readShort();
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfColormapSubsection:\n");
        string.append(" colormapOffsetTableOffset = " + colormapOffsetTableOffset + "\n");
        string.append(" offsetRecordLength= " + offsetRecordLength + "\n");
        return string.toString();
    }
}
