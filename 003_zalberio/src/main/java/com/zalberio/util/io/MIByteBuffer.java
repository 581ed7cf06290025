package com.zalberio.util.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A byte buffer over a whole table file, mapped into memory: reads and writes go to the
 * file. expandFile grows the file and the buffer. duplicate() and slice() give views
 * that share the file's bytes; a view taken before an expandFile keeps its old extent.
 */
public class MIByteBuffer
{
	/** The file that a buffer and all its views share. */
	private static final class MappedFile
	{
		File file;
		RandomAccessFile raf;
		FileChannel channel;
		FileChannel.MapMode mapMode;
		MappedByteBuffer map;
	}

	private final MappedFile file;
	/**
	 * Only the buffer from getMIByteBuffer closes the file; views only drop their buffer.
	 */
	private final boolean root;
	private ByteBuffer buffer;

	private MIByteBuffer(MappedFile file, ByteBuffer buffer, boolean root)
	{
		this.file = file;
		this.buffer = buffer;
		this.root = root;
	}

	/**
	 * Maps the file.
	 * @param f the file
	 * @param mode "r" to read, "rw" to read and write
	 */
	public static MIByteBuffer getMIByteBuffer(File f, String mode) throws IOException
	{
		MappedFile mf = new MappedFile();
		mf.file = f;
		mf.raf = new RandomAccessFile(f, mode);
		mf.channel = mf.raf.getChannel();
		// Any mode other than "r", such as "rws", maps read-write.
		mf.mapMode = "r".equals(mode) ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE;
		// This maps the file size at this moment; bytes beyond it need the remap in expandFile.
		// Files over Integer.MAX_VALUE bytes cannot be mapped and throw IllegalArgumentException.
		mf.map = mf.channel.map(mf.mapMode, 0, mf.channel.size());
		return new MIByteBuffer(mf, mf.map, true);
	}

	/**
	 * @return the byte as an unsigned value, 0 to 255.
	 */
	public static int unsignByte(byte b)
	{
		// (byte)-16 gives 240.
		return b & 0xff;
	}

	/**
	 * @return the file this buffer maps.
	 */
	public File getName()
	{
		return file.file;
	}

	public long getFileSize() throws IOException
	{
		// The size comes from the channel, so it counts bytes added by expandFile even for a view
		// with an older limit.
		return file.channel.size();
	}

	/**
	 * Adds numBytes bytes of nullValue at the end of the file. The buffer then covers
	 * the whole file; its position and byte order stay.
	 */
	public void expandFile(int numBytes, byte nullValue) throws IOException
	{
		long oldSize = file.channel.size();
		byte[] fill = new byte[numBytes];
		java.util.Arrays.fill(fill, nullValue);
		// The fill is written through the file, because a mapping cannot grow past its mapped
		// size.
		file.raf.seek(oldSize);
		file.raf.write(fill);
		// A fresh mapping starts at position 0 and big-endian, so both are restored. The limit
		// becomes the new file size, and any mark is lost.
		int pos = buffer.position();
		ByteOrder order = buffer.order();
		// Other views keep the old mapping and its extent. Called on a view, this makes that view
		// a whole-file buffer as well.
		file.map = file.channel.map(file.mapMode, 0, file.channel.size());
		buffer = file.map;
		buffer.order(order);
		buffer.position(pos);
	}

	/**
	 * Writes changes to the file.
	 */
	public void force()
	{
		// A read-only mapping has nothing to write back.
		if (file.map != null && file.mapMode == FileChannel.MapMode.READ_WRITE)
			file.map.force();
	}

	/**
	 * Releases this buffer; the buffer the file was opened with also closes the file.
	 */
	public void dispose() throws IOException
	{
		// Setting raf to null makes a second dispose on the root skip the closing.
		if (root && file.raf != null)
		{
			force();
			file.map = null;
			file.channel.close();
			file.raf.close();
			file.raf = null;
		}
		// Any later call on this object throws NullPointerException.
		buffer = null;
	}

	public MIByteBuffer duplicate()
	{
		// ByteBuffer duplicate and slice come back big-endian, so a little-endian reader must set
		// the order again.
		return new MIByteBuffer(file, buffer.duplicate(), false);
	}

	public MIByteBuffer slice()
	{
		// Index 0 of the slice is this buffer's current position.
		return new MIByteBuffer(file, buffer.slice(), false);
	}

	public MIByteBuffer order(ByteOrder order)
	{
		buffer.order(order);
		return this;
	}

	public ByteOrder order()
	{
		return buffer.order();
	}

	public int position()
	{
		return buffer.position();
	}

	public MIByteBuffer position(int newPosition)
	{
		buffer.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buffer.limit();
	}

	public MIByteBuffer limit(int newLimit)
	{
		buffer.limit(newLimit);
		return this;
	}

	public int remaining()
	{
		return buffer.remaining();
	}

	public MIByteBuffer rewind()
	{
		buffer.rewind();
		return this;
	}

	public byte get()
	{
		return buffer.get();
	}

	public byte get(int index)
	{
		return buffer.get(index);
	}

	public MIByteBuffer get(byte[] dst)
	{
		buffer.get(dst);
		return this;
	}

	public MIByteBuffer get(byte[] dst, int offset, int length)
	{
		buffer.get(dst, offset, length);
		return this;
	}

	public MIByteBuffer put(byte b)
	{
		buffer.put(b);
		return this;
	}

	public MIByteBuffer put(int index, byte b)
	{
		buffer.put(index, b);
		return this;
	}

	public MIByteBuffer put(byte[] src)
	{
		buffer.put(src);
		return this;
	}

	public MIByteBuffer put(byte[] src, int offset, int length)
	{
		buffer.put(src, offset, length);
		return this;
	}

	public MIByteBuffer put(ByteBuffer src)
	{
		buffer.put(src);
		return this;
	}

	public short getShort()
	{
		return buffer.getShort();
	}

	public short getShort(int index)
	{
		return buffer.getShort(index);
	}

	public MIByteBuffer putShort(short value)
	{
		buffer.putShort(value);
		return this;
	}

	public MIByteBuffer putShort(int index, short value)
	{
		buffer.putShort(index, value);
		return this;
	}

	public int getInt()
	{
		return buffer.getInt();
	}

	public int getInt(int index)
	{
		return buffer.getInt(index);
	}

	public MIByteBuffer putInt(int value)
	{
		buffer.putInt(value);
		return this;
	}

	public MIByteBuffer putInt(int index, int value)
	{
		buffer.putInt(index, value);
		return this;
	}

	public char getChar()
	{
		return buffer.getChar();
	}

	public MIByteBuffer putChar(char value)
	{
		buffer.putChar(value);
		return this;
	}

	public float getFloat()
	{
		return buffer.getFloat();
	}

	public MIByteBuffer putFloat(float value)
	{
		buffer.putFloat(value);
		return this;
	}

	public long getLong()
	{
		return buffer.getLong();
	}

	public MIByteBuffer putLong(long value)
	{
		buffer.putLong(value);
		return this;
	}

	public double getDouble()
	{
		return buffer.getDouble();
	}

	public double getDouble(int index)
	{
		return buffer.getDouble(index);
	}

	public MIByteBuffer putDouble(double value)
	{
		buffer.putDouble(value);
		return this;
	}

	public MIByteBuffer putDouble(int index, double value)
	{
		buffer.putDouble(index, value);
		return this;
	}

	public String toString()
	{
		return "MIByteBuffer[pos=" + buffer.position() + " lim=" + buffer.limit() + "]";
	}
}
