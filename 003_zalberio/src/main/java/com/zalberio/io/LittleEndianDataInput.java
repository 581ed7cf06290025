/*
 * Adapts a DataInput to little-endian order. Single bytes, booleans, skips, readFully and readLine
 * pass straight to the wrapped input. Multi-byte numbers are read whole into a scratch array and
 * rebuilt low byte first, and floats and doubles reuse readInt and readLong on their bit patterns.
 */
package com.zalberio.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads primitive values stored in little-endian (Intel) byte order from a DataInput,
 * for example a RandomAccessFile; it reads at the DataInput's own position.
 */
public class LittleEndianDataInput implements DataInput
{
	private final DataInput in;
	/**
	 * Every multi-byte read shares this scratch space, so one instance must not be read from two
	 * threads at once.
	 */
	private final byte[] work = new byte[8];

	public LittleEndianDataInput(DataInput in)
	{
		this.in = in;
	}

	public void readFully(byte[] b) throws IOException
	{
		in.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		in.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException
	{
		return in.skipBytes(n);
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return in.readByte();
	}

	public int readUnsignedByte() throws IOException
	{
		return in.readUnsignedByte();
	}

	public short readShort() throws IOException
	{
		// The sign comes from the cast: bytes FF FF give 0xFFFF, which becomes -1.
		return (short)readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException
	{
		in.readFully(work, 0, 2);
		return (work[0] & 0xff) | ((work[1] & 0xff) << 8);
	}

	public char readChar() throws IOException
	{
		return (char)readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		in.readFully(work, 0, 4);
		return (work[0] & 0xff) | ((work[1] & 0xff) << 8)
			| ((work[2] & 0xff) << 16) | ((work[3] & 0xff) << 24);
	}

	public long readLong() throws IOException
	{
		in.readFully(work, 0, 8);
		long v = 0;
		// The loop walks from the last byte down, so the most significant byte is shifted in first
		// and ends at the top; bytes 01 00 00 00 00 00 00 00 give 1.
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

	public String readLine() throws IOException
	{
		return in.readLine();
	}

	public String readUTF() throws IOException
	{
		// The length prefix is little-endian here, so it is rewritten big-endian in front of the
		// data and the whole array is decoded by DataInputStream.readUTF; a length of 5 becomes 00
		// 05.
		int len = readUnsignedShort();
		byte[] b = new byte[len + 2];
		b[0] = (byte)(len >> 8);
		b[1] = (byte)len;
		in.readFully(b, 2, len);
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(b)).readUTF();
	}
}
