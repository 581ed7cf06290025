/*
 * Reads and writes a version 3 table file. The file is a header holding the record count, the
 * header size, the record size and one 32-byte descriptor per column, followed by fixed-length
 * records whose first byte marks each row as live (a space) or deleted ('*'). The two constructors
 * that open an existing file parse its header through readHeader, while the metadata constructor
 * computes the layout from column definitions and leaves writing it to writeHeader. Column offsets
 * in m_columnOffsets drive both decoding in getRecord and encoding in createByteBuffer, and
 * getOffset turns 1-based row ids into byte positions. One loaded row is cached in m_bufRecord,
 * keyed by m_recordCur, which updateRecord and deleteRecord reset.
 */
package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.CharSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.InvalidRecordException;
import com.zalberio.tab.MITable;
import com.zalberio.tab.Record;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.MIFile;
import com.zalberio.util.io.MIByteBuffer;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 *  A simple wrapper around the .DAT file.
 */
public final class DATFile extends MIFile {

    // Only DAT file version 3 is supported.

    // record and header markers
    private static final byte START_OF_RECORD = ' ';
    /**
     * Written on the last byte of the file after records are appended.
     */
    private static final byte END_OF_FILE     = 0x1a;
    /**
     * Ends the header and sits at offset m_headerSize - 1, which readHeader checks.
     */
    private static final byte END_OF_HEADER   = 0x0d;
    /**
     * Fill byte passed to expandFile when the file grows for new records.
     */
    private static final byte NULL_BYTE       = 0;
    /**
     * Replaces START_OF_RECORD as the first byte of a row that deleteRecord marks.
     */
    private static final byte DELETED_RECORD  = '*';

    // field type codes
    private static final byte TYPE_DECIMAL    = 'N'; // mapinfo written as though it's a numeric field
    /**
     * writeHeader emits one of these codes as the type byte of each column descriptor; readHeader
     * only logs that byte and takes column types from the table metadata.
     */
    private static final byte TYPE_CHAR       = 'C'; // character
    private static final byte TYPE_INT        = 'C'; // integer (4 bytes)
    private static final byte TYPE_SMALLINT   = 'C'; // smallint (2 bytes)
    private static final byte TYPE_FLOAT      = 'C'; // float (or double, doesn't matter)
    private static final byte TYPE_DATE       = 'C'; // date
    private static final byte TYPE_LOGICAL    = 'L'; // boolean - t, f, y, n

    /**
     * Version byte at offset 0; readHeader rejects any value but 3.
     */
    private int               m_version       = 3;
    /**
     * Count of rows including deleted ones, and also the highest row id, since appends assign ids
     * 1 to m_nRecords in order.
     */
    private int               m_nRecords;
    /**
     * Equals 33 + 32 per column: a 32-byte preamble, the descriptors and one terminator byte.
     */
    private short             m_headerSize;
    /**
     * Bytes per row: one status byte plus the sum of the column widths.
     */
    private short             m_recordSize;
    /**
     * Column definitions in file order, taken from the table metadata.
     */
    private ColumnMetaData[]        m_columnInfos   = null;
    /**
     * Start of each column measured from the row's first byte; the first column is at 1, just
     * after the status byte.
     */
    private int[]             m_columnOffsets;

    /**
     * Copy of the most recently loaded row, which getRecord reads for logical, character and
     * decimal columns.
     */
    private byte[]            m_bufRecord;
    /**
     * Row id held in m_bufRecord, or -1 when nothing is cached; row ids start at 1, so -1 never
     * matches.
     */
    private int               m_recordCur     = -1;

    /**
     * Opens an existing file and parses its header, so the table metadata must already hold the
     * columns that readHeader looks up by index.
     */
    public DATFile(File               file,
                   int                mode,
                   MITable tabFile) throws FileNotFoundException,
                                           IOException {
        super(file, mode, tabFile);
        this.readHeader();
    }

    /**
     * Parses the header again through readHeader after the base setup from the other file.
     */
    public DATFile(DATFile from, MITable to) throws IOException {
        super(from, to);
        this.readHeader();
    }

