package com.zalberio.dp.tab;

import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.io.LittleEndianDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The IDReader class provides access to a MapInfo TAB ID file, which holds one
 * little-endian int offset per object.
 */
public class IDReader
{
    /**
     * The ID file
     */
    protected RandomAccessFile m_file;

    /**
     * The data input stream
     */
    protected DataInput m_dataInput;

    /**
     * The data output stream
     */
    protected DataOutput m_dataOutput;

    /**
     * Constructs an IDReader with an indicated name.
     */
    public IDReader( String filename ) throws IOException
    {
        // Opens the file read-only, with no output stream attached.
        this( filename, false );
    }

    /**
     * Creates new IDReader with an indicated name.
     * If writeable is false, only reads the file contents.
     * If writeable is true, can write to the file.
     */
    public IDReader( String filename, boolean writeable ) throws IOException
    {
        // A null filename leaves no file open; hasFile then reports false, and getOffset with
        // index 1 or more throws NullPointerException.
        if ( filename != null )
        {
            // Opening in "rw" mode creates the file if it does not exist.
            this.m_file = new RandomAccessFile(filename, writeable? "rw" : "r");
            this.m_dataInput  = new LittleEndianDataInput( this.m_file );
            if ( writeable )
            {
                this.m_dataOutput = new LittleEndianDataOutput( this.m_file );
            }
        }
    }
    
    /**
     * Test whether this object has an opened ID file.
     */
    public boolean hasFile()
    {
    	return this.m_file != null;
    }

    /**
     * Returns the offset of the object with the index
     */
    public synchronized int getOffset(int index)
    {
        int offset=0;

        // Move the file pointer to the corresponding ID value and read an int from there
        if (index > 0)
        {
            try
            {
                // Indexes are 1-based and take 4 bytes each, so index 3 reads the int at bytes 8
                // to 11.
                this.m_file.seek( (index - 1) * 4 );
                offset = this.m_dataInput.readInt();
            }
            catch (IOException e)
            {
                // Read errors and reads past the end of the file both come back as offset 0, the
                // same value returned for index 0 or below.
                offset = 0;
            }
        }

        return offset;
    }

    /**
     * Sets the offset of the object with the index.
     * Throws IOException if writing or file seek fails.
     */
    public synchronized void setOffset(int objindex, int offset) throws IOException
    {
        if (objindex > 0)
        {
            // pos is computed in int, so indexes above about 536 million overflow.
            int pos = (objindex - 1) * 4;
            long filelen = this.m_file.length();
            // If the file is shorter than pos, it is padded with zeros so that entries not yet
            // written read back as offset 0.
            if (pos > filelen)
            {
            	// Write zeros to get to the appropriate point.
            	int gap = pos - (int)filelen;
            	byte[] buf = new byte[256];
            	this.m_file.seek( filelen );
            	while (gap > 0)
            	{
            		int nw = Math.min(buf.length, gap);
            		this.m_file.write( buf, 0, nw );
            		gap -= nw;
            	}
            }
            // Move the file pointer to the corresponding ID value and write an int there
            this.m_file.seek(pos);
            this.m_dataOutput.writeInt(offset);
        }
    }

    /**
     * Disposes of the IDReader. Closes the ID file.
     */
    public void dispose() throws IOException
    {
        if (this.m_file != null)
        {
            this.m_file.close();
            this.m_file = null;
        }
    }

    /**
     * Disposes of the IDReader. Closes the ID file.
     */
    protected void finalize() throws Throwable
    {
        // Safe to call after an explicit dispose, because dispose nulls the file.
        this.dispose();
        super.finalize();
    }
}
