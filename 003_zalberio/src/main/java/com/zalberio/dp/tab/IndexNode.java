package com.zalberio.dp.tab;

import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.ByteBufferInputStream;

import java.io.IOException;

/**
 * The actual node class. Each instance does not necessarily correspond to one node,
 * instead the object is moved around pointing to different nodes by setting the current offset and
 * reading the block.
 */
class IndexNode
{
    private IndexFile owner;
    private int currentOffset;
    /**
     * Sized to the owner's reserved value; every block read fills the whole buffer.
     */
    private byte[] buffer;
    /**
     * Stays true until the first read, so the cached-offset shortcut cannot match offset 0 before
     * any data is loaded.
     */
    private boolean empty;

    /**
     * These three ints are parsed from the start of the current block.
     */
    int firstInt;
    int secondInt;
    int thirdInt;
    LittleEndianDataInputStream stream;

    IndexNode(IndexFile owner)
    {
        this.owner = owner;
        currentOffset = 0;
        buffer = new byte[this.owner.reserved];
        empty = true;
        ByteBufferInputStream byteInput = new ByteBufferInputStream(buffer);
        stream = new LittleEndianDataInputStream(byteInput);
    }


    /**
     * Move to the given offset in the index file and read a block from there. The block is parsed into
     * the follwing three ints. If the node is already on the specified block then just reset the stream.
     */
    void loadBlock(int offset) throws IOException
    {
        // optimize for case where we are already on correct node
        stream.reset();
        // Same block is already in the buffer: skip the three header ints so the stream sits just
        // where a fresh load would leave it.
        if (!empty && currentOffset == offset)
        {
            stream.skipBytes(4 * 3);    // just skip over first three ints
            return;
        }

        // move to the correct offset
        synchronized(owner.indexFile)
        {
            owner.indexFile.seek(offset);
            owner.indexFile.readFully(buffer);
        }
        empty = false;
        currentOffset = offset;

        firstInt = stream.readInt();
        secondInt = stream.readInt();
        thirdInt = stream.readInt();
    }
}