    public DATFile(File         file,
                   int          mode,
                   MITable to,
                   TABMetaData              metaData
    ) throws IOException, FileNotFoundException {

        super(file, mode, to);
        // Lays out a new file from metadata without reading it. With a 10-byte character column
        // and an integer column, the offsets are 1 and 11, m_recordSize is 1 + 10 + 4 = 15 and
        // m_headerSize is 33 + 2 * 32 = 97. cbPrevSize carries the previous column's width into
        // the next offset.
        int cbPrevSize = 0;
        m_version  = 3;
        m_nRecords = 0;
        m_headerSize = (short) (33 + metaData.getColumnCount() * 32);
        m_recordSize = 1;
        m_columnOffsets = new int[metaData.getColumnCount()];
        m_columnInfos  = new ColumnMetaData[metaData.getColumnCount()];
        Iterator iter = metaData.getColumnMetaDatas();
        int i = 0;
        int [] precision = null;
        while (iter.hasNext()) {
            m_columnInfos[i] = (ColumnMetaData) iter.next();
            if (i == 0) {
                m_columnOffsets[0] = 1;
            } else {
                m_columnOffsets[i] = m_columnOffsets[i - 1] + cbPrevSize;
            }
            precision = m_columnInfos[i].getPrecision();
            if (precision != null) {
                cbPrevSize = precision[0];
            } else {
                cbPrevSize = this.getColumnWidth(m_columnInfos[i].getType());
            }
            m_recordSize += cbPrevSize;
            i++;
        }
    }

    /**
     * Fixed byte widths for types that carry no precision. Character (0) and decimal (1) columns
     * must supply a precision, otherwise the default case throws.
     */
    private static final byte getColumnWidth(int type) {
        byte width = 0;
        switch (type) {
        case 2: // integer
            width = 4;
            break;
        case 3: // smallint
            width = 2;
            break;
        case 4: // float
            width = 8;
            break;
        case 5: // date
            width = 4;
            break;
        case 6: // logical
            width = 1;
            break;
        default:
            throw new TABRuntimeException("An unknown column type (" +
                                          type + ") or unspecified precision encountered.");
        }
        return width;
    }

