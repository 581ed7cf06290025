package com.zalberio.iso8211;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of an ISO 8211 file: its 24-byte leader, its directory and the fields the directory
 * names. The first record of a file is the data descriptive record (DDR); the others are data
 * records.
 */
public class Iso8211Record
{
    /** Length of every record leader. */
    public static final int LEADER_LENGTH = 24;

    /** Record length as stated in the leader. */
    protected int leaderRecordLength;

    /** Leader identifier: 'L' for the DDR, 'D' or 'R' for data records. */
    protected char leaderIdentifier;

    /** Length of the field controls of each field description (DDR only). */
    protected int fieldControlLength;

    /** Offset of the field area from the start of the record. */
    protected int fieldAreaStart;

    /** File position of the record's first byte. */
    protected long filePosition;

    /**
     * Holds DataField objects only; getField casts every element, so anything else added here
     * fails there with a ClassCastException.
     */
    protected final List fields = new ArrayList();

    /**
     * The length of the record after its leader. For the DDR this is the whole record; for a data
     * record it is the length of its directory, since the five digits of the leader cannot state
     * the length of a large data record (an image record), and the fields are located through
     * their offsets.
     */
    public int getRecordLength()
    {
        // A DDR with a stated record length of 1200 gives 1176 here.
        if (leaderIdentifier == 'L')
            return leaderRecordLength - LEADER_LENGTH;
        return fieldAreaStart - LEADER_LENGTH;
    }

    public char getLeaderIdentifier()
    {
        return leaderIdentifier;
    }

    public long getFilePosition()
    {
        return filePosition;
    }

    /**
     * The field with the given tag, or null if the record has none.
     */
    public DataField getField(String tag)
    {
        // With repeated tags the first in list order wins; a null tag matches nothing and yields
        // null.
        for (int i = 0; i < fields.size(); i++)
        {
            DataField f = (DataField) fields.get(i);
            if (f.getTag().equals(tag))
                return f;
        }
        return null;
    }

    public List getFields()
    {
        // This is the record's own list, so changes made by a caller change the record.
        return fields;
    }
}
