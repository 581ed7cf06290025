package com.zalberio.io;

/**
 * An input stream over a reusable byte buffer: the owner refills the array it gave
 * and calls reset() to read it again from the start.
 */
public class ByteBufferInputStream extends UnsynchedByteArrayInputStream
{
	/**
	 * The owner must refill the same array. Its length is fixed as the stream's end.
	 */
	public ByteBufferInputStream(byte[] buffer)
	{
		super(buffer);
	}
}