    /**
     * Reads the specified record (identified by its rowId) from the file.
     */
    public void getRecord(int    rowId,
                          Record rec) throws IOException {
        // isDeleted runs first because it loads the row into m_bufRecord through loadRecord. The
        // logical, character and decimal cases read that cached copy at the column offset, while
        // the numeric and date cases read the mapped buffer directly at recordStart plus the
        // offset.
        rec.setDeleted(isDeleted(rowId));
        int recordStart = getOffset(rowId);
        Attribute attr = null;
        for (int i = 0; i < m_columnInfos.length; i++) {
            ColumnMetaData ci = m_columnInfos[i];
            int offset = m_columnOffsets[i];

            switch (ci.getType()) {
            case 6: // logical
                byte b = m_bufRecord[offset];
                attr = new Attribute(b == 'Y' || b == 'y' || b == 'T' || b == 't' || b == 1);
                break;
            case 3: // smallint
                attr = new Attribute(this.getByteBuffer().getShort(offset + recordStart));
                break;
            case 2: // integer
                attr = new Attribute(this.getByteBuffer().getInt(offset + recordStart));
                break;
            case 4: // float
                attr = new Attribute(this.getByteBuffer().getDouble(offset + recordStart));
                break;
            case 5: // date
                this.getByteBuffer().position(offset + recordStart);
                int year = this.getByteBuffer().getShort();
                int month = this.getByteBuffer().get();
                int day = this.getByteBuffer().get();

                // A zero year, month or day means no date and comes back as DATE_NULL_VALUE,
                // matching what the writer stores for a null date. A real date is set to noon in
                // the default time zone with milliseconds cleared.
                if (year != 0 && month != 0 && day != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month - 1, day, 12, 0, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    attr = new Attribute(calendar.getTime());
                } else {
                    attr = new Attribute(Attribute.DATE_NULL_VALUE);
                }
                break;
            case 1: // decimal
            case 0: // character

                String s = null;
                if (rec.getMetaData() != null && 
                    rec.getMetaData().getCharSet() != null) {
                    try {
                        // trim() drops both the zero bytes used as padding on write and the
                        // leading spaces that pad decimals. A set with no NIO name is read with
                        // its Java I/O name.
                        String enc = rec.getMetaData().getCharSet().getJavaNIOEncoding();
                        // Reads exactly the column's precision in bytes starting at its offset in
                        // the cached row.
                        s = new String(m_bufRecord,
                                       offset,
                                       ci.getPrecision()[0],
                                       enc.length() > 0 ? enc : rec.getMetaData().getCharSet().
                                       getJavaIOEncoding()).trim();
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    s = new String(m_bufRecord,
                                   offset,
                                   ci.getPrecision()[0]).trim();
                }

                // Decimals are parsed from the trimmed text, so '  3.50' reads as 3.5 and a blank
                // field as 0.0. Text that cannot be parsed is rethrown with the column, row and
                // file named.
                if (ci.getType() == 0) {
                    attr = new Attribute(s);
                } else {
                    try {
                        if (s.length() > 0) {
                            attr = new Attribute(Double.valueOf(s).doubleValue());
                        } else {
                            attr = new Attribute(0.0);
                        }
                    } catch (NumberFormatException nfe) {
                        throw new NumberFormatException("Error reading column "
                                                        + ci.getName()
                                                        + " from record "
                                                        + rowId
                                                        + " in "
                                                        + this.getFileName()
                                                        + ".");
                    }
                }
                break;
            default:
                throw new TABRuntimeException(
                        "Unsupported data type (" + ci.getType() + ")");
            }
            try {
                rec.setColumnValue(ci.getName(), attr);
            } catch (InvalidRecordException ire) {
                throw new RuntimeException(ire);
            }
        }
    }

    private ByteBuffer createByteBuffer(Record rec) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(m_recordSize);
        this.createByteBuffer(buffer, rec);
        return buffer;
    }
    /**
     * Encodes the given record into the buffer in DAT record layout.
     */
    private void createByteBuffer(ByteBuffer buffer, Record rec) throws IOException {

        // The order is set on every call, including for the buffer that addRecords reuses.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The status byte comes first, so every encoded row, including one rewritten by
        // updateRecord, is marked live.
        buffer.put(START_OF_RECORD);

        for (int i = 0; i < m_columnInfos.length; i++) {
            ColumnMetaData ci = m_columnInfos[i];
            Attribute attr = rec.getColumnValue(ci.getName());
            switch (ci.getType()) {
            case 6: // logical
                // Stored as byte 1 or 0, with a missing value as 0; getRecord also accepts Y, y, T
                // and t as true.
                byte bv = (attr == null) ? 
                        0 :
                        (byte) ((attr.getBoolean()) ? 1 : 0);
                buffer.put(bv);
                break;
            case 0: // character
                // The field is fixed at the precision in bytes: longer encoded text is cut at that
                // byte count and shorter text is filled with zero bytes, which the reader removes
                // with trim. Without a charset the platform default encoding is used.
                byte[] bb = new byte[ci.getPrecision()[0]];
                byte[] sb = null;
                String attrStr = null;
                CharSet charSet = rec.getMetaData().getCharSet();
                if (attr == null || charSet == null) {
                    if (attr == null || (attrStr = attr.getString()) == null) {
                        sb = new byte[0];
                    } else {
                        sb = attrStr.getBytes();
                    }
                } else {
                    sb = attr.getString().getBytes(charSet.getJavaNIOEncoding());
                }
                System.arraycopy(sb, 0, bb, 0, Math.min(sb.length,
                        ci.getPrecision()[0]));
                Arrays.fill(bb, Math.min(sb.length, ci.getPrecision()[0]),
                        bb.length, (byte) 0);
                buffer.put(bb);
                break;
            case 1: // decimal
                Number num = (Number) attr.get();
                int length = ci.getPrecision()[0];
                int rightLen = ci.getPrecision()[1];
                double power = Math.pow(10, rightLen);
                // Rounds to rightLen fraction digits first; with rightLen 2, 3.456 becomes 3.46
                // and formats as '3.46'.
                double value =  Math.round(num.doubleValue() * power) / power;
                // the file stores ASCII digits with '.' as decimal separator
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMinimumFractionDigits(rightLen);
                numberFormat.setMaximumFractionDigits(rightLen);
                numberFormat.setGroupingUsed(false);
                String strValue = numberFormat.format(value);

                // values too wide for the column are clamped to all nines
                if (strValue.length() > length) {
                    // With length 6 and rightLen 2, 12345.678 formats as '12345.68' (8 characters)
                    // and is replaced by '999.99', or by '-99.99' when negative, with the point at
                    // index 6 - 2 - 1 = 3.
                    char [] nines = new char [length];
                    Arrays.fill(nines, '9');
                    if (value < 0) {
                        nines[0] = '-';
                    }
                    if (rightLen > 0) {
                        nines[length-rightLen-1] = '.';
                    }
                    strValue = new String (nines);
                }
                
                // Left-pads to the column width, so 3.5 in a 6-wide column with 2 decimals is
                // stored as '  3.50'; the reader trims these spaces.
                while (strValue.length() < length) {
                    strValue = " " + strValue;
                }
                buffer.put(strValue.getBytes("ASCII"));
                break;
            case 2: // integer
                // A missing value is stored as 0. The buffer is little-endian, so 1 is written as
                // the bytes 01 00 00 00.
                int iv = (attr == null) ? 0 : attr.getInt();
                buffer.putInt(iv);
                break;
            case 3: // smallint
                short sv = (attr == null) ? (short) 0 : attr.getShort();
                buffer.putShort(sv);
                break;
            case 4: // float
                double dv = (attr == null) ? (double) 0 : attr.getDouble();
                buffer.putDouble(dv);
                break;
            case 5: // date
                int year;
                int month;
                int day;
                // A null date is written as zero year, month and day, which getRecord turns back
                // into DATE_NULL_VALUE. Otherwise the Date getters give local fields: getYear
                // counts from 1900, so 100 is stored as 2000, and the 0-based month is shifted to
                // 1-based.
                if (attr == null || attr.isNull()) {
                    year = 0;
                    month = 0;
                    day = 0;
                } else {
                    Date date =   attr.getDate();
                    year  = 1900 + date.getYear();
                    month = date.getMonth() + 1;
                    day   = date.getDate();
                }
                
                buffer.putShort((short) year);
                buffer.put((byte) month);
                buffer.put((byte) day);
                break;
            default:
                throw new TABRuntimeException(
                        "Unsupported data type (" + ci.getType() + ")");
            }
        }
    }

