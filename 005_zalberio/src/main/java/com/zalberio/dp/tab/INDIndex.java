package com.zalberio.dp.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An INDIndex describes one index of an .IND file and searches the tree
 * of INDBlocks that makes it up.
 */
class INDIndex
{
    private INDReader    m_Reader;
	private int		 m_FirstBlockOffset;
    private short 		 m_NumKeysPerBlock;
    private short		 m_NumLevels;
    short				 m_KeyLength;

    /**
     * Reads one descriptor: an int block offset, a short key count, one-byte level and key-length
     * values, and 8 skipped bytes.
     */
    INDIndex(INDReader reader, DataInput in)
    throws IOException
    {
        m_Reader = reader;
        m_FirstBlockOffset = in.readInt();
        m_NumKeysPerBlock = in.readShort();
        m_NumLevels = (short)in.readUnsignedByte();
        m_KeyLength = (short)in.readUnsignedByte();
        in.skipBytes(8);
    }

    boolean isValid()
    {
        return m_FirstBlockOffset != 0;
    }

    /**
     * queryByAttribute
     * @param attribute Attribute
     * @param col ColumnInfo
     * @return int[] the record numbers whose key equals the attribute
     * @throws Exception
     */
    int[] queryByAttribute(Attribute attribute, ColumnInfo col)
	throws Exception
    {
        int level = 0;
        int blockOffset = m_FirstBlockOffset;
        INDKey queryKey = new INDKey(attribute, col, m_Reader.getCharSet());
        INDKey blockKey = new INDKey(m_KeyLength);
        INDBlock block = new INDBlock(m_Reader);
        List result = new ArrayList();

        // An offset of 0 means no block, so an index with no first block gives an empty array.
        while (blockOffset != 0) {
            block.read(blockOffset);
            if (block.m_NumRecords == 0) {
                break; // an empty block holds no keys to search or descend through
            }
            for (int i = 0; i < block.m_NumRecords; i++) {
                blockKey.read(block.m_InStream);
                int comparisonResult = blockKey.compareTo(queryKey);

                if (level < (m_NumLevels - 1)) {
                    if (comparisonResult < 0 || i == 0) {
                        blockOffset = blockKey.getNum();
                    }
                    // Stop scanning once a key reaches the query or the block runs out; the last
                    // chosen child is then read on the next loop pass.
                    if (comparisonResult >= 0 || i == block.m_NumRecords - 1) {
                        // descend one level into the chosen child block
                        level++;
                        break;
                    }
                } else {
                    // Leaf entries are sorted, so equal keys form one run that may cross into the
                    // next leaf; a greater key ends the search.
                    if (comparisonResult == 0) {
                        result.add(new Integer(blockKey.getNum()));
                    } else if (comparisonResult > 0) {
                        blockOffset = 0; // done
                        break;
                    }
                    // At the end of a leaf, go on to the next leaf; a next offset of 0 ends the
                    // loop.
                    if (i == block.m_NumRecords - 1) {
                        blockOffset = block.m_NextBlockOffset;
                    }
                }
            }
        }

        int[] ret = new int[result.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((Integer)result.get(i)).intValue();
        }
        return ret;
    }
}
