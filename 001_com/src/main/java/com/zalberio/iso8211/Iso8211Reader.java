package com.zalberio.iso8211;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an ISO 8211 file: open() reads the data descriptive record (DDR) with the description of
 * every field, then readDRRecord() reads the data records one after another. The file can also
 * be read as plain bytes through seek and read, as the image readers do with their pixel data.
 */
public class Iso8211Reader
{
    private RandomAccessFile file = null;
    private Iso8211Record ddr = null;
    private DataRecord dr = null;
    private long nextRecordPosition = 0;
    /**
     * Maps a tag to its FieldDescription. open() fills it from the DDR, and each data field looks
     * up its description here.
     */
    private final Map descriptions = new HashMap();

    /**
     * Opens the file and reads its DDR.
     */
    public void open(String filename) throws IOException
    {
        file = new RandomAccessFile(filename, "r");
        // Cleared before the DDR is read, so the DDR's own fields get no description and none is
        // left from a previous file.
        descriptions.clear();
        dr = null;
        // Reading a plain Iso8211Record does not move nextRecordPosition.
        ddr = readRecord(0, new Iso8211Record());
        // 'L' marks a DDR leader. A null result means the file holds fewer bytes than one leader.
        if (ddr == null || ddr.getLeaderIdentifier() != 'L')
        {
            close();
            throw new IOException("Not an ISO 8211 file: " + filename);
        }
        for (int i = 0; i < ddr.getFields().size(); i++)
        {
            DataField f = (DataField) ddr.getFields().get(i);
            // Each DDR field body is a description, keyed by its tag, that later data fields are
            // parsed with.
            descriptions.put(f.getTag(), describe(f.readBytes(), ddr.fieldControlLength));
        }
        // Data records start after the DDR, at the record length its leader gives.
        nextRecordPosition = ddr.getFilePosition() + ddr.leaderRecordLength;
    }

    public void close() throws IOException
    {
        if (file != null)
        {
            // file is cleared before closing, so a second close does nothing even if the first one
            // failed.
            RandomAccessFile f = file;
            file = null;
            f.close();
        }
    }

    public Iso8211Record getDDRRecord()
    {
        return ddr;
    }

    public DataRecord getDRRecord()
    {
        return dr;
    }

    /**
     * Reads the next data record. Returns false, keeping the last record, at the end of the file.
     */
    public boolean readDRRecord() throws IOException
    {
        // open() must have been called first. If fewer bytes remain than a leader needs, there is
        // no further record.
        if (nextRecordPosition + Iso8211Record.LEADER_LENGTH > file.length())
            return false;
        DataRecord record = (DataRecord) readRecord(nextRecordPosition, new DataRecord());
        if (record == null)
            return false;
        dr = record;
        return true;
    }

    public void seek(long pos) throws IOException
    {
        file.seek(pos);
    }

    public long getFilePointer() throws IOException
    {
        return file.getFilePointer();
    }

    /**
     * Reads up to b.length bytes from the current position; returns the number read, or -1 at
     * the end of the file.
     */
    public int read(byte[] b) throws IOException
    {
        // May read fewer bytes than b.length; unlike read(byte[][]), it does not fill the array.
        return file.read(b);
    }

    /**
     * Fills each array in turn from the current position.
     */
    public void read(byte[][] b) throws IOException
    {
        // Throws EOFException if the file ends before every array is full.
        for (int i = 0; i < b.length; i++)
            file.readFully(b[i]);
    }

    private Iso8211Record readRecord(long position, Iso8211Record record) throws IOException
    {
        // Moves the shared file pointer.
        file.seek(position);
        byte[] leader = new byte[Iso8211Record.LEADER_LENGTH];
        try
        {
            file.readFully(leader);
        }
        catch (EOFException e)
        {
            // A file ending inside a leader is taken as having no record there, not as an error.
            return null;
        }
        String l = new String(leader, "ISO-8859-1");
        record.filePosition = position;
        // Leader positions: record length at 0-4, identifier at 6, field control length at 10-11
        // and field area start at 12-16. The entry map is at 20-23: for "3404", each entry holds a
        // 4-character tag, a 3-digit length and a 4-digit position, 11 characters in all.
        record.leaderRecordLength = number(l.substring(0, 5));
        record.leaderIdentifier = l.charAt(6);
        record.fieldControlLength = number(l.substring(10, 12));
        record.fieldAreaStart = number(l.substring(12, 17));
        int sizeOfLength = number(l.substring(20, 21));
        int sizeOfPosition = number(l.substring(21, 22));
        int sizeOfTag = number(l.substring(23, 24));
        int entryLength = sizeOfTag + sizeOfLength + sizeOfPosition;
        // A zero entry length would never advance the directory loop, and a field area starting
        // within the leader leaves no room for a directory.
        if (entryLength == 0 || record.fieldAreaStart <= Iso8211Record.LEADER_LENGTH)
            throw new IOException("Bad ISO 8211 leader at " + position + ": " + l);

        // The directory runs from the end of the leader to the start of the field area.
        byte[] dir = new byte[record.fieldAreaStart - Iso8211Record.LEADER_LENGTH];
        file.readFully(dir);
        String d = new String(dir, "ISO-8859-1");
        long end = record.fieldAreaStart;
        // Stops at the field terminator, or when a whole entry no longer fits.
        for (int p = 0; p + entryLength <= d.length() && d.charAt(p) != DataField.FIELD_TERMINATOR; p += entryLength)
        {
            String tag = d.substring(p, p + sizeOfTag);
            int len = number(d.substring(p + sizeOfTag, p + sizeOfTag + sizeOfLength));
            int pos = number(d.substring(p + sizeOfTag + sizeOfLength, p + entryLength));
            // Directory positions are relative to the field area.
            long filePos = position + record.fieldAreaStart + pos;
            record.fields.add(new DataField(tag, pos, len, filePos, file,
                (FieldDescription) descriptions.get(tag)));
            // The record ends where its farthest field ends, whatever order the directory lists
            // the fields in.
            end = Math.max(end, record.fieldAreaStart + (long) pos + len);
        }
        // Only data records move the cursor. open() places the first one after the DDR using the
        // DDR's leader length.
        if (record instanceof DataRecord)
            nextRecordPosition = position + end;
        return record;
    }

