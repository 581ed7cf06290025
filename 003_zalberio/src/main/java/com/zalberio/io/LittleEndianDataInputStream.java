package com.zalberio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitive values stored in little-endian (Intel) byte order, such as the
 * values of MapInfo and ESRI files, from an input stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput
{
	private final byte[] work = new byte[8];

	public LittleEndianDataInputStream(InputStream in)
	{
		super(in);
	}

	public void readFully(byte[] b) throws IOException
	{
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			int n = in.read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public int skipBytes(int n) throws IOException
	{
		int total = 0;
		while (total < n)
		{
			long skipped = in.skip(n - total);
			if (skipped <= 0)
				break;
			total += (int)skipped;
		}
		return total;
	}

	public boolean readBoolean() throws IOException
	{
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException
	{
		return (byte)readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public short readShort() throws IOException
	{
		return (short)readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException
	{
		readFully(work, 0, 2);
		return (work[0] & 0xff) | ((work[1] & 0xff) << 8);
	}

	public char readChar() throws IOException
	{
		return (char)readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		readFully(work, 0, 4);
		return (work[0] & 0xff) | ((work[1] & 0xff) << 8)
			| ((work[2] & 0xff) << 16) | ((work[3] & 0xff) << 24);
	}

	public long readLong() throws IOException
	{
		readFully(work, 0, 8);
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (work[i] & 0xff);
		return v;
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads bytes up to a line end ('\n', '\r' or "\r\n") as ISO-8859-1 characters.
	 */
	public String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c = in.read();
		if (c < 0)
			return null;
		while (c >= 0 && c != '\n')
		{
			if (c == '\r')
			{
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
		int len = readUnsignedShort();
		byte[] b = new byte[len + 2];
		b[0] = (byte)(len >> 8);
		b[1] = (byte)len;
		readFully(b, 2, len);
		return new DataInputStream(new java.io.ByteArrayInputStream(b)).readUTF();
	}
}
