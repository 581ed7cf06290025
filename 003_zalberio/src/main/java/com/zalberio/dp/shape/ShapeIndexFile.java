package com.zalberio.dp.shape;

import com.zalberio.io.LittleEndianDataInput;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Provide access to a shape index file.
 * Provides access for locating the offsets of records in the shape file.
 */
public class ShapeIndexFile
{
    protected RandomAccessFile file;
    protected DataInput input;

    /**
     * Construct a ShapeIndexFile.
     * @param name name of shape index file
     * @throws IOException
     */
    public ShapeIndexFile(String name)
        throws IOException
    {
        file = new RandomAccessFile(name, "r");
        input = new LittleEndianDataInput(file);
    }

    /**
     * Get the offset of a record.
     * Get the offset of a record with the specified index in the associated
     * shape file.
     * @param recordIndex record index as used in the shape index file as a record number in the DBF file.
     * @return the offset in bytes of the record with <code>recordIndex</code> in the shape file,
     * or 0 if <code>recordIndex</code> is not positive or the offset cannot be read.
     */
    public synchronized int getOffset(int recordIndex)
    {
        int offset = 0;

        if(recordIndex > 0)
        {
            try
            {
                // Each index entry is 8 bytes after the 100-byte header; e.g. record 3 is at 100 +
                // 2 * 8 = 116.
                file.seek(ShapeFile.HEADER_LENGTH + (recordIndex - 1) * 4 * 2);
                // Offsets are stored in 16-bit words and are doubled to give bytes; a read past
                // the end gives 0.
                offset = 2 * file.readInt();
            } catch(IOException e)
            {
                offset = 0;
            }
        }

        return offset;
    }

    public void dispose() throws IOException
    {
        if(file != null)
        {
            file.close();
            file = null;
        }
    }

    /**
     * finalize() method for ShapeIndexFile.
     * If we don't call dispose() then the file will leak. Don't let this happen!
     * @throws Throwable
     */
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }
}
