/*
 * Reads a strip index from a stream: two unsigned 16-bit counts, 4 skipped bytes, then one 8-byte
 * IndexEntry per strip, in that order.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

public class GridIndex
{
    int           m_numStrips;
    int       m_rowsPerStrip;
    IndexEntry []m_indexEntries;
    private static final boolean m_debug = false;

    // Read the index information in from the input stream
    public GridIndex(DataInput in) throws IOException
    {
        m_numStrips   = in.readUnsignedShort();
        m_rowsPerStrip  = in.readUnsignedShort();

        in.skipBytes(4);

        // The array length comes from the stream, so 3 strips consume 8 + 3 × 8 = 32 bytes in all.
        m_indexEntries = new IndexEntry[m_numStrips];
       
        for (int i = 0; i < m_numStrips; i++) {
            m_indexEntries[i] = new IndexEntry(in);
        }
       
        if (m_debug) {
            dump();
        }
    } 
    
    private void dump()
    {
      System.out.println("m_numStrips="+m_numStrips);
      System.out.println("m_rowsPerStrip="+m_rowsPerStrip);
    }

}
