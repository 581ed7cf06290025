/*
 * Reads a fixed 24-byte grid file header from a DataInput: an 8-byte magic string, an int size, an
 * unsigned short count and an int offset, skipping 2 bytes after the count and 4 after the offset.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

public class GridFileHeader {
    
    int offset;
    
    String magic;
    
    int size;
    
    int count;
    
    
    GridFileHeader(DataInput dataInput) throws IOException {
        // Read 8 bytes containing magic string
        byte[] magicBuffer = new byte [8];
        dataInput.readFully(magicBuffer);
        magic = new String(magicBuffer);
        
        size = dataInput.readInt();
        
        count = dataInput.readUnsignedShort();
        
        dataInput.skipBytes(2);
        
        offset = dataInput.readInt();
        
        dataInput.skipBytes(4);
    }

}