    private static int number(String s)
    {
        s = s.trim();
        // Blank gives 0; non-numeric text throws NumberFormatException.
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    /**
     * Reads a field description of the DDR: field controls, name, array descriptor (the subfield
     * labels) and format controls.
     */
    private static FieldDescription describe(byte[] data, int fieldControlLength)
    {
        int end = data.length;
        if (end > 0 && data[end - 1] == DataField.FIELD_TERMINATOR)
            end--;
        List parts = new ArrayList();
        // Skips the field controls, then splits at unit terminators; the last part ends at the
        // field end. Example: "Name␟A!*B!C␟(A,2I(3))" gives name "Name", labels A, B, C with
        // repeatStart 1, and formats A, I(3), I(3).
        int start = Math.min(fieldControlLength, end);
        for (int i = start; i <= end; i++)
        {
            if (i == end || data[i] == DataField.UNIT_TERMINATOR)
            {
                // Decoded with the platform charset, not ISO-8859-1.
                parts.add(new String(data, start, i - start));
                start = i + 1;
            }
        }
        FieldDescription fd = new FieldDescription();
        fd.name = parts.size() > 0 ? (String) parts.get(0) : "";
        String arrayDescriptor = parts.size() > 1 ? (String) parts.get(1) : "";
        String formatControls = parts.size() > 2 ? (String) parts.get(2) : "";
        if (arrayDescriptor.length() == 0)
        {
            fd.labels = new String[0];
        }
        else
        {
            // Labels are separated by '!'. The first starred label starts the repeating group;
            // later stars are only stripped.
            fd.labels = arrayDescriptor.split("!");
            for (int i = 0; i < fd.labels.length; i++)
            {
                if (fd.labels[i].startsWith("*") && fd.repeatStart < 0)
                    fd.repeatStart = i;
                fd.labels[i] = DataField.stripStar(fd.labels[i]);
            }
        }
        List formats = new ArrayList();
        String f = formatControls.trim();
        // Only one pair of outer parentheses is removed.
        if (f.startsWith("(") && f.endsWith(")"))
            f = f.substring(1, f.length() - 1);
        expandFormats(f, formats);
        fd.formats = (String[]) formats.toArray(new String[formats.size()]);
        return fd;
    }

    /**
     * Expands format controls such as "I(1),2R(6),A(11)" or "A,3(I(2),A)" into one format per
     * subfield.
     */
    private static void expandFormats(String s, List out)
    {
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            // A trailing comma is assumed so the last item is flushed.
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0)
            {
                String item = s.substring(start, i).trim();
                start = i + 1;
                if (item.length() == 0)
                    continue;
                int k = 0;
                while (k < item.length() && Character.isDigit(item.charAt(k)))
                    k++;
                // The count repeats a single format or a whole group: "2R(6)" gives R(6), R(6),
                // and "3(I(2),A)" gives I(2), A three times.
                int count = k == 0 ? 1 : Integer.parseInt(item.substring(0, k));
                String rest = item.substring(k);
                for (int n = 0; n < count; n++)
                {
                    if (rest.startsWith("("))
                        expandFormats(rest.substring(1, rest.length() - 1), out);
                    else
                        out.add(rest);
                }
            }
        }
    }

    /**
     * The width in characters of a format such as "A(3)", in bytes for the binary formats
     * "B(16)" and "b12"; -1 for a delimited format such as "A".
     */
    static int formatWidth(String format)
    {
        char type = format.charAt(0);
        int open = format.indexOf('(');
        if (open >= 0)
        {
            int w = Integer.parseInt(format.substring(open + 1, format.indexOf(')')).trim());
            // Width in bits rounded up to bytes: B(12) gives 2 and B(16) gives 2. Other types give
            // characters.
            return type == 'B' ? (w + 7) / 8 : w;
        }
        // After the type letter comes one character of kind, then the width in bytes: "b12" is 2
        // bytes and "b24" is a signed 4 bytes.
        if (type == 'b' && format.length() >= 3)
            return Integer.parseInt(format.substring(2));
        return -1;
    }

    /**
     * What the DDR says of one field.
     */
    static class FieldDescription
    {
        String name;
        String[] labels;
        String[] formats;
        /**
         * Stays -1 when no label is starred, and parsing then stops after the last label.
         */
        int repeatStart = -1;
    }
}
