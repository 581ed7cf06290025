package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

/**
 * MAPBlock provides the abstract base class for all 
 * MAP file block types.
 */
public abstract class MAPBlock {
    // Block Types
    protected static final short TYPE_HEADER = 0x0000;
    protected static final short TYPE_INDEX = 0x0001;
    protected static final short TYPE_GEOMETRY = 0x0002;
    protected static final short TYPE_DATA = 0x0003;
    protected static final short TYPE_UNUSED = 0x0004;
    protected static final short TYPE_STYLE = 0x0005;
    
    // Byte Values
    protected static final byte NULL_BYTE = 0x00;

    // Sizes
    protected static final int BLOCK_TYPE_SIZE = 2;
    /**
     * All blocks sit on 512-byte boundaries. Offsets that are not a multiple of this size are
     * rejected as misaligned.
     */
    protected static final int BLOCK_SIZE = 512;

    // Error strings
    private static final String BAD_POSITIONED_BUFFER_MSG = "Unexpected error: buffer is not positioned at the beginning of a block.";

    private int m_position = 0;
    private MAPFile m_mapFile = null;
    private MIByteBuffer m_buffer = null;
    /**
     * TYPE_HEADER (0) doubles as "type not yet known". writeBlock() then derives the type from the
     * subclass.
     */
    private short m_type = TYPE_HEADER;


    /**
     * @param buffer The bite buffer instance associated with the
     * IO source that this MAPBlock instance is sourced from or
     * will be written to.
     * @param mapFile The parent MAPFile instance that this MAPBlock
     * is contained in.
     * @param position The offset from the beginning of the file
     * from which this MAPBlock is sourced or to which it will be written.
     */
    protected MAPBlock(MIByteBuffer buffer,MAPFile mapFile,int position) {
        m_buffer = buffer;
        m_mapFile = mapFile;
        m_position = position;
    }


    /**
     * When implemented, this method will read this MAPBlock subclass header
     * data from a MIByteBuffer.
     */
    protected abstract void readHeader();


    /**
     * When implemented, this method will write this MAPBlock subclass header
     * data to a MIByteBuffer.
     */
    protected abstract void writeHeader();


    /**
     * Returns the number of bytes used by the header for this MAPBlock.
     * @return the number of bytes used by the header for this MAPBlock.
     */
    protected abstract int getHeaderSize();


    /**
     * When implemented, this method will read the data contained
     * by this MAPBlock from a stream.
     */
    protected abstract void readData();


    /**
     * When implemented, this method will write the data contained
     * by this MAPBlock to a stream.
     */
    protected abstract void writeData();


    /**
     * Checks the next short from a buffer to determine
     * the block type.
     * @param buffer The buffer that will be consulted.
     * @return The block type code of the next block in the buffer.
     * @throws IllegalArgumentException if the buffer is not positioned
     * at the beginning of a block.
     */
    static final short getBlockType(MIByteBuffer buffer) 
                throws IllegalArgumentException {
        // Type codes exist only at block starts, so a misaligned position would read record bytes
        // as a type.
        if (buffer.position() % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException(BAD_POSITIONED_BUFFER_MSG +
                                               " ("+buffer.position()+")");
        }

        short type = buffer.getShort();

        // Steps back over the 2-byte type so the buffer is left where it was and the caller can
        // read the block itself.
        buffer.position(buffer.position() - BLOCK_TYPE_SIZE);

        return type;
    }


