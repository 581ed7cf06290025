package com.zalberio.dp.rpf;

/**
 * A color converter offset record: where one converter table and its source and target color
 * tables lie.
 */
public class RpfColorConverterRecord {
    public int colorConvTableId;
    public int colorConvNumRecs;
    /**
     * Declared long, so an unsigned 32-bit offset fits without turning negative.
     */
    public long colorConvTableOffset;
    public long colorConvSourceTableOffset;
    public long colorConvTargetTableOffset;
}
