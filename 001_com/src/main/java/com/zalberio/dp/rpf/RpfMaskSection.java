/*
 * Reads the mask subsection: three short lengths, an optional transparent pixel code byte and,
 * when subframe sequence records are present, 36 subframe offsets. A negative offset marks a
 * masked subframe; isMasked and getSubframeOffsets are usable only after read has filled
 * subframeOffsets.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfMaskSection extends RpfSection {
    protected short subframeSequenceRecordLength;
    protected short transparencySequenceRecordLength;
    protected short transparentOutputPixelCodeLength;
    protected byte transparentOutputPixelCodeBits;
    public long[] subframeOffsets;

    public RpfMaskSection() {}

    public RpfMaskSection(ImageInputStream raf) throws IOException, RpfException {
        super(raf);
    }

    public boolean isMasked(int subframeNum) {
        // readInt is signed, so a stored 0xFFFFFFFF arrives as -1 and counts as masked;
        // subframeOffsets must be non-null and subframeNum within 0 to 35.
        return subframeOffsets[subframeNum] < 0;
    }

    public long[] getSubframeOffsets() {
        // Returns the internal array itself, or null when no sequence records were read.
        return subframeOffsets;
    }

    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        subframeSequenceRecordLength = raf.readShort();
        transparencySequenceRecordLength = raf.readShort();
        transparentOutputPixelCodeLength = raf.readShort();
        // The code byte is in the stream only when its length is positive; otherwise nothing is
        // consumed and the field is 0.
        if (transparentOutputPixelCodeLength > 0) transparentOutputPixelCodeBits = raf.readByte();
        else transparentOutputPixelCodeBits = 0;
        // With a zero or negative record length no offsets are read and subframeOffsets keeps its
        // previous value, null on a fresh object.
        if (subframeSequenceRecordLength > 0) {
            subframeOffsets = new long[36];
            for (int i = 0; i < 36; i++) {
                subframeOffsets[i] = raf.readInt();
            }
        }
    }

    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append("RpfMaskSubsection:\n");
        string.append("subframeSequenceRecordLength = " + subframeSequenceRecordLength + "\n");
        string.append("transparencySequenceRecordLength = " + transparencySequenceRecordLength + "\n");
        string.append("transparentOutputPixelCodeLength = " + transparentOutputPixelCodeLength + "\n");
        // Integer.toHexString sign-extends the byte, so 0x80 prints as ffffff80.
        string.append("transparentOutputPixelCodeBits = " + Integer.toHexString(transparentOutputPixelCodeBits) + "\n");
        if (subframeOffsets != null) {
            string.append("subframeOffset: ");
            for (int i = 0; i < subframeOffsets.length; i++) {
                string.append(Long.toHexString(subframeOffsets[i]) + " ");
            }
            string.append("\n");
        }
        return string.toString();
    }
}