    /**
     * Factory method that instantiates an abstract MAPBlock
     * instance, based on the block type code.
     * @param buffer The MIByteBuffer instance associated
     * with the MAPFile instance associated with the MAPBlock 
     * being instantiated.
     * @param mapFile The MAPFile instance in which the MAPBlock
     * being instantiated is contained.
     * @return The appropriate MAPBlock subclass instance, 
     * depending on the block type code.
     */
    static final MAPBlock getMAPBlock(MIByteBuffer buffer,MAPFile mapFile) {

        // Taken before getBlockType(), which checks alignment and restores the position anyway.
        int offset = buffer.position();
        // Get the block type.
        short type = getBlockType(buffer);

        MAPBlock block = null;
        
        switch (type) {
        case TYPE_INDEX :
            block = new IndexBlock(buffer,mapFile,offset);
            break;
        case TYPE_GEOMETRY :
            block = new GeometryBlock(buffer,mapFile,offset);
            break;
        case TYPE_DATA :
            block = new DataBlock(buffer,mapFile,offset);
            break;
        case TYPE_UNUSED :
            block = new UnusedBlock(buffer,mapFile,offset);
            break;
        case TYPE_STYLE :
            block = new StyleBlock(buffer,mapFile,offset);
            break;
        default :
            throw new TABRuntimeException("Unknown block type (" + type + ").");
        }

        return block;
    }


    /**
     * Return the MIByteBuffer instance associated with this
     * MAPBlock instance.
     * @return The MIByteBuffer instance associated with this
     * MAPBlock instance.
     */
    protected final MIByteBuffer getByteBuffer() {
        return m_buffer;
    }


    /**
     * Return the MAPFile instance associated with this
     * MAPBlock instance.
     * @return The MAPFile instance associated with this
     * MAPBlock instance.
     */
    public final MAPFile getMAPFile() {
        return m_mapFile;
    }


    /**
     * Returns the offset, in bytes from the beginning of the
     * file associated with this MAPBlock instance, this 
     * MAPBlock instance will be written at.
     * @return The offset, in bytes from the beginning of the
     * file associated with this MAPBlock instance, this 
     * MAPBlock instance will be written at.
     */
    protected final int getFileOffset() {
        return m_position;
    }


    protected final void setOffset(int offset) {
        m_position = offset;
    }


    /**
     * Prepares the managed byte buffer to be read by positioning
     * the buffer at the beginning of the block and reading the
     * block type code. 
     */
    public final void readBlock() {
        // Every block must start on a 512-byte boundary. The check runs before the buffer is
        // moved.
        if (m_position % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException(BAD_POSITIONED_BUFFER_MSG +
                                               " ("+m_position+")");
        }
        
        m_buffer.position(m_position);
        // Stores the type read from disk, so a later write keeps that code instead of deriving it
        // again.
        m_type = m_buffer.getShort();
        readHeader();
        readData();
    }


    /**
     * Prepares the managed byte buffer to be written by
     * positioning the buffer at the beginning of the block
     * and writing the block type code. It's also more subtle
     * in the fact that it is the call to force that forces
     * the header to be saved on disk if this is a new block.
     */
    public final void writeBlock() {
        // A block that was never read still has the placeholder type, so its type is set from its
        // class before the first write.
        if (m_type == TYPE_HEADER) {
            setType();
        }

        m_buffer.position(m_position);
        m_buffer.putShort(m_type);
        writeHeader();
        writeData();
        // Called after every block write, so each split or insert reaches the buffer's backing
        // store right away.
        m_buffer.force();
    }


    /**
     * Returns the block type code for this block.
     * @return The block type code for this block.
     */
    final short getType() {
        return m_type;
    }


    /**
     * A less subtle method to determine block type
     * which uses instanceof to determine the block type.
     */
    private final void setType() {
        // The order of checks matters only if one of these classes subclasses another.
        if (this instanceof IndexBlock) {
            m_type = TYPE_INDEX;
        }
        else if (this instanceof GeometryBlock) {
            m_type = TYPE_GEOMETRY;
        }
        else if (this instanceof DataBlock) {
            m_type = TYPE_DATA;
        }
        else if (this instanceof UnusedBlock) {
            m_type = TYPE_UNUSED;
        }
        else if (this instanceof StyleBlock) {
            m_type = TYPE_STYLE;
        }
        else {
            throw new TABRuntimeException("Unknown MAPBlock subclass.");
        }
    }
}
