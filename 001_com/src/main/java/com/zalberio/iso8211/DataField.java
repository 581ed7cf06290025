/*
 * Holds where one field of an ISO 8211 record lies and lazily splits its bytes into labelled
 * subfields, using the labels and formats of the DDR's FieldDescription for the same tag.
 * getSubFields reads the bytes once through readBytes, parses them and caches the list, which the
 * label lookups then filter.
 */
package com.zalberio.iso8211;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One field of a data record. Its bytes are read from the file when a subfield is first asked
 * for, so a large field (image data) costs nothing unless it is parsed.
 */
public class DataField
{
    static final byte UNIT_TERMINATOR = 0x1f;
    static final byte FIELD_TERMINATOR = 0x1e;

    private final String tag;
    private final int offset;
    private final int length;
    private final long filePosition;
    private final RandomAccessFile file;
    private final Iso8211Reader.FieldDescription description;
    /**
     * Null until the first getSubFields call; after that the parsed list is reused and the file is
     * not read again.
     */
    private List subFields = null;

    DataField(String tag, int offset, int length, long filePosition, RandomAccessFile file,
              Iso8211Reader.FieldDescription description)
    {
        this.tag = tag;
        this.offset = offset;
        this.length = length;
        this.filePosition = filePosition;
        this.file = file;
        this.description = description;
    }

    public String getTag()
    {
        return tag;
    }

    /**
     * The position of the field within its record's field area.
     */
    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * The file position of the field's first byte.
     */
    public long getFilePosition()
    {
        return filePosition;
    }

    /**
     * The first subfield with the given label ("*" marks of repeating groups are ignored).
     */
    public SubField getSubField(String label)
    {
        return getSubField(label, 0);
    }

    /**
     * The occurrence-th (from 0) subfield with the given label, or null if there are fewer.
     */
    public SubField getSubField(String label, int occurrence)
    {
        List list = getSubFieldList(label);
        return occurrence < list.size() ? (SubField) list.get(occurrence) : null;
    }

    /**
     * Every subfield with the given label, in file order.
     */
    public List getSubFieldList(String label)
    {
        // Describe strips the '*' from the stored labels too, so both sides compare without it.
        String wanted = stripStar(label);
        List all = getSubFields();
        List rc = new ArrayList();
        for (int i = 0; i < all.size(); i++)
        {
            SubField sf = (SubField) all.get(i);
            if (sf.getLabel().equals(wanted))
                rc.add(sf);
        }
        return rc;
    }

    public List getSubFields()
    {
        if (subFields == null)
        {
            try
            {
                subFields = parse(readBytes());
            }
            catch (IOException e)
            {
                // The IOException becomes unchecked so the lookups need no throws clause;
                // subFields stays null, so a later call tries the read again.
                throw new IllegalStateException("Cannot read field " + tag + ": " + e.getMessage());
            }
        }
        return subFields;
    }

    /**
     * The raw bytes of the field, its field terminator included.
     */
    public byte[] readBytes() throws IOException
    {
        byte[] data = new byte[length];
        synchronized (file)
        {
            // The pointer is saved and restored under the lock, so the caller's position in the
            // shared file is where it was before.
            long saved = file.getFilePointer();
            file.seek(filePosition);
            file.readFully(data);
            file.seek(saved);
        }
        return data;
    }

    static String stripStar(String label)
    {
        return label.startsWith("*") ? label.substring(1) : label;
    }

    private List parse(byte[] data)
    {
        List rc = new ArrayList();
        // Fields read before any description exists, such as those of the DDR itself, have no
        // subfields.
        if (description == null || description.labels.length == 0)
            return rc;
        int end = data.length;
        // The trailing field terminator is dropped so it is not parsed as data.
        if (end > 0 && data[end - 1] == FIELD_TERMINATOR)
            end--;
        String[] labels = description.labels;
        String[] formats = description.formats;
        int repeatStart = description.repeatStart;
        int pos = 0;
        int i = 0;
        while (pos < end)
        {
            // repeatStart is the index of the first label describe found marked '*'; labels A, *B,
            // C therefore run A, B, C, B, C, and so on.
            if (i == labels.length)
            {
                // only a repeating group starts over
                if (repeatStart < 0)
                    break;
                i = repeatStart;
            }
            // A label with no matching format falls back to delimited text.
            String format = i < formats.length ? formats[i] : "A";
            char type = format.charAt(0);
            int width = Iso8211Reader.formatWidth(format);
            String value;
            if (type == 'B' || type == 'b')
            {
                // Binary subfields are little-endian: bytes 0x34 0x12 give 4660.
                int bytes = width;
                long v = 0;
                for (int k = 0; k < bytes && pos + k < end; k++)
                    v |= ((long) (data[pos + k] & 0xff)) << (8 * k);
                // A format whose second character is '2' is signed and sign-extended here: for the
                // one byte 0xFF, signBit is 128 and 255 - 256 gives -1.
                if (format.length() > 1 && format.charAt(1) == '2' && bytes > 0 && bytes < 8)
                {
                    long signBit = 1L << (8 * bytes - 1);
                    if ((v & signBit) != 0)
                        v -= signBit << 1;
                }
                value = String.valueOf(v);
                // Advances the full width even when the field ran short, which ends the loop.
                pos += bytes;
            }
            else if (width > 0)
            {
                // Fixed-width text is clipped to the bytes left in the field.
                int n = Math.min(width, end - pos);
                value = latin1(data, pos, n);
                pos += n;
            }
            else
            {
                int stop = pos;
                while (stop < end && data[stop] != UNIT_TERMINATOR)
                    stop++;
                value = latin1(data, pos, stop - pos);
                // Steps past the unit terminator; if none was found, pos passes end and the loop
                // stops.
                pos = stop + 1;
            }
            rc.add(new SubField(labels[i], type, value));
            i++;
        }
        return rc;
    }

    private static String latin1(byte[] b, int off, int len)
    {
        try
        {
            // Latin-1 maps each byte to one char, so widths counted in bytes match the string's
            // length.
            return new String(b, off, len, "ISO-8859-1");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return new String(b, off, len);
        }
    }

    public String toString()
    {
        return tag + " @" + offset + " (" + length + " bytes)";
    }
}
