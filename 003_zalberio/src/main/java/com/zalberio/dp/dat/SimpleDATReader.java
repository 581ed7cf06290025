/*
 * Reads fixed-length records from a table file whose first byte is the version 0x03 and turns
 * single fields into Attribute values. The constructor opens the file read-only and parses the
 * header: record count, header and record lengths, and the column descriptors, which are either
 * read from the header or checked against the supplied ColumnInfos. The result is each column's
 * byte offset within a record. getValue goes through isDeleted, which loads a record into one
 * shared buffer only when it is not the record already loaded, then decodes the field from that
 * buffer by column type. The buffer, its stream and the current record number are shared state,
 * which is why isDeleted and getValue are synchronized.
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

public class SimpleDATReader implements DATReader
{
	protected String m_name;
	protected RandomAccessFile m_file;
	protected ColumnInfo[] m_columnInfos;
	protected int[] m_columnOffsets;

	protected int m_nRecords;
	protected int m_cbHeader;
	protected int m_cbRecord;

	protected byte[] m_bufRecord;
	/**
	 * -1 means no record is loaded yet, so the first loadRecord always reads from the file.
	 */
	protected int m_recordCur = -1;
	protected String         m_Encoding;
	// This stream reads m_bufRecord and is not sharable between threads
	protected LittleEndianDataInputStream m_streamRecord;
	
	public SimpleDATReader(String name, ColumnInfo[] columnInfos, String Encoding) throws IOException, DATException
	{
		m_name = name;	
		m_columnInfos = columnInfos;
		m_Encoding    = Encoding;
		m_file = new RandomAccessFile(m_name, "r");
		readHeader();
	}

	public void dispose()
	{
		if (m_file != null)
		{
			try
			{
				m_file.close();
			}
			catch(IOException ioe)
			{
			}
			m_file = null;
		}
	}

	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	/**
	 * The 32-byte prefix is little-endian: a version byte, three skipped bytes, an int record
	 * count, then short header and record lengths. A 32-byte descriptor per column and a 0x0D
	 * terminator follow.
	 */
	protected void readHeader() throws IOException, DATException
	{
		// Read the first 32 bytes immediately
		byte[] bufHeader = new byte[32];
		m_file.read(bufHeader);
		LittleEndianDataInputStream endianHeader = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(bufHeader));
		int version = endianHeader.readUnsignedByte();
		if (version != 0x03)
		{
			throw new DATException("Unsupported version!");
		}
		endianHeader.skipBytes(3);	// Skip the YMD
		m_nRecords = endianHeader.readInt();
		m_cbHeader = endianHeader.readShort();
		m_cbRecord = endianHeader.readShort();
		// The header holds at least the 32 byte prefix and the terminator,
		// and every record holds at least the delete flag
		if (m_nRecords < 0 || m_cbHeader < 33 || m_cbRecord < 1)
		{
			throw new DATException("Malformed DAT header");
		}
		// Initialize the buffer for reading in records
		m_bufRecord = new byte[m_cbRecord];
		m_streamRecord = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(m_bufRecord));

		int cbColumnList = m_cbHeader - 32;
		// Read the entire column list	
		byte[] bufColumnList = new byte[cbColumnList];
		m_file.read(bufColumnList);
		LittleEndianDataInputStream endianBufColumnList = new LittleEndianDataInputStream(new UnsynchedByteArrayInputStream(bufColumnList));
		// Get the number of columns
		int nColumns = (m_cbHeader - 33) / 32;
		m_columnOffsets = new int[nColumns];
		// Read the column infos from the header unless they were provided
		if (m_columnInfos == null)
		{
			m_columnInfos = new ColumnInfo[nColumns];
			// Now read the columns
			int columnPrevSize = 0;
			byte[] colNameBuf = new byte[11];
			for (int c = 0; c < nColumns; ++c)
			{
				// Start reading the Column information
				endianBufColumnList.read(colNameBuf);
				String columnName = new String(colNameBuf).trim();
				byte cType = endianBufColumnList.readByte();
				// Next four unused bytes
				endianBufColumnList.skipBytes(4);
				int cbSize = endianBufColumnList.readUnsignedByte();
				int cbDecimal = endianBufColumnList.readUnsignedByte();
				// Byte 0 of every record is the delete flag, so the first field starts at 1; sizes
				// 10 and 5 give offsets 1 and 11.
				if (c == 0)
				{	
					// Skip Delete Flag byte at the beginning
					m_columnOffsets[0] = 1;
				}
				else
				{
					// Add previous columns size to offset
					m_columnOffsets[c] = m_columnOffsets[c - 1] + columnPrevSize;
				}
				columnPrevSize = cbSize;
				// Skip the rest of the column information
				endianBufColumnList.skipBytes(14);
				m_columnInfos[c] = new ColumnInfo(columnName, cType, cbSize, cbDecimal, 0);
			}
		}
		else
		{
			// Supplied infos must match the header's column count; their sizes, not the
			// descriptors, decide the offsets.
			if (nColumns != m_columnInfos.length)
				throw new DATException("Invalid ColumnInfos provided to DATReader!");
			
			// Now just setup the column column offsets
			if (nColumns > 0)
			{
				int columnPrevSize = m_columnInfos[0].getSize();
				m_columnOffsets[0] = 1;
				for (int c = 1; c < nColumns; ++c)
				{
					m_columnOffsets[c] = m_columnOffsets[c - 1] + columnPrevSize;
					columnPrevSize = m_columnInfos[c].getSize();
				}
			}

			// Skip over the column descriptors
			endianBufColumnList.skipBytes(32*nColumns);
		}
		// Every column must lie within the record
		for (int c = 0; c < nColumns; ++c)
		{
			int cbSize = m_columnInfos[c].getSize();
			// The long cast keeps the sum from overflowing; a field at offset 11 with size 5 needs
			// a record length of at least 16.
			if (cbSize < 0 || m_columnOffsets[c] < 1 || (long)m_columnOffsets[c] + cbSize > m_cbRecord)
			{
				throw new DATException("Malformed DAT header");
			}
		}
		if (endianBufColumnList.readUnsignedByte() != 0x0D)
		{
			// The column list must end with a carriage return
			throw new DATException("Malformed DAT header");
		}
	}

	public int getColumnInfoCount()
	{
		return m_columnInfos == null ? 0 : m_columnInfos.length;
	}

	public ColumnInfo getColumnInfo(int num)
	{
		return m_columnInfos[num];
	}

	/**
	 * Record numbers start at 1: with a 97-byte header and 16-byte records, record 3 starts at 97
	 * + 2*16 = 129.
	 */
	protected void loadRecord(int iRecord) throws IOException
	{
		if (iRecord != m_recordCur)
		{
			int offset = m_cbHeader + (iRecord - 1) * m_cbRecord;
			m_file.seek(offset);
			if (m_file.read(m_bufRecord, 0, m_cbRecord) == -1)
				throw new EOFException();
			// Repeated reads of the same record reuse the buffer without seeking again.
			m_recordCur = iRecord;
		}
	}

	public int getRecordCount()
	{
		return m_nRecords;
	}
		
	public synchronized boolean isDeleted(int iRecord) throws IOException
	{
		loadRecord(iRecord);
		// A '*' in the delete-flag byte marks the record as deleted.
		return m_bufRecord[0] == '*'; 
	}

	public synchronized Attribute getValue(int iRecord, int iColumn, Attribute attr) throws IOException, DATException, Exception
	{ 
		// isDeleted also loads the record into m_bufRecord, which the rest of this method reads.
		if (isDeleted(iRecord))
		{
			throw new DATException("Deleted Record!");
		}
	
		ColumnInfo columnInfo = m_columnInfos[iColumn];
		int columnOffset = m_columnOffsets[iColumn];
		// skip to column offset in inputstream
		m_streamRecord.reset();
		m_streamRecord.skipBytes(columnOffset);
			
			if (attr==null)
				attr = new Attribute();
	
			switch (columnInfo.getType())
			{
			case ColumnInfo.TYPE_TIME:
			case ColumnInfo.TYPE_DATETIME:
				// not read; attr is left unchanged
				break;
			case ColumnInfo.TYPE_CHAR:
			case ColumnInfo.TYPE_NUMERIC:
				String str;
				// Without an encoding, or with an unsupported one, the platform default charset is
				// used; padding is trimmed either way.
				if ( m_Encoding == null)
				 str = new String(m_bufRecord, m_columnOffsets[iColumn], columnInfo.getSize()).trim();
				 else
				  try{ str = new String(m_bufRecord, m_columnOffsets[iColumn], columnInfo.getSize(), m_Encoding).trim(); }
				  catch( UnsupportedEncodingException e)
				  { str = new String(m_bufRecord, m_columnOffsets[iColumn], columnInfo.getSize()).trim();
				  }
				// Only 'C' columns stay text. Numeric text is parsed as a double, but a blank
				// field is stored as an empty string, not as zero.
				if (columnInfo.getType() == 'C' || str.length() == 0)
					attr.set(str);
				else
					attr.set((Double.valueOf(str)).doubleValue());
				break;
			case ColumnInfo.TYPE_DATE:
				{
					int year;
					int month;
					int day;
					
					// A 4-byte date is a little-endian short year, then one byte each for month
					// and day. Any other size is read as text with the year in characters 0-3, the
					// month in 4-5 and the day in 6-7.
					if (columnInfo.getSize() == 4) // 4-byte binary dates
					{
						year  = m_streamRecord.readShort();
						month = m_streamRecord.readByte();
						day   = m_streamRecord.readByte();
					}
					else // text dates as YYYYMMDD
					{
						String yearString  = new String(m_bufRecord, columnOffset, 4).trim();
						String monthString = new String(m_bufRecord, columnOffset+4, 2).trim();
						String dayString   = new String(m_bufRecord, columnOffset+6, 2).trim();
						year  = yearString.length() == 0 ? 0 : Integer.parseInt(yearString);
						month = monthString.length() == 0 ? 0 : Integer.parseInt(monthString);
						day   = dayString.length() == 0 ? 0 : Integer.parseInt(dayString);
					}

					// set empty dates correctly
					if (year == 0 || month == 0 || day == 0)
					{
						attr.set((Date)null);
						break;
					}
					
					// set the calendar
					Calendar cal = Calendar.getInstance();
					// Calendar months count from 0, hence month-1. The time is fixed at noon with
					// zero milliseconds in the default time zone.
					cal.set(year, month-1, day, 12, 0, 0);
					cal.set(Calendar.MILLISECOND, 0);
					Date date = cal.getTime();
					attr.set(date);
				break;
				}
			case ColumnInfo.TYPE_LOGICAL:
				// True only for 'Y', 'y', 'T', 't' or the byte value 1; any other byte is false.
				boolean fLogical = (m_bufRecord[columnOffset] == 'Y' || m_bufRecord[columnOffset] == 'y' || m_bufRecord[columnOffset] == 'T' || m_bufRecord[columnOffset] == 't' || m_bufRecord[columnOffset] == 1);
				attr.set(fLogical);
				break;
			case ColumnInfo.TYPE_INTEGER:
				int iVal = m_streamRecord.readInt();				
				attr.set(iVal);				
				break;
			case ColumnInfo.TYPE_SHORT:
				int sVal = m_streamRecord.readShort();
				attr.set(sVal);
				break;
			case ColumnInfo.TYPE_DOUBLE:
				double dVal = m_streamRecord.readDouble();
				attr.set(dVal);
				break;
			// Types not listed above raise an error rather than leaving attr unchanged.
			default:
				throw new DATException("Unsupported data type");
			} 
			return attr;
	}
}
