package com.zalberio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of any number of bits from a stream, most significant bit first.
 */
public class BitInputStream
{
	private final InputStream in;
	private int current;
	private int bitsLeft;

	public BitInputStream(InputStream in)
	{
		this.in = in;
	}

	/**
	 * @param n the number of bits, 1 to 31
	 * @return the value of the next n bits, or -1 at the end of the stream
	 */
	public int readBits(int n) throws IOException
	{
		// With n at most 31, a value is never negative, so -1 can only mean the end of the stream.
		int value = 0;
		for (int i = 0; i < n; i++)
		{
			// Unused bits of a byte carry over to the next call. On 0xA5, readBits(3) gives 5 and
			// then readBits(5) gives 5.
			if (bitsLeft == 0)
			{
				current = in.read();
				if (current < 0)
					return -1;
				bitsLeft = 8;
			}
			bitsLeft--;
			value = (value << 1) | ((current >> bitsLeft) & 1);
		}
		return value;
	}
}
