/*
 * Reads and maintains an index file made of fixed-size blocks: block 0 holds a header with the
 * block size, the head of a free-block list and the index descriptors, and the other blocks hold
 * index keys. The reading constructors parse the header and build one INDIndex per descriptor.
 * addIndex takes a block from the free list, appends a descriptor and rewrites the header.
 * getFirstUnusedOffset and deleteBlock pop and push blocks on the free list, which is chained
 * through each free block's next and previous fields and whose head is kept both in
 * m_firstUnusedOffset and at byte 8 of the file. Queries and key changes go to the INDIndex for a
 * 1-based index number.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.CharSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.MITable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.MIFile;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * An INDFile represents an index associated with a TAB file.
 *
 */
public final class INDFile extends MIFile
{
    /**
     * readHeader rejects any file whose first int differs from this value.
     */
    private static final int MAGIC_NUMBER = 24242424;
    private static final short DEFAULT_VERSION = 100;

    /** The null byte. */
    static final byte NULL_BYTE = 0x0; 
    
    private final static int WLATIN1_CONVERSIONTABLE = 5607;
    private final static int WJAPAN_CONVERSIONTABLE = 65496;
    private final static int ASCII_CONVERSIONTABLE = 24861;

    private final static int WLATIN1_CONVERSIONTABLE_V30 = 44414;
    
    /**
     * Block size used until a header is read; block 0, of this size, holds the header.
     */
    final static short DEFAULT_BLOCKSIZE = 512;

    private INDIndex[] m_indexes;

    private int m_magicNumber = MAGIC_NUMBER;
    private short m_version = DEFAULT_VERSION;
    /**
     * Offsets below this value lie in the header block, which is why getFirstUnusedOffset treats a
     * free-list head below it as an empty list.
     */
    short m_blockSize = DEFAULT_BLOCKSIZE;
    /**
     * Head of the free-block list, mirrored at byte 8 of the file; 0 means the list is empty.
     */
    private int m_firstUnusedOffset = 0;
    private short m_numIndexes = 0;
    private int m_conversionTableCode = WLATIN1_CONVERSIONTABLE;
    private int m_originalCharSetCode = 10;
    private int m_ASCIITableCode = ASCII_CONVERSIONTABLE;
    
    public INDFile( File file, int mode, MITable tfg )
        throws IOException, FileNotFoundException
    {
        super( file, mode, tfg );

        readHeader();
    }

    public INDFile( INDFile file, MITable tfg )
        throws IOException
    {
        super( file, tfg );

        readHeader();
    }

    /**
     * Leaves the header unread, so the fields keep their defaults and m_indexes stays null until
     * addIndex creates it and writeHeader writes the first header.
     */
    public INDFile( File file, int mode, MITable tfg, TABMetaData metaData )
        throws IOException, FileNotFoundException
    {
        super( file, mode, tfg );
    }

    private void readHeader()
        throws IOException
    {
        MIByteBuffer buffer = getByteBuffer();
        // Header fields come in this order from byte 0: magic int, version, block size, first free
        // offset at byte 8, index count at byte 12, then three charset-related shorts.
        buffer.rewind();

        m_magicNumber = buffer.getInt();
        if ( m_magicNumber != MAGIC_NUMBER )
        {
            throw new TABRuntimeException(
                "Invalid index file header (" + m_magicNumber +
                ") in " + getFileName() + " (position: " + ( buffer.position() - 4 ) + ")." );
        }

        m_version = buffer.getShort();
        m_blockSize = buffer.getShort();
        m_firstUnusedOffset = buffer.getInt();
        m_numIndexes = buffer.getShort();

        // A block no larger than its 12-byte header has no room for keys, and addIndex would then
        // compute zero or negative keys per block.
        if ( m_blockSize <= INDBlock.HEADER_SIZE )
        {
            throw new TABRuntimeException(
                "Invalid index block size (" + m_blockSize +
                ") in " + getFileName() + "." );
        }

        // A negative count would make the INDIndex array allocation below fail.
        if ( m_numIndexes < 0 )
        {
            throw new TABRuntimeException(
                "Invalid number of indexes (" + m_numIndexes +
                ") in " + getFileName() + "." );
        }

        m_conversionTableCode = buffer.getShort();
        m_originalCharSetCode = buffer.getShort();
        m_ASCIITableCode = buffer.getShort();
        
        // Skips 28 bytes so the buffer sits at the first index descriptor, where each INDIndex
        // constructor below starts reading; writeHeader leaves the same gap.
        buffer.position( buffer.position() + 28 );

        TABLog.getLog().debug(  "INDFile..." );
        TABLog.getLog().debug(  "MagicNumber:      " + m_magicNumber );
        TABLog.getLog().debug(  "Version:          " + m_version );
        TABLog.getLog().debug(  "BlockSize:        " + m_blockSize );
        TABLog.getLog().debug(  "1st UnusedOffset: " + m_firstUnusedOffset );
        TABLog.getLog().debug(  "Num Indexes:      " + m_numIndexes );
        TABLog.getLog().debug(  "ConversionTable:  " + m_conversionTableCode );
        TABLog.getLog().debug(  "OriginalCharSet:  " + m_originalCharSetCode );
        TABLog.getLog().debug(  "ASCII Table:      " + m_ASCIITableCode );

        // When only the conversion table code is set, the original charset and ASCII table are
        // derived from it: the Japanese table maps to WJAPANESE, any other table to WLATIN1.
        if ( m_conversionTableCode != NULL_BYTE &&
             m_originalCharSetCode == NULL_BYTE &&
             m_ASCIITableCode == NULL_BYTE )
        {
            if ( m_conversionTableCode == WJAPAN_CONVERSIONTABLE )
            {
                m_originalCharSetCode = CharSet.WJAPANESE.getCode();
            }
            else
            {
                m_originalCharSetCode = CharSet.WLATIN1.getCode();
            }

            m_ASCIITableCode = ASCII_CONVERSIONTABLE;
        }

        CharSet charset = CharSet.getCharSet( m_originalCharSetCode );
        // Descriptors are read one after another from the shared buffer, so the array slot of each
        // is its index number minus one.
        m_indexes = new INDIndex[ m_numIndexes ];
        for ( int i = 0; i < m_numIndexes; i++ )
        {
            m_indexes[i] = new INDIndex( buffer, this, charset );                   
        }
    }

