package com.zalberio.dp.shape;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Provide access to the records in a shape file.
 * Handles reading of records.
 */
class ShapeRecordReader
{
    /**
     * Reads record headers sequentially. offset and contentLength describe the record last
     * positioned on.
     */
    private ShapeFile shapeFile;
    private int contentLength;
    private int offset;
    private int recordNumber;

    ShapeRecordReader(ShapeFile file)
    {
        shapeFile = file;
        offset = 0;
    }

    /**
     * Read the next record from the shape file.
     * @return the record number for the next record or zero if end of file reached
     * @throws IOException on error reading shape file.
     */
    int readNextRecord() throws IOException
    {
        // the record header (number and length) takes 8 bytes
        return seekRecord(offset + 8 + contentLength);
    }

    /**
     * Seek to a specified offset and read a record.
     * @param offset the offset to seek to.
     * @return the record number for the record at <code>offset</code>,
     * or zero if <code>offset</code> is past the end of file.
     */
    int seekRecord(int offset) throws IOException
    {
        try
        {
            shapeFile.file.seek(offset);
            // Record headers are read through RandomAccessFile, which reads big-endian, unlike the
            // little-endian record contents.
            recordNumber = shapeFile.file.readInt();
            // content length is stored in 16-bit words
            contentLength = 2 * shapeFile.file.readInt();
            // Only updated after a header has been read completely; at end of file the previous
            // position is kept.
            this.offset = offset;
            return recordNumber;
        } catch(EOFException e)
        {
            // End of file is reported as record number zero, which ends the search loops.
            return 0;
        }
    }

    /**
     * Get the current record number.
     * @return the record number of the current record.
     */
    int getRecordNumber()
    {
        return recordNumber;
    }

    /**
     * Read doubles from the shapefile into an array.
     * Reads a sequence doubles from the shape file and stores them in the given array.
     * Bytes are interpreted as little endian numbers.
     * @param arr the array to store the doubles in.
     * @param n the number of doubles to read.
     * @throws IOException
     */
    void readDoubles(double[] arr, int n) throws IOException
    {
        for(int i=0; i < n; i++)
        {
            arr[i] = shapeFile.input.readDouble();
        }
    }

    /**
     * Get the DataInput stream for this record.
     * @return the input stream for this record.
     */
    DataInput getInput()
    {
        return shapeFile.input;
    }

    /**
     * Get the offset of the current record.
     * @return the current record offset in the shapefile (bytes).
     */
    int getOffset()
    {
        return offset;
    }
}
