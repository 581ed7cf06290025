package com.zalberio.dp.rpf;

/**
 * A color/gray offset record: describes one color table of the colormap subsection.
 */
public class RpfColorTableRecord {
    public int tableId;
    /**
     * Declared long, so an unsigned 32-bit count fits without turning negative.
     */
    public long numColorRecords;
    public int colorElementLength;
    public int histogramRecordLength;
    public long colorTableOffset;
    public long histogramTableOffset;
}
