/*
 * Holds one strip's offset and size, each read as a 4-byte int, so an entry takes 8 bytes in the
 * order GridIndex reads them.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

/**
 * The <CODE>IndexEntry</CODE> comprises 8 bytes: two ints.
 */
class IndexEntry
{
	int m_offset;
	int	m_size;
    private static final boolean m_debug = false;

	IndexEntry(DataInput in) throws IOException
	{
		m_offset       = in.readInt();
		m_size  	= in.readInt();

        if (m_debug) {
            dump();
        }
	}
	
	private void dump()
	{
		    System.out.print("m_offset="+m_offset+" ");
		    System.out.println("m_size="+m_size);
	}
}
