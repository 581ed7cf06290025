/*
 * Writes a four-byte file holding the little-endian int 3 and opens it read-write as an
 * MIByteBuffer. The test grows it, writes through the buffer and reads the bytes back with
 * RandomAccessFile.
 */
package com.zalberio.util.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIByteBufferTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A table file grows by whole records and the values written land in the file. */
	@Test
	public void expandedFileTakesLittleEndianWrites() throws Exception
	{
		File f = tmp.newFile("table.dat");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 3, 0, 0, 0 });
		out.close();

		MIByteBuffer buffer = MIByteBuffer.getMIByteBuffer(f, "rw");
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(3, buffer.getInt(0));
		buffer.position(2);
		// Adds 8 bytes of 0x20 after the 4 existing ones: the size and the limit become 12, while
		// the position stays at 2.
		buffer.expandFile(8, (byte)0x20);
		assertEquals(2, buffer.position());
		assertEquals(12, buffer.limit());
		assertEquals(12, buffer.getFileSize());
		assertEquals(0x20, MIByteBuffer.unsignByte(buffer.get(11)));
		// The buffer is little-endian, so offset 4 gets 04, then 03, 02 and 01.
		buffer.putInt(4, 0x01020304);
		buffer.put(buffer.limit() - 1, (byte)0x1A);
		buffer.force();
		buffer.dispose();

		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			assertEquals(12, raf.length());
			raf.seek(4);
			assertEquals(0x04, raf.read());
			assertEquals(0x03, raf.read());
			raf.seek(11);
			assertEquals(0x1A, raf.read());
		}
		finally
		{
			raf.close();
		}
	}
}
