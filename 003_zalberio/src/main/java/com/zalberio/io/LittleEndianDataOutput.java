/*
 * Mirrors LittleEndianDataInput for writing. Single bytes, booleans and writeBytes pass to the
 * wrapped DataOutput. Shorts, chars, ints and longs are split low byte first into a scratch array
 * and written in one call, and floats and doubles go through writeInt and writeLong on their bit
 * patterns.
 */
package com.zalberio.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes primitive values in little-endian (Intel) byte order to a DataOutput,
 * for example a RandomAccessFile; it writes at the DataOutput's own position.
 */
public class LittleEndianDataOutput implements DataOutput
{
	private final DataOutput out;
	/**
	 * Every multi-byte write shares this scratch space, so one instance must not be used from two
	 * threads at once.
	 */
	private final byte[] work = new byte[8];

	public LittleEndianDataOutput(DataOutput out)
	{
		this.out = out;
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		out.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException
	{
		out.writeByte(v);
	}

	public void writeShort(int v) throws IOException
	{
		// 0x1234 goes out as 34 12.
		work[0] = (byte)v;
		work[1] = (byte)(v >> 8);
		out.write(work, 0, 2);
	}

	public void writeChar(int v) throws IOException
	{
		writeShort(v);
	}

	public void writeInt(int v) throws IOException
	{
		work[0] = (byte)v;
		work[1] = (byte)(v >> 8);
		work[2] = (byte)(v >> 16);
		work[3] = (byte)(v >> 24);
		out.write(work, 0, 4);
	}

	public void writeLong(long v) throws IOException
	{
		// Byte i takes bits 8i to 8i+7, so the lowest byte is written first.
		for (int i = 0; i < 8; i++)
			work[i] = (byte)(v >> (8 * i));
		out.write(work, 0, 8);
	}

	public void writeFloat(float v) throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeBytes(String s) throws IOException
	{
		out.writeBytes(s);
	}

	public void writeChars(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
			writeChar(s.charAt(i));
	}

	public void writeUTF(String s) throws IOException
	{
		// DataOutputStream encodes the modified UTF-8 with a two-byte big-endian length in front;
		// those two bytes are dropped and the length is written little-endian instead. An encoding
		// over 65535 bytes makes writeUTF throw before anything reaches out.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.DataOutputStream(bytes).writeUTF(s);
		byte[] b = bytes.toByteArray();
		writeShort(b.length - 2);
		out.write(b, 2, b.length - 2);
	}
}
