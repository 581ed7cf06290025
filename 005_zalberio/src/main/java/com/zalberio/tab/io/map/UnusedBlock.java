package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.io.MIByteBuffer;

import java.util.Arrays;

/**
 * Treats an unused block as a standard block except:
 * Type==4
 * Next 4 bytes of portion contain offset to next unused block (not necessarily immediately following current block).
 * Header size = 4
 */
class UnusedBlock extends MAPBlock {

    /**
     * Header holds only the 4-byte offset of the next unused block in the chain.
     */
    private static final int HEADER_SIZE = 4;
    private static final byte[] NULL_BYTES = new byte[506];

    static {
        //populate Null bytes
        Arrays.fill(NULL_BYTES, (byte) 0);
    }


    private int m_nextUnusedBlock = 0;

    UnusedBlock(MIByteBuffer byteBuffer, MAPFile mapFile, int offset) {
        super(byteBuffer, mapFile, offset);
    }

    /**
     * Relies on the block type having been read before this runs; any type but 4 stops the read
     * with an exception.
     */
    protected void readHeader() {
        if (getType() != 4) {
            throw new TABRuntimeException("Invalid unused block encountered" +
                " at position " + getFileOffset() + " in " + getMAPFile().getFileName() + " (type=" + getType() + ").");
        }
        m_nextUnusedBlock = getByteBuffer().getInt();
    }

    protected void writeHeader() {
        getByteBuffer().putInt(m_nextUnusedBlock);
    }

    protected int getHeaderSize() {
        return HEADER_SIZE;
    }

    protected void readData() {
        //do nothing
    }

    /**
     * Fills the data area with 506 zero bytes, so whatever the block held before is cleared when
     * it is written.
     */
    protected void writeData() {
        //write nulls
        getByteBuffer().put(NULL_BYTES);
    }

    void setNextOffset(int offset) {
        m_nextUnusedBlock = offset;
    }

    /**
     * An offset of zero or less ends the chain and returns null; each call builds a new block
     * object on the same buffer.
     */
    UnusedBlock getNextBlock() {
        if (m_nextUnusedBlock > 0) {
            return new UnusedBlock(getByteBuffer(), getMAPFile(), m_nextUnusedBlock);
        } else {
            return null;
        }
    }

}
