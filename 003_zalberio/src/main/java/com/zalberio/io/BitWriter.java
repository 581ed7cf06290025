package com.zalberio.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput (big-endian) that can also write values of any number of bits.
 * All values go through one bit stream; flush() pads it to a whole byte.
 */
public class BitWriter extends DataOutputStream
{
	public BitWriter(OutputStream out)
	{
		// Every DataOutput value goes through this bit stream, so a writeInt after writeBits(x, 3)
		// is not byte-aligned.
		super(new BitOutputStream(out));
	}

	/**
	 * Writes the low n bits of value, most significant bit first.
	 */
	public void writeBits(int value, int n) throws IOException
	{
		((BitOutputStream)out).writeBits(value, n);
	}
}