    private boolean isDoubleByte( int code )
    {
        return ( code == CharSet.WJAPANESE.getCode() ||
                 code == CharSet.WTCHINESE.getCode() ||
                 code == CharSet.WSCHINESE.getCode() ||
                 code == CharSet.WKOREAN.getCode() );
    }
    
    /**
     * Creates an index for the column, taking its first block from the free list, then stores the
     * new count at byte 12, gives the column its 1-based index number, and rewrites and flushes
     * the header. The file's charset codes are reset from the table's charset: double-byte
     * charsets get the Japanese conversion table, all others the Latin-1 one.
     */
    public void addIndex( ColumnMetaData cmeta )
        throws TABException, IOException
    {
        short charSetCode = (short)getMetaData().getCharSet().getCode();
        m_conversionTableCode = ( isDoubleByte( charSetCode )?
                                  WJAPAN_CONVERSIONTABLE :
                                  WLATIN1_CONVERSIONTABLE );
        m_originalCharSetCode = charSetCode;
        m_ASCIITableCode = ASCII_CONVERSIONTABLE;
        short keyLength = 8;

        // key length depends on the column type
        if ( cmeta.getType() == 0 ||
             cmeta.getType() == 1 )
        {
            keyLength = (short)cmeta.getPrecision()[0];
        }
        else if ( cmeta.getType() == 5 )
        {

            keyLength = 3;
        }
        else if ( cmeta.getType() == 2 )
        {
            keyLength = 4;
        }
        else if ( cmeta.getType() == 3 )
        {
            keyLength = 2;
        }
        else if ( cmeta.getType() == 6 )
        {
            throw new com.zalberio.tab.TABException(
                "Cannot index columns of TYPE_LOGICAL." );
        }

        int firstBlockOffset = getFirstUnusedOffset();
        // Each entry takes the key bytes plus 4 more; with 512-byte blocks and an 8-byte key, (512
        // - 12) / 12 gives 41 keys per block.
        short keysPerBlock = (short)( ( m_blockSize - INDBlock.HEADER_SIZE ) /
            ( keyLength + 4 ) );
        
        INDIndex newIndex =
            new INDIndex( getByteBuffer(),
                          this,
                          firstBlockOffset,
                          keysPerBlock,
                          keyLength,
                          getMetaData().getCharSet() );
        
        INDIndex[] newIndexes = null;
        if ( m_indexes != null )
        {
            newIndexes = new INDIndex[ m_indexes.length + 1 ];
            System.arraycopy(
                m_indexes, 0, newIndexes, 0, m_indexes.length );
            newIndexes[ newIndexes.length - 1 ] = newIndex;
            m_indexes = newIndexes;
        }
        else
        {
            m_indexes = new INDIndex[1];
            m_indexes[0] = newIndex;
        }

        m_numIndexes++;
        
        getByteBuffer().putShort( 12, m_numIndexes );
        // The number given is the array length, i.e. 1-based, matching the index - 1 lookups in
        // queryByAttribute, addAttribute and removeAttribute.
        cmeta.setIndex( m_indexes.length );

        writeHeader();
        
        flush();
    }

    /**
     * Only clears the column's index reference; this method leaves m_indexes and the file header
     * unchanged.
     */
    public void dropIndex( ColumnMetaData meta )
        throws TABException, IOException
    {
        meta.removeIndex();
    }