    /**
     * Appends the given record to the end of the DAT file and updates the
     * record count in the header.
     */
    public void addRecord(Record rec) throws IOException {
        // Row ids are 1-based and follow append order: with 4 rows the new record becomes row 5 at
        // getOffset(5), and its geometry gets the same id.
        m_nRecords++;

        rec.setRowId(m_nRecords);

        if (rec.getGeometry() != null) {
            rec.getGeometry().setRowId(m_nRecords);
        }

        // write the record to the data buffer
        ByteBuffer buffer = createByteBuffer(rec);
        buffer.position(0);

        // expandFile is called with one record length before the write so that the new row's
        // offset lies inside the buffer; the new count is then stored at header offset 4.
        this.expandFile(m_recordSize, NULL_BYTE);
        MIByteBuffer bb = this.getByteBuffer();
        bb.putInt(4, rec.getRowId());
        bb.position(this.getOffset(rec.getRowId()));
        this.write(buffer);
        // The marker goes on the final byte, after the new row, and force is called once the
        // record and count are in place.
        bb.put(bb.limit() - 1, END_OF_FILE);
        bb.force();
    }

    public void addRecords(List records) throws IOException {
        // Grows the file once for the whole list and reuses one record-sized buffer. The count at
        // offset 4 and the END_OF_FILE byte are written only after the loop, and force is not
        // called here.
        super.expandFile(m_recordSize * records.size(), NULL_BYTE);
        MIByteBuffer bb = this.getByteBuffer();
        ByteBuffer buffer = ByteBuffer.allocate(m_recordSize);
        for (int i = 0; i < records.size(); i++) {
            Record rec = (Record) records.get(i);
            m_nRecords++;

            rec.setRowId(m_nRecords);

            if (rec.getGeometry() != null) {
                rec.getGeometry().setRowId(m_nRecords);
            }
            // Position is reset before encoding and again before writing, so each row fills and
            // then writes exactly m_recordSize bytes from the start of the buffer.
            buffer.position(0);
            this.createByteBuffer(buffer, rec);

            buffer.position(0);
            bb.position(this.getOffset(rec.getRowId()));
            this.write(buffer);
        }

        bb.putInt( 4, m_nRecords);
        bb.put(bb.limit() - 1, END_OF_FILE);
    }

