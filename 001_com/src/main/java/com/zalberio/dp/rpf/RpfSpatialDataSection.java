/*
 * Records where the spatial data subsection starts and reads fixed 6144-byte compressed subframes
 * from it. Subframes are located through an offset table given to setSubframeOffsets or, without
 * one, as packed back to back. A negative offset, the same convention RpfMaskSection.isMasked
 * uses, means the subframe has no data.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfSpatialDataSection extends RpfSection {
    protected long sectionStartPosition;
    protected long[] subframeOffsets;

    public RpfSpatialDataSection() {}

    public RpfSpatialDataSection(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        // Consumes nothing; it only notes where the section begins, so the stream must already be
        // positioned there.
        sectionStartPosition = raf.getStreamPosition();
    }

    public void setSubframeOffsets(long[] subframeOffsets) {
        this.subframeOffsets = subframeOffsets;
    }

    public byte[] getCompressedSubframeData(int subframeNum, ImageInputStream raf) throws IOException {
        long subframeOffset;
        // Without an offset table, subframe n starts at n x 6144; e.g. subframe 3 starts 18432
        // bytes into the section.
        if (subframeOffsets != null) subframeOffset = this.subframeOffsets[subframeNum];
        else subframeOffset = (subframeNum * 6144);

        // A negative offset marks a masked subframe without data.
        if (subframeOffset >= 0) {
            byte[] compressedData = new byte[6144];
            raf.seek(sectionStartPosition + subframeOffset);

            // readFully fills all 6144 bytes or throws, so a short stream never yields a partial
            // buffer.
            raf.readFully(compressedData);
            return compressedData;
        }
        // Callers must handle null for a masked subframe.
        return null;
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfSpatialDataSubsection");
        string.append(" sectionStartPosition: " + sectionStartPosition + "\n");
        if (subframeOffsets != null) {
            string.append(" subframeOffsets: ");
            for (int i = 0; i < subframeOffsets.length; i++)
                string.append(" " + subframeOffsets[i]);
            string.append("\n");
        }
        return string.toString();
    }
}
