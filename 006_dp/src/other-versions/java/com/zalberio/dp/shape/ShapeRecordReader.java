/*
 * Walks the records of the shape data file. seekRecord reads the 8-byte header at a byte offset,
 * holding the record number and content length, both read through DataInput's big-endian readInt,
 * and leaves the file positioned at the content. nextRecord seeks to the byte after the current
 * record's content. Hitting end of file while reading a header yields 0, which callers treat as
 * the stop signal. readDoubles decodes little-endian doubles through an internal buffer that grows
 * to the largest request.
 */
package com.zalberio.dp.shape;

import com.zalberio.io.LEByteBuffer;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

class ShapeRecordReader
{
	/**
	 * Two 4-byte ints: the record number and the content length.
	 */
	private static final int RECORD_HEADER_SIZE = 8;

	private ShapeFile shapeFile;
	private int contentLength;
	private int recordOffset;
	private int recordNumber;
	private byte[] buffer;
	private LEByteBuffer byteBuffer;

	ShapeRecordReader(ShapeFile shapeFile)
	{
		this.shapeFile = shapeFile;
		recordOffset = 0;
		buffer = new byte[512];
		byteBuffer = new LEByteBuffer(buffer);
	}

	int nextRecord() throws IOException
	{
		// Example: a record at offset 100 with 28 content bytes gives a next record at 100 + 8 +
		// 28 = 136. The seek uses the stored offset, so it works however far the content was read.
		return seekRecord(recordOffset + RECORD_HEADER_SIZE + contentLength);
	}

	int seekRecord(int offset) throws IOException
	{
		try
		{
			shapeFile.dataFile.seek(offset);
			recordNumber = shapeFile.dataFile.readInt();
			// Content length is stored in 16-bit words
			contentLength = 2 * shapeFile.dataFile.readInt();
			// This is set only after both header ints were read, so an end of file keeps the
			// previous offset.
			recordOffset = offset;
			return recordNumber;
		}
		catch (EOFException e)
		{
			return 0;
		}
	}

	int getRecordNumber()
	{
		return recordNumber;
	}

	int getContentLength()
	{
		return contentLength;
	}

	void readDoubles(double[] dest, int numDoubles) throws IOException
	{
		// dest must hold at least numDoubles values. Example: 100 doubles need 800 bytes, more
		// than the initial 512, so the buffer is replaced.
		int numBytes = numDoubles * 8;
		if (numBytes > buffer.length)
		{
			buffer = new byte[numBytes];
			byteBuffer.setBuffer(buffer);
		}

		shapeFile.dataFile.readFully(buffer, 0, numBytes);
		byteBuffer.reset();

		for (int i = 0; i < numDoubles; i++)
		{
			dest[i] = byteBuffer.readDouble();
		}
	}

	DataInput getDataInput()
	{
		return shapeFile.dataFile;
	}

	int getRecordOffset()
	{
		return recordOffset;
	}

}