    /**
     * Overwrites the specified row in the DAT file with the Record,
     * locating it directly by its offset.
     */
    public void updateRecord(Record rec) throws IOException {
        // Re-encodes the whole row, including its live status byte, at the row's existing offset.
        // The cache key is then reset so that a later read loads the new bytes instead of a stale
        // m_bufRecord.
        ByteBuffer buffer = this.createByteBuffer(rec);
        // write the record to the data buffer
        buffer.position(0);
        MIByteBuffer mibuffer = this.getByteBuffer();
        mibuffer.position(this.getOffset(rec.getRowId()));
        this.write(buffer);
        m_recordCur = -1;
    }

    /**
     * Marks a row deleted by overwriting only its status byte with '*'. Its column bytes and the
     * record count are left as they are, and the cached row is dropped because its first byte
     * changed.
     */
    public void deleteRecord(int rowId) throws IOException {
        MIByteBuffer buffer = this.getByteBuffer();
        buffer.position(this.getOffset(rowId));
        buffer.put(DELETED_RECORD);
        m_recordCur = -1;
        buffer.force();
    }

    /**
     * Rows are 1-based and follow the header directly: with a 97-byte header and 15-byte records,
     * row 1 starts at 97 and row 3 at 97 + 2 * 15 = 127.
     */
    public int getOffset(int rowId) {
        return m_headerSize + m_recordSize * (rowId - 1);
    }

    public int getRecordCount() {
        return m_nRecords;
    }

    public boolean isDeleted(int rowId) throws IOException {
        // Loading the row into the cache is a side effect that getRecord relies on.
        this.loadRecord(rowId);
        return m_bufRecord[0] == DELETED_RECORD;
    }

    protected void loadRecord(int i) throws IOException {
        if (m_bufRecord == null) {
            // Allocated lazily because the metadata constructor does not create the buffer.
            m_bufRecord = new byte[m_recordSize];
        }

        // Only the last record read is cached. Reading the same row again reuses m_bufRecord;
        // updating or deleting a record clears the cache.
        if (i != m_recordCur) {
            MIByteBuffer bb = this.getByteBuffer();
            int addr = this.getOffset(i);
            bb.position(addr);
            // A short read throws before any bytes are copied, so m_recordCur still names the
            // previously cached row.
            if (bb.remaining() < m_recordSize)
                throw new EOFException(bb.remaining() + " bytes remaining, need to read " +
                                       m_recordSize);
            bb.get(m_bufRecord);

            m_recordCur = i;
        }
    }

    protected void readHeader() throws IOException {
        TABLog.getLog().debug("DATFile.readHeader()...");
        MIByteBuffer buffer = this.getByteBuffer();
        // Layout: version byte at 0, record count as an int at 4, header size and record size as
        // shorts at 8 and 10, column descriptors from 32, and one 0x0d byte at the end.
        buffer.rewind();

        m_version = (short) buffer.get();
        if (m_version != 3) {
            throw new TABRuntimeException("Unsupported dat file version (" + m_version + ") in " + this.getFileName() + " (position: " + (buffer.position() - 1) + ").");
        }
        buffer.position(buffer.position() + 3);
        m_nRecords  = buffer.getInt();
        m_headerSize        = buffer.getShort();
        m_recordSize = buffer.getShort();
        m_bufRecord  = new byte[m_recordSize];

        // read the header
        buffer.position(32);
        // Each column takes 32 bytes after the 32-byte preamble and before the one terminator
        // byte, so a 97-byte header holds (97 - 33) / 32 = 2 columns.
        int nColumns = (m_headerSize  - 33) / 32;

        m_columnOffsets = new int[nColumns];
        m_columnInfos  = new ColumnMetaData[nColumns];
        int cbPrevSize = 0;
        byte[] bufName = new byte[11];
        TABMetaData metaData = this.getMetaData();
        for (int i = 0; i < nColumns; i++) {
            // read column name
            buffer.get(bufName);
            String name = new String(bufName).trim();

            int    type      = MIByteBuffer.unsignByte(buffer.get());
            // skip 4 bytes
            buffer.position(buffer.position() + 4);
            int    cbColumn = MIByteBuffer.unsignByte(buffer.get());
            int    cbDecimal = MIByteBuffer.unsignByte(buffer.get());
            // Offsets come from the widths stored in the descriptors, starting at 1 after the
            // status byte; a 10-byte first column puts the second at 11.
            if (i == 0) {
                m_columnOffsets[0] = 1;
            } else {
                m_columnOffsets[i] = m_columnOffsets[i - 1] + cbPrevSize;
            }
            // Column metadata is taken by index from the table metadata, so the name and type read
            // above are only logged, and decoding relies on the metadata listing columns in
            // descriptor order.
            m_columnInfos[i] = metaData.getColumnMetaData(i);
            // skip the remaining 14 bytes of the column descriptor
            buffer.position(buffer.position() + 14);
            cbPrevSize = cbColumn ;
            TABLog.getLog().debug("Column: " + name + "  Type: " + type +
                                           "  Width: " + cbColumn + ", " +
                                           cbDecimal + "  Offset: " + m_columnOffsets[i]);
        }

        // After the loop the position should be 32 + 32 * nColumns, where the terminator byte
        // belongs.
        byte term = buffer.get();
        // we better be at position 33 + 32 * nColumns 
        if (term != END_OF_HEADER) {
            throw new TABRuntimeException("Malformed DAT header");
        }
        TABLog.getLog().debug("Number of records: " + m_nRecords);
        TABLog.getLog().debug("Header size:       " + m_headerSize);
        TABLog.getLog().debug("Record size:       " + m_recordSize);
    }

