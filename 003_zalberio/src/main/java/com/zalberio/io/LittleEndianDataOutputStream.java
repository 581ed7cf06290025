/*
 * Gives an OutputStream the DataOutput methods. Each typed write is passed to a
 * LittleEndianDataOutput over an unbuffered DataOutputStream on the same stream, while raw byte
 * writes go to that stream directly. With no buffer between the two paths, bytes reach the stream
 * in call order.
 */
package com.zalberio.io;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes primitive values in little-endian (Intel) byte order to an output stream.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream implements java.io.DataOutput
{
	private final LittleEndianDataOutput le;

	public LittleEndianDataOutputStream(OutputStream out)
	{
		super(out);
		le = new LittleEndianDataOutput(new DataOutputStream(out));
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}

	/**
	 * The inherited write(byte[]) from FilterOutputStream ends here, so whole arrays also go out
	 * in one call rather than byte by byte.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		le.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException
	{
		le.writeByte(v);
	}

	public void writeShort(int v) throws IOException
	{
		le.writeShort(v);
	}

	public void writeChar(int v) throws IOException
	{
		le.writeChar(v);
	}

	public void writeInt(int v) throws IOException
	{
		le.writeInt(v);
	}

	public void writeLong(long v) throws IOException
	{
		le.writeLong(v);
	}

	public void writeFloat(float v) throws IOException
	{
		le.writeFloat(v);
	}

	public void writeDouble(double v) throws IOException
	{
		le.writeDouble(v);
	}

	public void writeBytes(String s) throws IOException
	{
		le.writeBytes(s);
	}

	public void writeChars(String s) throws IOException
	{
		le.writeChars(s);
	}

	public void writeUTF(String s) throws IOException
	{
		le.writeUTF(s);
	}
}
