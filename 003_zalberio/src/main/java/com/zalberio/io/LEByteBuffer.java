package com.zalberio.io;

/**
 * Reads little-endian values from a byte array, from a position that reset() sets back
 * to the start.
 */
public class LEByteBuffer
{
	private byte[] buffer;
	private int pos;

	public LEByteBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Reads from a new array, from its start.
	 */
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
		this.pos = 0;
	}

	public void reset()
	{
		pos = 0;
	}

	public int readInt()
	{
		// Example: bytes 01 02 03 04 give 0x04030201. Reading past the end of the array throws
		// ArrayIndexOutOfBoundsException.
		int v = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8)
			| ((buffer[pos + 2] & 0xff) << 16) | ((buffer[pos + 3] & 0xff) << 24);
		pos += 4;
		return v;
	}

	public long readLong()
	{
		long v = 0;
		// Goes from the last byte down, so buffer[pos] ends in the lowest 8 bits.
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (buffer[pos + i] & 0xff);
		pos += 8;
		return v;
	}

	public double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}
}
