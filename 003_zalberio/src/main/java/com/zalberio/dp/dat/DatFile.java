package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.io.ByteBufferInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 *	Represents a single Dat file. Contains raw access to the features
 *	of the file.
 */
public class DatFile implements DatReader
{

	protected String path;						// file path of this dat file
	protected RandomAccessFile file;			// instance of the DAT/DBF record manager

	protected ColumnInfo[] columns;				// table information array
	protected int[] columnOffsets;				// calculated offsets of the field values in the record
	protected int recordCount;					// record count
	protected int headerSize;					// header buffer size
	protected int recordSize;					// record buffer size
	protected byte[] recordBuffer;				// record buffer
	protected int currentRecord = -1;			// currently loaded record
	protected String charset;					// The desired character set

	protected LittleEndianDataInputStream recordStream;	// data record input stream


	/**
	 *	Creates a dat file from a given file.
	 *	@param path Path of file.
	 *	@param infos Existing ColumnInfo array. If null it is generated.
	 */
	public DatFile(String path, ColumnInfo[] infos, String charset) throws IOException, DATException
	{
		this.path = path;
		this.columns = infos;
		this.charset = charset;
		this.file = new RandomAccessFile(this.path, "r");
		this.readHeader();
	}


	/**
	 *	Releases the data table resources.
	 */
	public void dispose()
	{
		if (file != null)
		{
			try { file.close(); }
			catch (IOException ignore) { }
			file = null;
		}
	}

	/**
	 *	Performs clean up duties.
	 */
	protected void finalize() throws Throwable
	{
		this.dispose();
		super.finalize();
	}

	/**
	 *	Parses header information.
	 */
	protected void readHeader() throws IOException, DATException
	{
		// The fixed header is 32 bytes, read little-endian: byte 0 is the version, which must be
		// 3; bytes 4-7 hold the record count; bytes 8-9 the header size; bytes 10-11 the record
		// size.
		byte[] buffer = new byte[32];
		file.read(buffer);
		LittleEndianDataInputStream is = new LittleEndianDataInputStream(new ByteBufferInputStream(buffer));

		// read the first 32 bytes
		if (is.readUnsignedByte() != 3) // version
		{
			throw new DATException("Unsupported version!");
		}
		is.skipBytes(3);
		this.recordCount = is.readInt(); // record count
		this.headerSize = is.readShort(); // header size
		this.recordSize = is.readShort(); // record size
		this.recordBuffer = new byte[this.recordSize];
		this.recordStream = new LittleEndianDataInputStream(new ByteBufferInputStream(recordBuffer));

		// read field descriptions
		buffer = new byte[this.headerSize - 32];
		file.read(buffer);
		is = new LittleEndianDataInputStream(new ByteBufferInputStream(buffer));

		// Subtracting 33 drops the fixed header and the terminator. Example: headerSize 97 gives
		// (97-33)/32 = 2 columns.
		int columnCount = (this.headerSize - 33) / 32;
		this.columnOffsets = new int[columnCount];

		if (this.columns == null)
		{

			// calculate number of columns
			this.columns = new ColumnInfo[columnCount];

			// read columns
			String name;						// column name
			byte type;							// column type
			int len;							// column length (DAT file)
			int dec;							// decimal places (DAT file)
			int sz = 0;							// calculated previous length
			byte[] b = new byte[11];			// byte buffer for column name

			for (int i = 0; i < columnCount; i++)
			{
				// read column name
				is.read(b);
				// The 11-byte name is decoded with the platform default charset, not this.charset.
				// trim removes the padding.
				name = new String(b).trim();

				// read column data type
				type = is.readByte();

				// read address
				is.skipBytes(4);

				// read the field length and decimal count
				len = is.readUnsignedByte();
				dec = is.readUnsignedByte();

				// calculate column offset
				if (i == 0)
				{
					// Offsets start at 1 because byte 0 of each record is the deletion flag that
					// isDeleted checks for '*'.
					this.columnOffsets[0] = 1;		// first column offset = 1
				}
				else
				{
					// Example: sizes 10 and 4 give offsets 1, 11 and 15.
					columnOffsets[i] = columnOffsets[i - 1] + sz;		// current column offset = previous column offset + previous column size
				}

				// reset calculated length for next column
				sz = len;

				// skip past unused values
				is.skipBytes(14);

				// save column information
				this.columns[i] = new ColumnInfo(name, type, len, dec, 0);

			}
		}
		else
		{
			// we have a column array already, but if the size differs from the .dat file
			// then throw an exception.
			if (columnCount != columns.length)
			{
				throw new DATException("Invalid ColumnInfos provided to DATReader!");
			}

			int len;

			// need to calculate the column offsets,
			// and then skip over the field descriptions
			len = this.columns[0].getSize();		// first column length
			this.columnOffsets[0] = 1;				// first column offset
			for (int i = 1; i < columnCount; i++)
			{
				this.columnOffsets[i] = this.columnOffsets[i - 1] + len;	// current column offset = previous column offset + previous column size
				len = this.columns[i].getSize();
			}
			// Skipping the descriptors leaves the stream on the terminator byte checked below.
			is.skipBytes(32 * columnCount);		// skip over the field descriptions
		}

		// check for buffer termination
		if (is.readUnsignedByte() != 13)
		{
			throw new DATException("Malformed DAT header");
		}
	}

	/**
	 *	Gets the number of ColumnInfos.
	 */
	public int getColumnInfoCount()
	{
		return (columns == null) ? 0 : columns.length;
	}