    /**
     * Writes the header (record count, sizes and column descriptors) at the
     * start of the file.
     */
    public void writeHeader() throws IOException {

        // A file shorter than the header is grown to the header size plus one byte, which leaves
        // room after the terminator.
        if (this.getFileSize() < m_headerSize)
            super.expandFile(m_headerSize + 1, (byte) 0);
        MIByteBuffer buffer = this.getByteBuffer();
        buffer.position(0);
        buffer.put((byte) m_version);
        buffer.position(buffer.position() + 3);
        buffer.putInt(m_nRecords);
        buffer.putShort(m_headerSize);
        buffer.putShort(m_recordSize);
        // Fills bytes 12 to 31 with zeros so that descriptors start at 32, where readHeader
        // expects them.
        for (; buffer.position() < 32; ) {
            buffer.put((byte) 0);
        }
        for (int i = 0; i < m_columnInfos.length; i++) {
            CharSet charSet = this.getMetaData().getCharSet();
            byte[] name = null;
            if (charSet != null) {
                name = m_columnInfos[i].getName().
                        getBytes(charSet.getJavaNIOEncoding());
            } else {
                name = m_columnInfos[i].getName().
                        getBytes();
            }

            // Names are cut to 10 bytes and zero-padded to 11, so each stored name ends with at
            // least one zero byte.
            int j = 0;
            for (; j < name.length && j < 10; j++) {
                buffer.put(name[j]);
            }
            for (; j < 11; j++) {
                buffer.put((byte) 0);
            }
            switch (m_columnInfos[i].getType()) {

            case 0: // character
                buffer.put(TYPE_CHAR);
                break;
            case 1: // decimal
                buffer.put(TYPE_DECIMAL);
                break;
            case 5: // date
                buffer.put(TYPE_DATE);
                break;
            case 2: // integer
                buffer.put(TYPE_INT);
                break;
            case 4: // float
                buffer.put(TYPE_FLOAT);
                break;
            case 3: // smallint
                buffer.put(TYPE_SMALLINT);
                break;
            case 6: // logical
                buffer.put(TYPE_LOGICAL);
                break;
            default:
                buffer.put((byte) 0);
            }
            for (j = 0; j < 4; j++) {
                buffer.put((byte) 0);
            }
            // Width and decimal count follow four zero bytes. Without a precision, the fixed width
            // from getColumnWidth is used with 0 decimals, which throws for character and decimal
            // columns.
            if (m_columnInfos[i].getPrecision() != null) {
                buffer.put((byte) m_columnInfos[i].getPrecision()[0]);
                if (m_columnInfos[i].getPrecision().length > 1) {
                    buffer.put((byte) m_columnInfos[i].getPrecision()[1]);
                }
                else {
                    buffer.put((byte) 0);
                }
            }
            else {
                buffer.put(this.getColumnWidth(m_columnInfos[i].getType()));
                buffer.put((byte) 0);

            }
            // These 14 zero bytes complete the 32-byte descriptor: 11 name bytes, 1 type byte, 4
            // zero bytes, 2 size bytes and 14 more.
            for (j = 0; j < 14; j++) {
                buffer.put((byte) 0);
            }
        }

        // The terminator lands at offset 32 + 32 * column count, which is m_headerSize - 1.
        buffer.put(END_OF_HEADER);
    }


}
