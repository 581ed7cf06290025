/*
 * Extends RandomAccessFile, whose own writeShort, writeInt and similar methods write big-endian,
 * with writers that emit the least significant byte first; each wider writer builds on a narrower
 * one.
 */
package com.brilelio.grid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file that also writes numbers in little-endian byte order, as the
 * Northwood grid files store them.
 */
public class LittleEndianRandomAccessor extends RandomAccessFile {

	public LittleEndianRandomAccessor(String name, String mode) throws FileNotFoundException {
		super(name, mode);
	}

	public LittleEndianRandomAccessor(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	/**
	 * Only the low 16 bits are written: 0x1234 goes out as 0x34 then 0x12.
	 */
	public final void writeLittleEndianShort(int v) throws IOException {
		write(v & 0xFF);
		write((v >>> 8) & 0xFF);
	}

	public final void writeLittleEndianInt(int v) throws IOException {
		write(v & 0xFF);
		write((v >>> 8) & 0xFF);
		write((v >>> 16) & 0xFF);
		write((v >>> 24) & 0xFF);
	}

	/**
	 * Low 32 bits first, then the high 32, so all eight bytes run least significant first.
	 */
	public final void writeLittleEndianLong(long v) throws IOException {
		writeLittleEndianInt((int) v);
		writeLittleEndianInt((int) (v >>> 32));
	}

	public final void writeLittleEndianFloat(float v) throws IOException {
		writeLittleEndianInt(Float.floatToIntBits(v));
	}

	public final void writeLittleEndianDouble(double v) throws IOException {
		writeLittleEndianLong(Double.doubleToLongBits(v));
	}
}
