package com.zalberio.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values of any number of bits to a stream, most significant bit first.
 * flush() writes out a final partial byte, padded with zero bits.
 */
public class BitOutputStream extends OutputStream
{
	private final OutputStream out;
	private int current;
	private int bitCount;

	public BitOutputStream(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * Writes the low n bits of value.
	 */
	public void writeBits(int value, int n) throws IOException
	{
		for (int i = n - 1; i >= 0; i--)
		{
			// Only the low n bits of value are written; higher bits are ignored.
			current = (current << 1) | ((value >>> i) & 1);
			bitCount++;
			if (bitCount == 8)
			{
				out.write(current);
				current = 0;
				bitCount = 0;
			}
		}
	}

	/**
	 * Bytes go through the bit buffer too, so they stay aligned to earlier bit writes.
	 */
	public void write(int b) throws IOException
	{
		writeBits(b, 8);
	}

	public void flush() throws IOException
	{
		if (bitCount > 0)
		{
			// Pads with zero bits in the low end: 3 pending bits 101 are written as 0xA0.
			out.write(current << (8 - bitCount));
			current = 0;
			bitCount = 0;
		}
		out.flush();
	}

	public void close() throws IOException
	{
		// Flushes first so that a pending partial byte is not lost.
		flush();
		out.close();
	}
}
