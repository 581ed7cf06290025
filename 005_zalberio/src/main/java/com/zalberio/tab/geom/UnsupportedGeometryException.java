/*
 * Unchecked exception for a geometry type that cannot be handled, carrying the file, row id, type
 * and offset when they are known.
 */
package com.zalberio.tab.geom;

public class UnsupportedGeometryException extends RuntimeException
{
    private String m_file = null;
    private int m_type = 0;
    private int m_offset = 0;
    private int m_rowid = 0;
    
    UnsupportedGeometryException(String file, int rowId, int type, int offset)
    {
        // With file "a.map", row 7, type 3 and offset 512, the message is "a.map (Row ID: 7 Type:
        // 3  Offset: 512)".
        super(file+" (Row ID: "+rowId+" Type: "+type+"  Offset: "+offset+")");
        
        m_file = file;
        m_rowid = rowId;
        m_type = type;
        m_offset = offset;
    }
    
    /**
     * This form sets only the type: the message and file stay null, and the row id and offset stay
     * 0.
     */
    UnsupportedGeometryException(int type)
    {
        m_type = type;
    }
    
    public String getFile()
    {
        return m_file;
    }
    
    public int getRowId()
    {
        return m_rowid;
    }
    
    public int getType()
    {
        return m_type;
    }

    public int getOffset()
    {
        return m_offset;
    }
}
