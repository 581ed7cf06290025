/*
 * Opens an index file, checks its magic number, reads the header fields through a little-endian
 * reader, derives the character set from the code-page fields, then reads one descriptor per index
 * straight after the header. Queries go by the column's one-based index number to the matching
 * INDIndex, which builds its query key with this reader's character set. The file handle stays
 * open until dispose.
 */
package com.zalberio.dp.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.io.LittleEndianDataInput;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the header and index descriptors of an .IND index file.
 */
public class INDReader
{
    RandomAccessFile m_File;

    private INDIndex []m_Indexes;
    private String      m_TableName;
    private int         m_MagicNumber;
    private short       m_Version;
    short               m_BlockSize;
    private int         m_FirstUnusedOffset;
    private short       m_NumIndexes;
    private int         m_ConversionTableCode;
    private int         m_OriginalCharSetCode;
    private int         m_ASCIITableCode;
    private CharSet 	m_CharSet;

    private static final int WLATIN1_CONVERSIONTABLE = 0x15E7;
    private static final int WJAPAN_CONVERSIONTABLE = 0xFFD8;
    private static final int ASCII_CONVERSIONTABLE = 0x611D;
    private static final int WLATIN1_CONVERSIONTABLE_V30 = 0xAD7E;

    /**
     * With a null name no file is opened and no header is read, so m_File stays null and
     * queryByAttribute reports the index file as missing.
     */
    public INDReader(String name, String tableName)
    throws IOException
    {
        m_TableName = tableName;
        if (name != null) {
            m_File = new RandomAccessFile(name, "r");
        } else {
            return;
        }
        DataInput in = new LittleEndianDataInput(m_File);
        m_MagicNumber = in.readInt();
        // A wrong magic number closes the file before throwing, so the handle is not left open.
        if (m_MagicNumber != 0x171E8F8) {
            dispose();
            throw new IOException("Invalid index file header");
        }
        m_Version = in.readShort();
        m_BlockSize = in.readShort();
        m_FirstUnusedOffset = in.readInt();
        m_NumIndexes = in.readShort();
        m_ConversionTableCode = in.readUnsignedShort();
        m_OriginalCharSetCode = in.readUnsignedShort();
        m_ASCIITableCode = in.readUnsignedShort();
        in.skipBytes(28);

        // When only the conversion table code is set, the other two codes are filled in: the
        // WJAPAN table gives charset code 19, any other table gives 10, and the ASCII table code
        // becomes 24861, which is ASCII_CONVERSIONTABLE (0x611D).
        if ((m_ConversionTableCode != 0) && (m_OriginalCharSetCode == 0) && (m_ASCIITableCode == 0)) {
            if (m_ConversionTableCode == WJAPAN_CONVERSIONTABLE) {
                m_OriginalCharSetCode = 19;
            } else {
                m_OriginalCharSetCode = 10;
            }
            m_ASCIITableCode = 24861;
        }

        m_CharSet = new CharSet(m_OriginalCharSetCode);

        // Each INDIndex constructor consumes its own descriptor bytes from the shared stream, so
        // they must be built in file order.
        m_Indexes = new INDIndex[m_NumIndexes];
        for (int i = 0; i < m_NumIndexes; i++) {
            m_Indexes[i] = new INDIndex(this, in);
        }
    }

    /**
     * queryByAttribute
     * @param attribute Attribute
     * @param col ColumnInfo
     * @return int[]
     * @throws Exception
     */
    public int[] queryByAttribute(Attribute attribute, ColumnInfo col)
	throws Exception
    {
        if (m_File == null) {
            throw new Exception("Index file for table "
								+ m_TableName + " was not found");
        }
        // Index numbers are one-based and 0 means unindexed; for example index 2 selects
        // m_Indexes[1].
        int indexNum = col.getIndexNum();
        if (indexNum == 0) {
            throw new Exception(col.getName() + " column is not indexed");
        }
        return m_Indexes[indexNum - 1].queryByAttribute(attribute, col);
    }

    public void dispose()
    throws IOException
    {
        if (m_File != null)
        {
            m_File.close();
            // Nulling the handle turns any later dispose, including the one from finalize, into a
            // no-op.
            m_File = null;
        }
    }

    protected void finalize()
       throws Throwable
    {
        dispose();
        super.finalize();
    }

    public CharSet getCharSet(){
        return m_CharSet;
    }
}
