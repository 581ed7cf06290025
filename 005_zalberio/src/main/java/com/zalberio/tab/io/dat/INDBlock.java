/*
 * Holds one fixed-size index block inside a shared byte buffer: a 12-byte header (record count,
 * previous-block offset, next-block offset) followed by keys. readHeader loads the header at the
 * block's offset, and readKeys then parses and caches the keys. readHeader must come first, or the
 * count is zero and no keys are read. Edits through insert, add and remove change only the cached
 * list and count until writeBlock writes both back at the same offset. Blocks on one level form a
 * chain through the offset fields, and getPreviousBlock and getNextBlock walk that chain while
 * also finding the parent block for the neighbour.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.tab.CharSet;
import com.zalberio.tab.TABLog;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class INDBlock
{
    /**
     * Bytes taken by the three header ints, so the first key starts at m_offset + 12.
     */
    final static int HEADER_SIZE = 12;
    
    private int m_numRecords = 0;
    private int m_prevBlockOffset = 0;
    private int m_nextBlockOffset = 0;

    private MIByteBuffer m_buffer;
    private int m_offset;
    /**
     * Cached keys, null until readKeys runs; a null cache is what makes readKeys and the neighbour
     * lookups load from the buffer.
     */
    private List m_keys;

    /**
     * -1 marks the shape values that the first constructor leaves unset; with m_keysPerBlock at
     * -1, readKeys reads no keys at all.
     */
    private short m_keyLength = -1;
    private short m_keysPerBlock = -1;
    private short m_totalLevels = -1;
    private short m_thisLevel = -1;
    /**
     * Block one level up whose keys hold this block's offset; getPreviousBlock and getNextBlock
     * need it to place neighbours.
     */
    private INDBlock m_parent = null;
    private INDIndex m_index = null;

    private CharSet m_charSet = null;

    INDBlock( MIByteBuffer buffer,
              int offset,
              CharSet charset ) 
    {
        m_buffer = buffer;
        m_offset = offset;
        m_charSet = charset;
    }

    INDBlock( MIByteBuffer buffer,
              int offset,
              short keyLength,
              short keysPerBlock,
              INDIndex index,
              INDBlock parent,
              short totalLevels,
              short thisLevel,
              CharSet charset )
    {
        m_buffer = buffer;
        m_offset = offset;
        m_keyLength = keyLength;
        m_keysPerBlock = keysPerBlock;
        m_parent = parent;
        m_index = index;
        m_totalLevels = totalLevels;
        m_thisLevel = thisLevel;
        m_charSet = charset;
    }

    // Block without an offset:
    INDBlock( MIByteBuffer buffer,
              short keyLength,
              short keysPerBlock,
              CharSet charset )
    {
        m_buffer = buffer;
        m_keyLength = keyLength;
        m_keysPerBlock = keysPerBlock;
        m_charSet = charset;
    }

    void readHeader()
    {
        // Moves the shared buffer position, so any later read on the same buffer must position it
        // again. The three ints are read in the same order writeBlock writes them.
        m_buffer.position( m_offset );       
        m_numRecords = m_buffer.getInt();
        m_prevBlockOffset = m_buffer.getInt();
        m_nextBlockOffset = m_buffer.getInt();
    }

    void readKeys()
    {
        if ( m_keys == null )
        {
            // Capacity is clamped at zero because an ArrayList with a negative capacity throws,
            // which the -1 default would trigger.
            m_keys = new ArrayList( Math.max( m_keysPerBlock, 0 ) );
            // skip the header:
            m_buffer.position( m_offset + HEADER_SIZE );
            // Stops at m_keysPerBlock even if the stored count is larger, so a bad count cannot
            // read past the block.
            for ( int i = 0; i < m_numRecords && i < m_keysPerBlock; i++ )
            {
                INDKey key = new INDKey( m_buffer, m_keyLength, m_charSet );
                // keys with a zero number are skipped
                if ( key.getNum() != 0 )
                {
                    m_keys.add( key );
                }
            }
            // The count now matches the cached list, e.g. a stored count of 5 with one
            // zero-numbered key leaves 4; insert, add and remove rely on this match.
            m_numRecords = m_keys.size();
        }
    } // end of readKeys

    /**
     * Reuses this object for another block; clearing the cache and header fields forces readHeader
     * and readKeys to load the new block.
     */
    void setOffset( int offset )
    {
        m_offset = offset;
        m_keys = null;
        m_numRecords = 0;
        m_prevBlockOffset = 0;
        m_nextBlockOffset = 0;
    }

    int getOffset()
    {
        return m_offset;
    }

    int getNumRecords()
    {
        return m_numRecords;
    }

    /**
     * Empties only the in-memory block; returning a block to the file's free list is done by
     * INDFile.deleteBlock.
     */
    void deleteBlock()
    {
        m_numRecords = 0;
        if ( m_keys != null )
        {
            m_keys.clear();
        }
    }
    
    int getPrevBlockOffset()
    {
        return m_prevBlockOffset;
    }

    int getNextBlockOffset()
    {
        return m_nextBlockOffset;
    }

    void setPrevBlockOffset( int offset )
    {
        m_prevBlockOffset = offset;
    }

    void setNextBlockOffset( int offset )
    {
        m_nextBlockOffset = offset;
    }
    
    List getKeys()
    {
        readKeys();
        return m_keys;
    }

    /**
     * Synchronizes on the buffer so the header and keys go out in one run at m_offset, and other
     * code locking the same buffer cannot move its position meanwhile. Expects m_keys to hold at
     * least m_numRecords keys. On a runtime error it logs the level, count, failing key and sizes,
     * then rethrows.
     */
    void writeBlock()
    {
        INDKey key = null;
        int i = 0;
        try {
            synchronized( m_buffer )
            {
                m_buffer.position( m_offset );
                m_buffer.putInt( m_numRecords );
                m_buffer.putInt( m_prevBlockOffset );
                m_buffer.putInt( m_nextBlockOffset );
                
                for (  i = 0 ; i < m_numRecords; i++ )
                {
                    key = (INDKey)m_keys.get( i );
                    key.write( m_buffer );
                }
            }
        }
        catch ( RuntimeException re )
        {
            TABLog.getLog().fatal(
                re.getClass().toString() + " occured writing INDBlock" +
                "\n   Level: " + m_thisLevel + " of " + m_totalLevels +
                "\n   Number of keys: " + m_numRecords + 
                "\n   Current key: " + ( key != null? new String( key.getBytes() ): null ) + 
                    " (" + i + ")" + 
                "\n   Offset: " + m_offset +
                "\n   Keys per block: " + m_keysPerBlock +
                "\n   Key length: " + m_keyLength );
            throw re;
        }      
    }
    
    /**
     * Returns a new, not yet loaded block for the left neighbour at the same level, or null when
     * the previous offset is 0. If a parent key carries that offset as its number, the parent is
     * kept; otherwise the neighbour hangs under the parent's own left neighbour, found by
     * recursing one level up. For example, a block whose previous offset is 1536 keeps the current
     * parent only if one parent key has number 1536.
     */
    public INDBlock getPreviousBlock()
    {
        if ( m_prevBlockOffset == 0 )
        {
            return null;
        }

        // The parent header is read when its keys are not cached yet, so that its key count
        // reflects what is in the buffer before its keys are scanned.
        if ( m_parent.m_keys == null )
        {
            m_parent.readHeader();
        }
        m_parent.readKeys();

        INDBlock parent = null;
        int len = m_parent.m_numRecords;
        for ( int i = 0; i < len; i++ )
        {
            INDKey key = (INDKey)m_parent.m_keys.get( i );
            if ( key.getNum() == m_prevBlockOffset )
            {
                parent = m_parent;
                break;
            }
        }

        if ( parent == null )
        {
            parent = m_parent.getPreviousBlock();
        }

        return new INDBlock( m_buffer,
                             m_prevBlockOffset,
                             m_keyLength,
                             m_keysPerBlock,
                             m_index,
                             parent,
                             m_totalLevels,
                             m_thisLevel, 
                             m_charSet );
    } // end of getPreviousBlock()

    /**
     * Mirror of getPreviousBlock for the right neighbour, recursing to the parent's next block
     * when no parent key points at the next offset.
     */
    public INDBlock getNextBlock()
    {   
        if ( m_nextBlockOffset == 0 )
        {
            return null;
        }

        if ( m_parent.m_keys == null )
        {
            m_parent.readHeader();
        }
        m_parent.readKeys();

        INDBlock parent = null;
        int len = m_parent.m_numRecords;
        for ( int i = 0; i < len; i++ )
        {
            INDKey key = (INDKey)m_parent.m_keys.get( i );
            if ( key.getNum() == m_nextBlockOffset )
            {
                parent = m_parent;
                break;
            }
        }

        if ( parent == null )
        {
            parent = m_parent.getNextBlock();
        }

        return new INDBlock( m_buffer,
                             m_nextBlockOffset,
                             m_keyLength,
                             m_keysPerBlock,
                             m_index,
                             parent,
                             m_totalLevels,
                             m_thisLevel,
                             m_charSet );
    } // end of getNextBlock()

    public INDBlock getParent()
    {
        return m_parent;
    }

    public int getLevel()
    {
        return m_thisLevel;
    }

    public void setNumRecords( int numRecords )
    {
        m_numRecords = numRecords;
    }

    /**
     * @return null if key could not be found.
     */
    public INDKey getKeyByNum( int num )
    {
        // Reads the header while the keys are not cached. The keys come from the cache if already loaded.
        if ( m_keys == null )
        {
            readHeader();
        }
        readKeys();
        
        for ( Iterator i = m_keys.iterator(); i.hasNext(); )
        {
            INDKey key = (INDKey)i.next();
            if ( key.getNum() == num )
            {
                return key;
            }
        }

        return null;
    }

    public void setParent( INDBlock parent )
    {
        m_parent = parent;
    }

    public void setLevel( int level )
    {
        m_thisLevel = (short)level;
    }

    /**
     * Loads the cache first so the key lands among the stored keys rather than in an empty list;
     * index follows List.add rules, from 0 to the size.
     */
    public void insert( int index, INDKey key )
    {
        readKeys();
        m_keys.add( index, key );
        m_numRecords++;
    }

    /**
     * indexOf and get use the cache as it stands, so readKeys or getKeys must have run first.
     */
    public int indexOf( INDKey key )
    {
        return m_keys.indexOf( key );
    }

    public INDKey get( int index )
    {
        return (INDKey)m_keys.get( index );
    }

    /**
     * Appends at the count, which equals the list size once readKeys has run.
     */
    public void add( INDKey key )
    {
        readKeys();
        insert( m_numRecords, key );
    }

    public void removeRange( int fromIndex, int toIndex )
    {
        // Removes from the highest index down so earlier removals do not shift the ones still to
        // go, e.g. (2, 5) removes 4, then 3, then 2.
        for ( int i = toIndex; i > fromIndex; i-- )
        {
            remove( i - 1 );
        }
    }

    public void remove( int index )
    {
        m_keys.remove( index );
        m_numRecords--;
    }
} // end of INDBlock
