/*
 * Holds a record whose type has no decoder as an opaque byte array, so it can be written back
 * unchanged. readGeometry sizes the array from the map file's geometry size for the type and
 * copies the bytes; writeGeometry writes them back as they are.
 */
package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * This class is for raw MapInfo types which are not supported and therefore cannot be modified
 */

public class UndefinedGeometry extends AbstractGeometry
{
    private byte m_internalType = 0;
    private byte[] m_bytes = null;
    
    UndefinedGeometry()
    {
    }
    
    /**
     * src must already have been read, since its m_bytes is dereferenced; the array is copied so
     * the two objects never share it.
     */
    UndefinedGeometry(UndefinedGeometry src)
    {
        super(src);
        m_internalType = src.m_internalType;
        m_bytes = new byte[src.m_bytes.length];
        System.arraycopy(src.m_bytes,0,m_bytes,0,src.m_bytes.length);
    }

    public Object clone()
    {
        return new UndefinedGeometry(this);
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock)
    {
        // A type below 1, or one whose geometry size is 0, reads an empty array and consumes
        // nothing from the buffer.
        if(getInternalType()>=1 && getMAPFile().getGeometrySize(getInternalType())!=0)
        {
            m_bytes = new byte[getByteSize()-5]; // Note - this relies having read the type and offset
        }
        else
        {
            m_bytes = new byte[0];
        }
        buffer.get(m_bytes);
    }

    protected void writeGeometry(MIByteBuffer buffer)
    {
        buffer.put(m_bytes);
    }

    protected byte getInternalType()
    {
        return m_internalType;
    }

    protected void setInternalType(byte type)
    {
        m_internalType = type;
    }

    public int getByteSize()
    {
        return getMAPFile().getGeometrySize(getInternalType());
    }

    public Style[] getStyles()
    {
        return null;
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller go into what writeGeometry
     * emits.
     */
    public byte[] getBytes()
    {
        return m_bytes;
    }

    public int getType()
    {
        return TYPE_UNDEFINED;
    }

    /**
     * Empty bounds are returned because the raw bytes are never decoded into coordinates.
     */
    public DoubleRect getBounds()
    {
        return new DoubleRect();
    }

    public IntRect getInternalBounds()
    {
        return new IntRect();
    }
    
    public DoublePoint getCentroid()
    {
        return null;
    }
}
