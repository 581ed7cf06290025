package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

// This is just a class to store a strip offset and size

/**
 * This class stores a MIGrid strip offset and size
 * 
 */
class MIGridStrip
{
    /** Offset of the strip, in 4-byte units */
    int offset;

    /** Size of the strip, in 4-byte units */
    int size;

    /** true if debugging messages are to be produced */
    private static final boolean DEBUG = false;

    /**
     * This creates a new MIGridStrip read from a dataFile
     * 
     * @param input
     *            data input holding the offset and size of the strip
     */
    MIGridStrip(DataInput input) throws IOException
    {
        // Both values are signed and counted in 4-byte units. MIGridReader multiplies them by 4,
        // so an offset of 1104 means byte 4416.
        offset = input.readInt();

        size = input.readInt();

        if (DEBUG)
        {
            dump();
        }
    }

    /**
     * Debugging routine
     */
    private void dump()
    {
        System.out.print("m_offset=" + offset + " ");
        System.out.println("m_size=" + size);
    }
}
