package com.zalberio.io;

import java.io.InputStream;

/**
 * An input stream over a byte array, like java.io.ByteArrayInputStream but without
 * synchronization, for readers that stay on one thread. reset() goes back to the mark,
 * at first the start of the array.
 */
public class UnsynchedByteArrayInputStream extends InputStream
{
	protected byte[] buf;
	protected int pos;
	protected int mark;
	protected int count;

	public UnsynchedByteArrayInputStream(byte[] buf)
	{
		this.buf = buf;
		this.pos = 0;
		// count stays the array length; reads stop there.
		this.count = buf.length;
	}

	public int read()
	{
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len)
	{
		if (pos >= count)
			return (len == 0) ? 0 : -1;
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public long skip(long n)
	{
		// A negative n skips nothing and returns 0.
		long k = Math.max(0, Math.min(n, count - pos));
		pos += (int)k;
		return k;
	}

	public int available()
	{
		return count - pos;
	}

	public boolean markSupported()
	{
		return true;
	}

	public void mark(int readLimit)
	{
		// readLimit is ignored; the whole array stays available to reset().
		mark = pos;
	}

	public void reset()
	{
		// Without a call to mark(), this goes back to the start of the array.
		pos = mark;
	}
}
