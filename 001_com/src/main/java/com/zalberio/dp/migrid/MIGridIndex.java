package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

/**
 * This class reads in data files indices for grid files
 * 
 */
public class MIGridIndex
{
    /** true if debug messages are to be produced. */
    private static final boolean DEBUG = false;

    /** Number of strips in file */
    int numberOfStrips;

    /** Number of rows per strip */
    int rowsPerStrip;

    /** Array of all the strips in the dataFile */
    MIGridStrip strips[];

    /*
     * Layout of the index: an unsigned 2-byte number of strips, an unsigned 2-byte number of rows per strip, a
     * 4-byte spare field, then for each strip its offset and its size as 4-byte integers.
     */

    /**
     * This creates a new MIGridIndex from a data input
     * 
     * @param input
     *            data input positioned at the index of the dataFile
     */
    public MIGridIndex(DataInput input) throws IOException
    {
        // Unsigned 2-byte integer representing the number of strips in the whole file
        numberOfStrips = input.readUnsignedShort();

        // Unsigned 2-byte integer representing the number of rows in each strip
        rowsPerStrip = input.readUnsignedShort();

        // skip the spare field
        input.skipBytes(4);

        // Create strips for the number of strips
        strips = new MIGridStrip[numberOfStrips];

        // Read strips from file
        for (int i = 0; i < numberOfStrips; ++i)
        {
            // Each strip entry is 8 bytes read back to back, so the index takes 8 + 8 *
            // numberOfStrips bytes. Example: 10 strips take 88 bytes. The count is unsigned and at
            // most 65535.
            strips[i] = new MIGridStrip(input);
        }
    }

    /**
     * Debugging routine
     */
    private void dump()
    {
        System.out.println("m_numStrips=" + numberOfStrips);
        System.out.println("m_rowsPerStrip=" + rowsPerStrip);
    }
}
