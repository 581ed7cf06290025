package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * The DataBlock class provides access to block of binary data
 * within a MAPFile. This class is also an I/O source for MIByteBuffer objects.
 *
 */
public class DataBlock extends MAPBlock
{
    /**
     * The header size.
     */
    private static final int HEADER_SIZE = 6;
    /**
     * The data block data offset.
     */
    private static final int DATA_OFFSET = 8;
    /**
     * The maximum amount of data that a data block can hold.
     */
    private static final int MAX_DATA_SIZE = 504;
    /**
     * The number of bytes of data that this DataBlock currently holds.
     */
    short m_numOfBytes = 0;
    /**
     * The file offset of the next <code>DataBlock</code> if more data is held in one
     * or more other <code>DataBlocks</code>.
     */
    int m_nextDataBlock = 0;
    /**
     * A <code>MIByteBuffer</code> holding the data for this block
     */
    MIByteBuffer m_data = null;
    /**
     * An int containing the start value for this block
     */
    int m_start = 0;
    /**
     * An int containing the number of bytes from the start of the MAPElement held in this block
     */
    int m_numBytesToCurrent = 0;

    /**
     * Constructor method.
     * This method is only here to provide a package level constructor for
     * the creation of <code>MAPFileBlock</code> objects.
     *
     * @param buffer    the <code>MIByteBuffer</code> to read from
     * @param mapFile   the <code>MAPFile</code> to store this <code>MAPFileBlock</code> object
     * @param position  the offset in the file where this <code>MAPFileBlock</code> is stored
     * @param bytesFromStart the number of bytes of the element that precede this block
     */
    protected DataBlock(MIByteBuffer buffer, MAPFile mapFile, int position, int bytesFromStart)
    {
        super(buffer, mapFile, position);

        init(position, bytesFromStart);
    }

    /**
     * Blocks are 512 bytes, with data starting 8 bytes in. For position 1034: the block offset is
     * 1024 and the data start is 1034 - 1024 - 8 = 2. A position exactly on a block boundary
     * starts the data at 0.
     */
    private void init(int position, int bytesFromStart)
    {
        m_start = position % BLOCK_SIZE;

        if(m_start != 0)
            m_start -= DATA_OFFSET;

        setOffset(position - position % BLOCK_SIZE);

        m_numBytesToCurrent = bytesFromStart;
    }

    public DataBlock(MIByteBuffer buffer, MAPFile mapFile, int position)
    {
        this(buffer, mapFile, position, 0);
    }

