package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

/**
 * The <CODE>ExtendedGridHeader</CODE> class comprises an 8-byte string identifying the format id, followed
 * by the size of the header (INT32). Next is the extended header version (WORD) and the number of parameters (WORD),
 * followed by the hillshade offset (INT32).
 */
public class ExtendedGridHeader
{
	String          m_idString;
	int             m_sizeHeaderEx;
	int             m_version;
	int             m_hillshadeOffset;

	ExtendedGridHeader(DataInput in) throws IOException
	{
        byte[] temp = new byte[8];
        in.readFully(temp);
        
        // The id string uses the platform default charset and keeps any trailing padding bytes.
        m_idString = new String(temp);
        m_sizeHeaderEx = in.readInt();
        m_version = in.readUnsignedShort(); // 2
        // Skips the two-byte parameter count described above, so it is never stored.
        in.skipBytes(2); // 2
        m_hillshadeOffset = in.readInt();
        // Four trailing bytes are skipped, so the header consumes 8 + 4 + 2 + 2 + 4 + 4 = 24
        // bytes.
        in.skipBytes(4); // 12
	}
}
