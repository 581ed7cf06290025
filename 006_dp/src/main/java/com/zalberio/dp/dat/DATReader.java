/*
 * Reads a DAT table of fixed-length records from a file. The constructor parses the header into
 * column layouts and byte offsets, and getValue decodes one column of one record into an
 * Attribute. Records are numbered from 1 and loaded one at a time into a shared buffer that caches
 * the last record read, so isDeleted and getValue are synchronized. When column infos are passed
 * in, the file's descriptors are skipped and the supplied sizes set the offsets.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.UnsynchedByteArrayInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class DATReader implements DATRecordSource {

	protected String filePath;
	protected RandomAccessFile file;
	protected ColumnInfo[] columnInfos;
	protected int[] columnOffsets;
	protected int recordCount;
	protected int headerSize;
	protected int recordSize;
	protected byte[] recordBuffer;
	protected int currentRecord = -1;
	protected String charset;

	protected LittleEndianDataInputStream recordStream;

	public DATReader(String path, ColumnInfo[] columnInfos, String charset) throws IOException, DATException {
		this.filePath = path;
		this.columnInfos = columnInfos;
		this.charset = charset;
		file = new RandomAccessFile(filePath, "r");
		readHeader();
	}

	/**
	 * Errors on close are ignored and file is set to null, so a second call does nothing.
	 */
	public void dispose() {
		if(file != null) {
			try {
				file.close();
			} catch(IOException e) {}
			file = null;
		}
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	protected void readHeader() throws IOException, DATException {
		// The fixed 32-byte header holds a version byte that must be 3 and three skipped bytes,
		// then the little-endian record count, header size and record size.
		byte[] headerBytes = new byte[32];
		file.read(headerBytes);
		LittleEndianDataInputStream headerStream = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(headerBytes));
		if(headerStream.readUnsignedByte() != 3)
			throw new DATException("Unsupported version!");
		headerStream.skipBytes(3);
		recordCount = headerStream.readInt();
		headerSize = headerStream.readShort();
		recordSize = headerStream.readShort();
		recordBuffer = new byte[recordSize];
		recordStream = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(recordBuffer));

		byte[] columnBytes = new byte[headerSize - 32];
		file.read(columnBytes);
		LittleEndianDataInputStream columnStream = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(columnBytes));
		// The header is 32 bytes, plus 32 for each column descriptor and one terminator byte; for
		// example, a 97-byte header gives (97 - 33) / 32 = 2 columns.
		int count = (headerSize - 33) / 32;
		columnOffsets = new int[count];
		if(columnInfos == null) {
			columnInfos = new ColumnInfo[count];
			int previousSize = 0;
			byte[] nameBytes = new byte[11];
			for(int i=0;i<count;i++) {
				// Each 32-byte descriptor holds 11 name bytes, a type byte, 4 skipped bytes, the
				// size and the decimal count, then 14 skipped bytes.
				columnStream.read(nameBytes);
				String name = new String(nameBytes).trim();
				byte type = columnStream.readByte();
				columnStream.skipBytes(4);
				int size = columnStream.readUnsignedByte();
				int decimalSize = columnStream.readUnsignedByte();
				// Byte 0 of every record is the deletion flag, so the first column starts at 1;
				// with sizes 10 and 4 the offsets are 1 and 11.
				if(i == 0)
					columnOffsets[0] = 1;
				else
					columnOffsets[i] = columnOffsets[i - 1] + previousSize;
				previousSize = size;
				columnStream.skipBytes(14);
				columnInfos[i] = new ColumnInfo(name, type, size, decimalSize, 0);
			}
		} else {
			// The supplied infos must match the file's column count, and their sizes replace the
			// file's when offsets are computed.
			if(count != columnInfos.length)
				throw new DATException("Invalid ColumnInfos provided to DATReader!");
			int size = columnInfos[0].getSize();
			columnOffsets[0] = 1;
			for(int col=1;col<count;col++) {
				columnOffsets[col] = columnOffsets[col - 1] + size;
				size = columnInfos[col].getSize();
			}
			columnStream.skipBytes(32 * count);
		}

		// The descriptors must be followed by the 0x0d terminator, or the header is rejected.
		if(columnStream.readUnsignedByte() != 0x0d)
			throw new DATException("Malformed DAT header");
	}

	public int getColumnInfoCount() {
		return columnInfos == null ? 0 : columnInfos.length;
	}

	public ColumnInfo getColumnInfo(int index) {
		return columnInfos[index];
	}

	protected void loadRecord(int index) throws IOException {
		// A repeated index reuses the buffered record; otherwise, with a header of 97 and a record
		// size of 15, record 3 seeks to 97 + 2 * 15 = 127.
		if(index != this.currentRecord) {
			int offset = headerSize + (index - 1) * recordSize;
			file.seek(offset);
			if(file.read(recordBuffer, 0, recordSize) == -1)
				throw new EOFException();
			currentRecord = index;
		}
	}

	public int getRecordCount() {
		return recordCount;
	}

	public synchronized boolean isDeleted(int index) throws IOException {
		loadRecord(index);
		// A '*' in the flag byte marks a deleted record.
		return recordBuffer[0] == '*';
	}

	public synchronized Attribute getValue(int recordIndex, int columnIndex, Attribute attribute) throws IOException, DATException, Exception {
		// Deleted records are refused rather than decoded, and this check also loads the record
		// into recordBuffer.
		if(isDeleted(recordIndex))
			throw new DATException("Deleted Record!");
		ColumnInfo info = columnInfos[columnIndex];
		int offset = columnOffsets[columnIndex];
		// recordStream reads over recordBuffer, which loadRecord refills in place, so the stream
		// is reset and moved to the column offset before each binary read.
		recordStream.reset();
		recordStream.skipBytes(offset);
		if(attribute == null)
			attribute = new Attribute();
		switch(info.getType()) {
			case ColumnInfo.TYPE_CHAR:
			case ColumnInfo.TYPE_NUMERIC:
				String str =null;
				// Text bytes are decoded with the given charset, falling back to the platform
				// default when the charset is unset or unknown.
				if(charset == null) {
					str = new String(recordBuffer, columnOffsets[columnIndex], info.getSize()).trim();
				} else {
					try {
						str = new String(recordBuffer, columnOffsets[columnIndex], info.getSize(), charset).trim();
					} catch(UnsupportedEncodingException uee) {
						str = new String(recordBuffer, columnOffsets[columnIndex], info.getSize()).trim();
					}
				}
				// A blank numeric field becomes null instead of failing in Double.valueOf.
				if(info.getType() == ColumnInfo.TYPE_CHAR)
					attribute.set(str);
				else
					attribute.set(str.length() == 0 ? null : Double.valueOf(str));
				break;
			case ColumnInfo.TYPE_SHORT:
				attribute.set(recordStream.readShort());
				break;
			case ColumnInfo.TYPE_INTEGER:
				attribute.set(recordStream.readInt());
				break;
			case ColumnInfo.TYPE_DOUBLE:
				attribute.set(recordStream.readDouble());
				break;
			case ColumnInfo.TYPE_LOGICAL:
				byte b = recordBuffer[offset];
				attribute.set((b == 'Y' || b == 'y' || b == 'T' || b == 't' || b == 1));
				break;
			case ColumnInfo.TYPE_DATE:
				int year, month, day;
				// A 4-byte date is binary: a short year, then a byte month and a byte day.
				// Otherwise it is 8 text characters, with the year in 0-3, the month in 4-5 and
				// the day in 6-7.
				if(info.getSize() == 4) {
					year = recordStream.readShort();
					month = recordStream.readByte();
					day = recordStream.readByte();
				} else if(new String(recordBuffer, offset, 8).trim().length() == 0) {
					year = month = day = 0;
				} else {
					year = Integer.parseInt(new String(recordBuffer, offset, 4));
					month = Integer.parseInt(new String(recordBuffer, offset + 4, 2));
					day = Integer.parseInt(new String(recordBuffer, offset + 6, 2));
				}

				// A blank date, or a zero year, month or day, gives a null date.
				if(year == 0 || month == 0 || day == 0)
					attribute.set((Date)null);
				else {
					Calendar cal = Calendar.getInstance();
					// Calendar months are zero-based, and the time is fixed at 12:00:00.000 so
					// equal dates give equal Date values.
					cal.set(year, month - 1, day, 12, 0, 0);
					cal.set(Calendar.MILLISECOND, 0);
					attribute.set(cal.getTime());
				}
				break;
			default:
				throw new DATException("Unsupported data type");
		}
		return attribute;
	}
}
