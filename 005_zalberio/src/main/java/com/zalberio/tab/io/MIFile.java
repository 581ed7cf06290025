/*
 * Base class for a table file that is accessed through a little-endian MIByteBuffer. Subclasses
 * read and write through getByteBuffer, write and expandFile, and reach the table's metadata
 * through the owning MITable. flush forces the buffered bytes to storage, and dispose releases the
 * buffer and clears every reference, so the object is unusable afterwards.
 */
package com.zalberio.tab.io;

import com.zalberio.tab.MITable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.io.MIByteBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MIFile
{
    /**
     * The expand size comes from the com.zalberio.tab.expand.size system property and defaults to
     * 100.
     */
    protected static final int EXPAND_SIZE = SystemUtil.getSystemProperty("com.zalberio.tab.expand.size", 100);

    private File            m_file    = null;
    private MIByteBuffer    m_buffer  = null;
    private MITable          m_tfg     = null;
    // mode 1 opens the file read-only
    private int             m_mode    = 1;

    protected MIFile()
    {
    }

    /**
     * Opens the buffer read-only for mode 1 and read-write for any other mode.
     */
    protected MIFile(File file, int mode, MITable tfg) throws FileNotFoundException
    {
        TABLog.getLog().debug("Opening " + file + "...");

        m_file = file;
        m_mode = mode;
        m_tfg = tfg;
        try
        {
            try
            {
                m_buffer = MIByteBuffer.getMIByteBuffer(file, m_mode == 1 ? "r" : "rw");
            }
            catch (FileNotFoundException fnfe)
            {
                // If opening read-write fails with FileNotFoundException, the file is opened
                // read-only instead of failing.
                m_buffer = MIByteBuffer.getMIByteBuffer(file, "r");
            }
            // Multi-byte values in these files are read and written little-endian.
            m_buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        catch (IOException ioe)
        {
            // IOException is rethrown unchecked, so only FileNotFoundException reaches the caller
            // as a checked exception.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Makes a second view of another MIFile: the duplicate shares its content but has its own
     * position, which starts at 0, and it is linked to a possibly different table.
     */
    protected MIFile(MIFile file, MITable tfg) throws IOException
    {
        TABLog.getLog().debug("Opening copy of " + getClass().getName() + "...");

        m_file = file.m_file;
        m_buffer = file.getByteBuffer().duplicate();
        m_buffer.rewind();
        m_buffer.order(ByteOrder.LITTLE_ENDIAN);
        m_mode = file.m_mode;
        m_tfg = tfg;
    }

    public void flush() throws IOException
    {
        TABLog.getLog().debug("Flushing output to " + m_file + ".");

        m_buffer.force();
    }

    /**
     * The buffer is disposed at most once, because the reference is set to null after the first
     * call.
     */
    public final void dispose() throws IOException
    {
        if (m_buffer != null)
        {
            m_buffer.dispose();
            m_buffer = null;
        }
        m_file = null;
        m_buffer = null;
        m_tfg = null;
    }

    /**
     * A metadata failure from the table is rethrown unchecked.
     */
    protected final TABMetaData getMetaData() throws IOException
    {
        try
        {
            return m_tfg.getMetaData();
        }
        catch (TABException te)
        {
            throw new RuntimeException (te);
        }
    }

    protected File getFile()
    {
        return m_file;
    }

    protected void setFile(File f)
    {
        m_file = f;
    }

    public final String getFileName()
    {
        return m_file.getName();
    }

    protected final int getMode()
    {
        return m_mode;
    }

    protected int getFileSize() throws IOException
    {
        // The file size is cast to int, so values above Integer.MAX_VALUE do not fit.
        return (int)m_buffer.getFileSize();
    }


    protected MIByteBuffer getByteBuffer() throws IOException
    {
        return m_buffer;
    }

    protected final void write(ByteBuffer buffer)
        throws IOException
    {
        // Resets the source to position 0 so that its whole content is written, starting at the
        // current position of this file's buffer.
        buffer.position(0);
        m_buffer.put(buffer);
    }

    protected final void expandFile(int numBytes, byte nullValue)
        throws IOException
    {
        m_buffer.expandFile(numBytes, nullValue);
    }

    /**
     * Copies the file on disk one byte at a time through buffered streams; it does not read the
     * in-memory buffer.
     */
    public final void copyTo(File file)
        throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(m_file));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

        for (int b = in.read(); b != -1; b = in.read())
            out.write((byte)b);

        in.close();
        out.close();
    }
}
