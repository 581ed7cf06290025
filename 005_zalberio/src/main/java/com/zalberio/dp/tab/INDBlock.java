package com.zalberio.dp.tab;

import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.UnsynchedByteArrayInputStream;

import java.io.IOException;

/**
    A buffered block of an index file. This class provides convenience methods for accessing the contents of the buffer.
*/
class INDBlock
{
    private INDReader m_Reader;
    private int m_Offset;
    private byte [] m_Data;
    private boolean m_bDirty;
    int m_NumRecords;
    int m_PrevBlockOffset,
        m_NextBlockOffset;

	LittleEndianDataInputStream m_InStream;

    /**
        Construct a buffer block for a given index file.
        @param  reader the index file reader
    */
    INDBlock(INDReader reader)
    {
        m_Reader = reader;
        m_Offset = 0;
        // The buffer holds one whole block, sized from the reader.
        m_Data = new byte[m_Reader.m_BlockSize];
        // Marking the block dirty forces the first read to load it even when the requested offset
        // is 0.
        m_bDirty = true;
		UnsynchedByteArrayInputStream base = 
				new UnsynchedByteArrayInputStream( m_Data );
        m_InStream = new LittleEndianDataInputStream( base );
    }

    /**
        Read the block at a given offset from the beginning of the underlying file.
        <p>If the requested block is currently in the file buffer, do not perform any IO.
        <p>At end of this operation, the buffer is in the correct position for reading.
        @param  offset Offset to the block
    */
    void read(int offset) throws IOException
    {
		// The stream is rewound first, so both branches leave it positioned just after the 12-byte
		// header.
		m_InStream.reset();
        if (m_bDirty || m_Offset != offset)
        {
			// Locks on the file shared by all blocks, so the seek and the read cannot interleave
			// with another block's seek and read.
			synchronized (m_Reader.m_File)
			{
				m_Reader.m_File.seek(offset);
	            m_Reader.m_File.readFully(m_Data);
			}
            m_bDirty = false;
            m_Offset = offset;
            // The header is parsed only on a real load; on a cache hit the fields from the last
            // load are kept.
            m_NumRecords = m_InStream.readInt();
            m_PrevBlockOffset = m_InStream.readInt();
            m_NextBlockOffset = m_InStream.readInt();
        }
        else
		{
			// Skip the 12-byte block header.
			m_InStream.skipBytes(12);
		}
    }
}
