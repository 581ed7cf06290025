package com.zalberio.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LittleEndianReadingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The shape, index and ID readers read little-endian values at a RandomAccessFile's position. */
	@Test
	public void readsLittleEndianValuesAtTheFilePosition() throws Exception
	{
		ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		// Layout: ints at offsets 0, 4 and 8, shorts at 12 and 14, double at 16; 24 of the 32
		// bytes are used.
		bb.putInt(0x0A0B0C0D).putInt(0x0A0B0C0D).putInt(1000).putShort((short)-2).putShort((short)0xFFFE)
			.putDouble(-123.5);
		File f = tmp.newFile("values.bin");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		try
		{
			raf.write(bb.array());
			raf.seek(0);
			// the first int as stored, big-endian, by the file itself
			assertEquals(0x0D0C0B0A, raf.readInt());
			// Starts at the file's current position, offset 4, just after the int read above.
			LittleEndianDataInput in = new LittleEndianDataInput(raf);
			assertEquals(0x0A0B0C0D, in.readInt());
			assertEquals(1000, in.readInt());
			assertEquals(-2, in.readShort());
			// The same bytes as the -2 above, read unsigned as 65534.
			assertEquals(0xFFFE, in.readUnsignedShort());
			assertEquals(-123.5, in.readDouble(), 0.0);

			// an offset written back in place, as the ID file does
			raf.seek(8);
			new LittleEndianDataOutput(raf).writeInt(77);
			raf.seek(8);
			// Reading 77 after the seek shows the reader follows the file position and holds no
			// buffer of its own.
			assertEquals(77, in.readInt());
		}
		finally
		{
			raf.close();
		}
	}

	/** The index and DAT readers refill one buffer and reset the stream to read each new block. */
	@Test
	public void rereadsARefilledBufferAfterReset() throws Exception
	{
		byte[] block = new byte[8];
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteBufferInputStream(block));
		// The block is filled after the stream is built, so the stream must read the array as it
		// is, not a copy.
		ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putInt(5).putFloat(2.5f);
		assertEquals(5, in.readInt());
		assertEquals(2.5f, in.readFloat(), 0f);

		ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putInt(-9).putShort((short)300).put((byte)200);
		// Rewinds to the start of the refilled block. 200 only fits when read as an unsigned byte.
		in.reset();
		assertEquals(-9, in.readInt());
		assertEquals(300, in.readShort());
		assertEquals(200, in.readUnsignedByte());
	}
}
