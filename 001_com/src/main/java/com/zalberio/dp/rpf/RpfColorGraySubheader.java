/*
 * Reads the color/gray section subheader: two unsigned byte counts followed by a 12-character
 * external file name field, and formats them for display.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfColorGraySubheader extends RpfSection {
    int numColorOffsetRecs;
    int numColorConvOffsetRecs; //ubyte
    String externalColorGrayFileName; //char 12

    public RpfColorGraySubheader() {}

    public RpfColorGraySubheader(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        // Each read() yields 0 to 255, or -1 if the stream is exhausted; the two count bytes come
        // first and the name field follows.
        numColorOffsetRecs = raf.read();
        numColorConvOffsetRecs = raf.read();
        externalColorGrayFileName = BitUtil.readFixedLengthString(raf, 12L);
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfColorGraySectionSubheader:\n");
        string.append(" numColorOffsetRecs = " + numColorOffsetRecs + "\n");
        string.append(" numColorConvOffsetRecs = " + numColorConvOffsetRecs + "\n");
        string.append(" externalColorGrayFileName = " + externalColorGrayFileName + "\n");
        return string.toString();
    }
}
