package com.zalberio.tab.io.map;

import com.zalberio.tab.MITable;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.MIFile;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class IDFile extends MIFile
{
    /**
     * Opens an ID file.
     */
    public IDFile(File file, int mode, MITable tab) throws FileNotFoundException
    {
        super (file, mode, tab);
    }

    /**
     * Reuses an existing MIFile effectively duplicating its state for use in a new Table.
     */
    public IDFile(IDFile reusedFile, MITable tab) throws IOException
    {
        super (reusedFile, tab);
    }

    /**
     * Opens an ID file; the metadata argument is not used.
     */
    public IDFile(File file, int mode, MITable tab, TABMetaData tabMetaData) throws IOException, FileNotFoundException
    {
        super (file, mode, tab);
    }

    /**
     * Retrieve the offset of the row with the specified (1-based) ID.
     */
    public int getOffset(int id) throws IOException
    {
        int offset = 0;
        // IDs of zero or below return offset 0 without reading the file.
        if (id > 0)
        {
            // Each row has one 4-byte entry, so row 3 is at byte 8.
            getByteBuffer().position((id - 1) * 4);
            offset = getByteBuffer().getInt();
        }
        return offset;
    }

    /**
     * Set the offset for a row in the ID file.
     * If the row exists then the ID file is updated with offset.
     * If the row does not yet exist, then the ID file must contain
     * a row at the position N-1, where N is the row ID to be set. (ie.
     * row IDs must be added in order within the ID file).
     *
     * @param rowId the (1-based) row ID of the record being set.
     * @param offset the value for the mapfile offset.
     */
    public void setOffset(int rowId, int offset)
            throws IOException
    {
        MIByteBuffer bb = getByteBuffer();
        int pos = (rowId-1)*4;
        // A position below the limit overwrites an existing entry.
        if (bb.limit() > pos)
        {
            // already exists updating:
            bb.position(pos);
            bb.putInt(offset);
        }
        else if (bb.limit() == pos)
        {
            // otherwise we're adding a new one:
            expandFile(4, (byte)0);
            bb.position(pos);
            bb.putInt(offset);
        }    
        else
        {
            throw new TABRuntimeException ("Attempting to add a row id out of sequence (row id: " + rowId + " pos: " + pos + ").");              
        }
    }
}