	/**
	 *	Gets the <code>ColumnInfo</code> for the requested column index.
	 */
	public ColumnInfo getColumnInfo(int column)
	{
		return columns[column];
	}

	/**
	 *	Seeks a particular record.
	 */
	protected void seekRecord(int recordNumber) throws IOException
	{
		// only load if the specified record is not the currently loaded record
		if (recordNumber != currentRecord)
		{
			// calculate offset
			int recordOffset = headerSize + (recordNumber - 1) * recordSize;
			file.seek(recordOffset);

			// load record
			if (file.read(recordBuffer, 0, recordSize) == -1)
			{
				throw new EOFException();
			}

			// Caching the record number lets several columns of one record share a single read.
			// The initial -1 forces the first load.
			currentRecord = recordNumber;
		}
	}

	/**
	 *	Gets the number or records in this file
	 */
	public int getRecordCount()
	{
		return this.recordCount;
	}

	/**
	 *	Gets a value indicating whether a specified feature is deleted.
	 *	<p>An attempt to access a deleted record will produce a DATException.
	 */
	public synchronized boolean isDeleted(int recordNumber) throws IOException
	{
		// This loads the record into recordBuffer, and getValue depends on that.
		seekRecord(recordNumber);
		return (recordBuffer[0] == '*');
	}

	/**
	 *	Gets the value of a specified column in a specified record.
	 *	@param recordNumber 1 based record number
	 *	@param column 0 based column number
	 *	@param attribute Preinstantiated <code>Attribute</code> to hold
	 *	the result, or null to create a new <code>Attribute</code>.
	 */
	public synchronized Attribute getValue(int recordNumber, int column, Attribute attribute) throws IOException, DATException, Exception {

		// exit if this record is deleted
		if (this.isDeleted(recordNumber))
		{
			throw new DATException("Deleted Record!");
		}

		String colStr;
		ColumnInfo info = columns[column];
		int columnOffset = this.columnOffsets[column];

		// set up instream
		recordStream.reset();
		recordStream.skipBytes(columnOffset);

		// construct new Attribute if none passed
		if (attribute == null)
		{
			attribute = new Attribute();
		}

		switch (info.getType())
		{
			case ColumnInfo.TYPE_CHAR:

					if(this.charset == null) {
						//If the charset is not set, just use built-in encoding
						colStr = new String(recordBuffer, columnOffsets[column], info.getSize()).trim();
					}
					else {
						try {
							// An unsupported charset name falls back to the platform default
							// rather than failing the read.
							colStr = new String(recordBuffer, columnOffsets[column], info.getSize(), this.charset).trim();
						}
						catch(UnsupportedEncodingException ignore)
						{
							colStr = new String(recordBuffer, columnOffsets[column], info.getSize()).trim();
						}
					}

					attribute.set(colStr);
					break;
			case ColumnInfo.TYPE_DOUBLE:
					attribute.set(recordStream.readDouble());
					break;
			case ColumnInfo.TYPE_INTEGER:
					attribute.set(recordStream.readInt());
					break;

			case ColumnInfo.TYPE_SHORT:
				attribute.set(recordStream.readShort());
				break;
			case ColumnInfo.TYPE_NUMERIC:

				if(this.charset == null) {
					//If the charset is not set, just use built-in encoding
					colStr = new String(recordBuffer, columnOffsets[column], info.getSize()).trim();
				}
				else {
					try {
						colStr = new String(recordBuffer, columnOffsets[column], info.getSize(), this.charset).trim();
					}
					catch(UnsupportedEncodingException ignore)
					{
						colStr = new String(recordBuffer, columnOffsets[column], info.getSize()).trim();
					}
				}
				// A blank field trims to "" and gives a null number.
				attribute.set(colStr.length() == 0 ? null : Double.valueOf(colStr));
				break;
			case ColumnInfo.TYPE_LOGICAL:
					// Y, y, T, t or a raw byte 1 mean true; any other value means false.
					char logical = (char)recordBuffer[columnOffset];
					attribute.set (logical == 'Y' || logical == 'y' ||
						logical == 'T' || logical == 't' || logical == 1);
					break;
			case ColumnInfo.TYPE_DATE:

				int year,month,day;


				// A 4-byte date is a binary short year, byte month and byte day. Any other size is
				// read as 8 ASCII digits YYYYMMDD, e.g. "20240115".
				if(info.getSize() == 4)
				{
					year = recordStream.readShort();
					month = recordStream.readByte();
					day = recordStream.readByte();
				}
				else
				{
					try
					{
						colStr = new String(recordBuffer, columnOffset, 4);
						year = Integer.parseInt(colStr);
						colStr = new String(recordBuffer, columnOffset + 4, 2);
						month = Integer.parseInt(colStr);
						colStr = new String(recordBuffer, columnOffset + 6, 2);
						day = Integer.parseInt(colStr);
					}
					catch (NumberFormatException badDate)
					{
						year = month = day = 0;
					}
				}

				// A zero year, month or day yields a null date instead of an exception.
				if ((year != 0) && (month != 0) && (day != 0))
				{
					Calendar calendar = Calendar.getInstance();
					// The month is reduced by 1 because Calendar months are zero-based.
					calendar.set(year,month-1,day,12,0,0);
					calendar.set(Calendar.MILLISECOND, 0);
					attribute.set(calendar.getTime());
				}
				else
				{
					// bad date, corrupt table
					attribute.set((Date)null);
				}
					break;
			default:
				throw new DATException("Unsupported data type");
		}

		return attribute;

	}

}