    /**
     * Disposes of this MAPElement and frees up all resources.
     * This object is not usable after this method has been called.
     */
    public final void dispose()
    {
        try
        {
            disposeData();
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    private final void disposeData() throws IOException
    {
        if(m_data != null)
        {
            m_data.dispose();
            m_data = null;
        }
    }

    /**
     * Reads the basic header information for this block.
     */
    protected void readHeader()
    {
        // make sure this is a data block
        if (getType() != 3)
        {
            throw new TABRuntimeException("Invalid data block encountered (" + getFileOffset() + ")");
        }

        MIByteBuffer buffer = getByteBuffer();
        m_numOfBytes = buffer.getShort();
        m_nextDataBlock = buffer.getInt();
    }

    /**
     * Writes the basic header information for this block.
     */
    protected void writeHeader()
    {
        MIByteBuffer buffer = getByteBuffer();
        // The byte count is always recomputed from the data position, so the running totals kept
        // by the put methods are overwritten here.
        m_numOfBytes = (short)position();
        buffer.putShort(m_numOfBytes);
        buffer.putInt(m_nextDataBlock);
    }

    /**
     * Provides the size of the Header for this block.
     *
     * @return the header size
     */
    protected int getHeaderSize()
    {
        return HEADER_SIZE;
    }

    /**
     * Reads the data of this block.
     */
    protected void readData()
    {
        // The view covers only the valid bytes and starts at the offset the element was positioned
        // to.
        m_data = getByteBuffer().slice();
        m_data.order(ByteOrder.LITTLE_ENDIAN);
        m_data.limit(m_numOfBytes);
        m_data.position(m_start);
    }

    /**
     * Writes the data of this block.
     */
    protected void writeData()
    {
    }

    /**
     * Provides the file offset of the next DataBlock.
     * @return the next data block
     */
    int getNextOffset()
    {
        return m_nextDataBlock;
    }

    public int position()
    {
        return m_data != null ? m_data.position() : 0;
    }

    public int offset()
    {
        int offset = getFileOffset() + DATA_OFFSET + position();
        // When the data area is full (position 504) and no next block exists, one is chained in
        // first, so the returned offset points into usable space.
        if(offset % BLOCK_SIZE == 0 && m_nextDataBlock <= 0)
        {
            loadNextDataBlock();
            offset = getFileOffset() + DATA_OFFSET + position();
        }
        return offset;
    }

    public int getNumBytesToCurrent()
    {
        return m_numBytesToCurrent + position();
    }

    /******** random access methods ********/

    public void rewind()
    {
        MIByteBuffer buffer = getByteBuffer();
        buffer.position(getFileOffset() + DATA_OFFSET);
        try
        {
            disposeData();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // Starts an empty block for writing with the full 504-byte capacity.
        m_data = buffer.slice();
        m_data.order(ByteOrder.LITTLE_ENDIAN);
        m_data.limit(MAX_DATA_SIZE);
        m_data.position(0);
        m_numOfBytes = 0;
    }

    private MIByteBuffer getReadByteBuffer(int size)
    {
        // A value that would run past this block's valid bytes is read entirely from the next
        // block; values never straddle two blocks. The shared buffer position is restored
        // afterwards.
        if(m_data.position() + size > m_numOfBytes && m_nextDataBlock > 0)
        {
            MIByteBuffer buffer = getByteBuffer();
            int pos = buffer.position();
            init(m_nextDataBlock, getNumBytesToCurrent());

            try
            {
                disposeData();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            readBlock();
            buffer.position(pos);
        }
        return m_data;
    }

    private MIByteBuffer getWriteByteBuffer(int size)
    {
        // Likewise, a value that does not fit in the remaining capacity is written entirely into a
        // new block.
        if(m_data.position() + size > m_data.limit())
            loadNextDataBlock();
        return m_data;
    }

    /**
     * Closes the current block with a link to a newly allocated one, then switches to that block.
     * The shared buffer position is restored at the end.
     */
    private void loadNextDataBlock()
    {
        MIByteBuffer buffer = getByteBuffer();
        int pos = buffer.position();

        // The header needs the final byte count and the next-block link before the current block
        // is written.
        m_numOfBytes = (short) m_data.position();
        m_nextDataBlock = getMAPFile().getUnusedOffset();

        writeBlock();

        try
        {
            disposeData();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        init(m_nextDataBlock, m_numBytesToCurrent + m_numOfBytes);

        buffer.position(m_nextDataBlock + DATA_OFFSET);
        m_data = buffer.slice();
        m_data.order(ByteOrder.LITTLE_ENDIAN);
        m_data.limit(MAX_DATA_SIZE);
        m_nextDataBlock = 0;
        m_numOfBytes = 0;

        // The new block is written once while still empty, so it exists in the file straight away.
        writeBlock();

        buffer.position(pos);
    }

    public byte get()
    {
        return getReadByteBuffer(1).get();
    }

    public short getShort()
    {
        return getReadByteBuffer(2).getShort();
    }

    public char getChar()
    {
        return getReadByteBuffer(2).getChar();
    }

    public int getInt()
    {
        return getReadByteBuffer(4).getInt();
    }

    public double getDouble()
    {
        return getReadByteBuffer(8).getDouble();
    }

    public float getFloat()
    {
        return getReadByteBuffer(4).getFloat();
    }

    public long getLong()
    {
        return getReadByteBuffer(8).getLong();
    }

    public void put(byte v)
    {
        m_numOfBytes++;
        getWriteByteBuffer(1).put(v);
    }

    public void putShort(short v)
    {
        m_numOfBytes += 2;
        getWriteByteBuffer(2).putShort(v);
    }

    public void putChar(char v)
    {
        m_numOfBytes += 2;
        getWriteByteBuffer(2).putChar(v);
    }

    public void putInt(int v)
    {
        m_numOfBytes += 4;
        getWriteByteBuffer(4).putInt(v);
    }

    public void putDouble(double v)
    {
        m_numOfBytes += 8;
        getWriteByteBuffer(8).putDouble(v);
    }

    public void putFloat(float v)
    {
        m_numOfBytes += 4;
        getWriteByteBuffer(4).putFloat(v);
    }

    public void putLong(long v)
    {
        m_numOfBytes += 8;
        getWriteByteBuffer(8).putLong(v);
    }

    /**
     * Provides the size of the written data inside this block.
     *
     * @return the number of bytes of data in this block
     */
    public short getNumOfBytes()
    {
        return m_numOfBytes;
    }
}
