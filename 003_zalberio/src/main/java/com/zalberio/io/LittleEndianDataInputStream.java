package com.zalberio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitive values stored in little-endian (Intel) byte order, such as the
 * values of TAB and shapefile files, from an input stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput
{
	private final LittleEndianDataInput le;

	public LittleEndianDataInputStream(InputStream in)
	{
		// Both this stream and le read from the same unbuffered stream, so values and readLine
		// share one position.
		super(in);
		le = new LittleEndianDataInput(new DataInputStream(in));
	}

	public void readFully(byte[] b) throws IOException
	{
		le.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		le.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException
	{
		return le.skipBytes(n);
	}

	public boolean readBoolean() throws IOException
	{
		return le.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return le.readByte();
	}

	public int readUnsignedByte() throws IOException
	{
		return le.readUnsignedByte();
	}

	public short readShort() throws IOException
	{
		return le.readShort();
	}

	public int readUnsignedShort() throws IOException
	{
		return le.readUnsignedShort();
	}

	public char readChar() throws IOException
	{
		return le.readChar();
	}

	public int readInt() throws IOException
	{
		return le.readInt();
	}

	public long readLong() throws IOException
	{
		return le.readLong();
	}

	public float readFloat() throws IOException
	{
		return le.readFloat();
	}

	public double readDouble() throws IOException
	{
		return le.readDouble();
	}

	/**
	 * Reads bytes up to a line end ('\n', '\r' or "\r\n") as ISO-8859-1 characters.
	 */
	public String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// Reads in directly, one byte per character, so bytes above 0x7F become the characters
		// U+0080 to U+00FF.
		int c = in.read();
		// Returns null only at end of stream before any byte. An empty line gives "".
		if (c < 0)
			return null;
		while (c >= 0 && c != '\n')
		{
			if (c == '\r')
			{
				// The mark lets a "\r" that is not followed by "\n" put back the byte after it. If
				// in cannot mark, the "\n" of a "\r\n" is read at the start of the next line.
				if (in.markSupported())
				{
					in.mark(1);
					if (in.read() != '\n')
						in.reset();
				}
				break;
			}
			sb.append((char)c);
			c = in.read();
		}
		return sb.toString();
	}

	/**
	 * Reads a string in modified UTF-8 whose length comes first as a little-endian short.
	 */
	public String readUTF() throws IOException
	{
		return le.readUTF();
	}
}
