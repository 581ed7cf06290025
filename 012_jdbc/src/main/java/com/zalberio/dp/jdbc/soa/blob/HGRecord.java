/*
 * Stores one location found while parsing a blob: the byte offset where a part's data starts, a
 * type taken from HGConstants, an optional count and subtype, and a flag. The reader creates these
 * records in stream order, and the geometry classes later read coordinates back at the stored
 * offsets. The copy constructor duplicates all five fields.
 */
package com.zalberio.dp.jdbc.soa.blob;

import static com.zalberio.dp.jdbc.soa.blob.HGConstants.DIM2_CODE;

import com.zalberio.util.Verify;

public class HGRecord
{
    private int offset;

    private int type;

    private int count;

    /**
     * Defaults to '2' when a constructor is not given a subtype.
     */
    private byte subtype = DIM2_CODE;

    /**
     * What it means depends on the record: the duplicate-points flag on HG regions, and closed
     * versus open on MapInfo regions.
     */
    private boolean flag = false;

    /**
     * The count used by the two-argument constructor, for records that carry no count of their
     * own.
     */
    private static final int UNSET = -1;
  
    HGRecord(HGRecord toCopy)
    {
    	Verify.notNull(toCopy, "toCopy");
        this.offset = toCopy.offset;
        this.type = toCopy.type;
        this.count = toCopy.count;
        this.subtype = toCopy.subtype;
        this.flag = toCopy.flag;
    }
    
    HGRecord(final int offset, final int type)
    {
        this(offset, type, UNSET);
    }

    HGRecord(final int offset, final int type, final int count)
    {
        this.offset = offset;
        this.type = type;
        this.count = count;
    }

    HGRecord(final int offset, final int type, final int count, final byte subtype)
    {
        this.offset = offset;
        this.type = type;
        this.count = count;
        this.subtype = subtype;
    }

    void setFlag(final boolean flag)
    {
        this.flag = flag;
    }

    boolean isFlag()
    {
        return flag;
    }

    int getOffset()
    {
        return offset;
    }

    int getType()
    {
        return type;
    }

    int getCount()
    {
        return count;
    }

    byte getSubtype()
    {
        return subtype;
    }
}