    /**
     * Pops a block off the free list and returns its offset with its 12 header bytes zeroed;
     * synchronized so two callers cannot take the same block.
     */
    synchronized int getFirstUnusedOffset()
    {
        try
        {
            MIByteBuffer buffer = getByteBuffer();
            
            // A head below one block size means the list is empty, since block 0 is the header.
            // The file grows by EXPAND_SIZE blocks, and each new block is pushed from the end
            // backwards, so the lowest new offset ends up at the head. Were the file to grow from
            // 512 to 2048 bytes, blocks 1536, 1024 and 512 are pushed in turn, and 512 is handed
            // out first.
            if ( m_firstUnusedOffset < m_blockSize )
            {
                // We need to get some to use, then...
                
                // Block 0 holds the header and must never go on the free list.
                if ( buffer.limit() < m_blockSize )
                {
                    expandFile( m_blockSize, (byte)0x0 );
                }

                int oldLimit = buffer.limit();
                expandFile( EXPAND_SIZE * m_blockSize, (byte)0x0 );
                
                for ( int position = buffer.limit() - m_blockSize;
                      position >= oldLimit; position -= m_blockSize )
                {
                    deleteBlock( position );
                }

                m_firstUnusedOffset = oldLimit;
            }
            
            int offset = m_firstUnusedOffset;
            // The popped block's next field at offset + 8 becomes the new head, kept both in
            // memory and at byte 8 of the header.
            m_firstUnusedOffset = buffer.getInt( offset + 8 );
            buffer.putInt( 8, m_firstUnusedOffset );

            // The new head's previous field at + 4 is cleared, since it no longer has a
            // predecessor in the list.
            if ( m_firstUnusedOffset > m_blockSize )
            {
                buffer.putInt( m_firstUnusedOffset + 4, 0 );
            }
            
            buffer.putInt( offset, 0 );
            buffer.putInt( offset + 4, 0 );
            buffer.putInt( offset + 8, 0 );

            return offset;
        }
        catch ( IOException ioe )
        {
            // The method declares no checked exceptions, so a failed expansion surfaces as an
            // unchecked RuntimeException.
            throw new RuntimeException( ioe );
        }
    }

    /**
     * Pushes the block on the free list: its count and previous field become 0, its next field
     * points to the old head, the old head's previous field points back to it, and the new head is
     * written to byte 8.
     */
    void deleteBlock( int offset )
        throws IOException
    {
        MIByteBuffer buffer = getByteBuffer();
        buffer.position( offset );
        buffer.putInt( 0 );
        buffer.putInt( 0 );            
        buffer.putInt( m_firstUnusedOffset );

        if ( m_firstUnusedOffset > m_blockSize )
        {
            buffer.putInt( m_firstUnusedOffset + 4, offset );
        }
            
        m_firstUnusedOffset = offset;
        buffer.putInt( 8, m_firstUnusedOffset );
    }
        
    /**
     * Makes sure block 0 exists, then writes the fields in the same order readHeader reads them,
     * the 28-byte gap and each index descriptor. It zero-fills up to byte 512 and calls force on
     * the buffer.
     */
    public synchronized void writeHeader()
        throws IOException
    {
        if ( getFileSize() < m_blockSize )
        {
            super.expandFile( m_blockSize, (byte)0x0 );
        }

        MIByteBuffer buffer = getByteBuffer();

        buffer.position( 0 );
            
        buffer.putInt( m_magicNumber );
        buffer.putShort( m_version );
        buffer.putShort( m_blockSize );
        buffer.putInt( m_firstUnusedOffset );
        buffer.putShort( m_numIndexes );
        buffer.putShort( (short)m_conversionTableCode );
        buffer.putShort( (short)m_originalCharSetCode );
        buffer.putShort( (short)m_ASCIITableCode );
        buffer.position( buffer.position() + 28 );

        for ( int i = 0; i < m_numIndexes; i++ )
        {
            m_indexes[ i ].writeIndex( buffer );
        }

        for ( int i = buffer.position(); i < 512; i++ )
        {
            buffer.put( (byte)0 );
        }

        buffer.force();
    }

    /**
     * index is the 1-based number given by addIndex; 0 or a number beyond the count throws
     * ArrayIndexOutOfBoundsException.
     */
    public List queryByAttribute( int index,
                                  Attribute attr,
                                  ColumnMetaData columnMeta )
    {
        return m_indexes[ index - 1 ].queryByAttribute( attr, columnMeta );
    }
    
    public void addAttribute( int index,
                              INDKey key )
        throws IOException
    {
        m_indexes[ index - 1 ].add( key );
    }
    
    public void removeAttribute( int index,
                                 INDKey key )
        throws IOException
    {
        m_indexes[ index - 1 ].remove( key );
    }
}
