package com.zalberio.iso8211;

/**
 * A data record (DR) of an ISO 8211 file, whose fields are read through the formats the data
 * descriptive record gives them.
 */
public class DataRecord extends Iso8211Record
{
    public String toString()
    {
        // Lists tags only; no field contents are read, so printing does no I/O.
        StringBuffer sb = new StringBuffer("DataRecord");
        for (int i = 0; i < fields.size(); i++)
            sb.append(' ').append(((DataField) fields.get(i)).getTag());
        return sb.toString();
    }
}
