package com.zalberio.dp.tab.map;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One block of a .map file held in memory, read as little-endian values.
 *
 * <p>Every block starts with its type in two bytes. The header that follows depends on the
 * type: index blocks (1) hold the number of index records; geometry blocks (2) hold the number
 * of data bytes, the base point and the first and last data block; data blocks (3) and style
 * blocks (5) hold the number of data bytes and the offset of the next block of the chain.
 * Positions given by {@link #getPos()} count from the end of the header. Reads that run past
 * the data of a data block carry on in the next block of its chain.</p>
 */
class MapFileBlock implements DataInput {

  static final int TYPE_INDEX    = 1;
  static final int TYPE_GEOMETRY = 2;
  static final int TYPE_DATA     = 3;
  static final int TYPE_STYLE    = 5;

  private final MapFile m_MapFile;
  private byte[] m_Buffer;
  /**
   * -1 means no block is loaded yet, so next() throws EOFException until readBlock succeeds.
   */
  private int m_BlockOffset = -1;
  private int m_Type;
  private int m_HeaderSize;
  private int m_NumBytes;
  private int m_NumRecords;
  private int m_BasePointX;
  private int m_BasePointY;
  private int m_NextBlock;
  private int m_Pos;

  MapFileBlock(MapFile mapFile) {
    m_MapFile = mapFile;
    m_Buffer = new byte[blockSize(mapFile)];
  }

  /**
   * A copy that reads on from the same position independently of the original.
   */
  MapFileBlock(MapFileBlock other) {
    m_MapFile = other.m_MapFile;
    // The buffer is cloned so that a later readBlock on either copy leaves the other copy's bytes
    // intact.
    m_Buffer = other.m_Buffer.clone();
    m_BlockOffset = other.m_BlockOffset;
    m_Type = other.m_Type;
    m_HeaderSize = other.m_HeaderSize;
    m_NumBytes = other.m_NumBytes;
    m_NumRecords = other.m_NumRecords;
    m_BasePointX = other.m_BasePointX;
    m_BasePointY = other.m_BasePointY;
    m_NextBlock = other.m_NextBlock;
    m_Pos = other.m_Pos;
  }

  private static int blockSize(MapFile mapFile) {
    MapFileHeader header = mapFile.getMapHeader();
    int size = (header == null) ? 0 : header.m_BlockSize;
    // A missing header or a block size that is not positive falls back to
    // MapFile.DEFAULT_BLOCKSIZE.
    return size > 0 ? size : MapFile.DEFAULT_BLOCKSIZE;
  }

  /**
   * Reads the block holding the given file offset and positions the block at that offset; an
   * offset at the start of a block positions at the first byte after its header.
   */
  void readBlock(int offset) throws IOException {
    int size = m_Buffer.length;
    // Rounds down to the block boundary, e.g. offset 1300 with 512-byte blocks gives start 1024.
    int start = offset - (offset % size);
    // The file is read only when the block changes; another offset in the same block only moves
    // the position.
    if (start != m_BlockOffset) {
      RandomAccessFile f = m_MapFile.m_File;
      if (f == null) {
        throw new MapFileException("MapFile is closed");
      }
      // Seek and read happen under the file's lock, so blocks sharing one MapFile never interleave
      // them.
      synchronized (f) {
        f.seek(start);
        int n = 0;
        // read may return fewer bytes than asked for, so the loop goes on until the block is full
        // or the file ends.
        while (n < size) {
          int r = f.read(m_Buffer, n, size - n);
          if (r < 0) break;
          n += r;
        }
        // At least four bytes are needed to decode the type and the two-byte count.
        if (n < 4) {
          throw new MapFileException("Invalid block offset: " + offset);
        }
        // A short last block is zero-filled, so bytes left over from the previous block are never
        // decoded.
        for (int i = n; i < size; i++) m_Buffer[i] = 0;
      }
      m_BlockOffset = start;
      m_Type = getShortAt(0);
      // Header fields that a block type does not set are reset, so none carry over from the
      // previous block.
      m_NumRecords = 0;
      m_NumBytes = 0;
      m_BasePointX = 0;
      m_BasePointY = 0;
      m_NextBlock = 0;
      switch (m_Type) {
        case TYPE_INDEX:
          m_HeaderSize = 4;
          m_NumRecords = getShortAt(2);
          // Each index record takes 20 bytes, e.g. 25 records give 500 data bytes.
          m_NumBytes = m_NumRecords * 20;
          break;
        case TYPE_GEOMETRY:
          m_HeaderSize = 20;
          m_NumBytes = getShortAt(2);
          m_BasePointX = getIntAt(4);
          m_BasePointY = getIntAt(8);
          break;
        case TYPE_DATA:
        case TYPE_STYLE:
          m_HeaderSize = 8;
          m_NumBytes = getShortAt(2);
          m_NextBlock = getIntAt(4);
          break;
        default:
          // An unknown type gets a two-byte header, and the rest of the block counts as data.
          m_HeaderSize = 2;
          m_NumBytes = size - 2;
      }
    }
    // An offset inside the header clamps to position 0, e.g. offset 1028 in a data block starting
    // at 1024 gives 4 - 8, which becomes 0.
    m_Pos = Math.max(0, offset - start - m_HeaderSize);
  }

  int getType() {
    return m_Type;
  }

  int getNumBytes() {
    return m_NumBytes;
  }

  int getNumRecords() {
    return m_NumRecords;
  }

  int getPos() {
    return m_Pos;
  }

  /**
   * The file offset of the next byte to be read.
   */
  int getOffset() {
    // After reading on into a chained block, m_BlockOffset is that block's offset, so this follows
    // the chain.
    return m_BlockOffset + m_HeaderSize + m_Pos;
  }

  int getBasePointX() {
    return m_BasePointX;
  }

  int getBasePointY() {
    return m_BasePointY;
  }

  /**
   * Data blocks use the same field for their next block; other types leave it 0.
   */
  int getNextStyleBlock() {
    return m_NextBlock;
  }

  private int getShortAt(int i) {
    // The cast sign-extends, so the bytes 0xFF 0xFF give -1.
    return (short) ((m_Buffer[i] & 0xFF) | ((m_Buffer[i + 1] & 0xFF) << 8));
  }

  private int getIntAt(int i) {
    return (m_Buffer[i] & 0xFF) | ((m_Buffer[i + 1] & 0xFF) << 8)
        | ((m_Buffer[i + 2] & 0xFF) << 16) | ((m_Buffer[i + 3] & 0xFF) << 24);
  }

  private int next() throws IOException {
    // Only data blocks chain: once their data bytes are used up, reading continues after the
    // header of the block at m_NextBlock.
    if (m_Type == TYPE_DATA && m_Pos >= m_NumBytes && m_NextBlock > 0) {
      readBlock(m_NextBlock);
    }
    int i = m_HeaderSize + m_Pos;
    // Blocks of other types stop only at the end of the buffer, not at m_NumBytes.
    if (m_BlockOffset < 0 || i >= m_Buffer.length) {
      throw new EOFException("End of map block");
    }
    m_Pos++;
    return m_Buffer[i] & 0xFF;
  }

  public void readFully(byte[] b) throws IOException {
    readFully(b, 0, b.length);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    // An EOFException part way through leaves b partly filled and the position advanced.
    for (int i = 0; i < len; i++) {
      b[off + i] = (byte) next();
    }
  }

  public int skipBytes(int n) throws IOException {
    // Skips byte by byte through next(), so it crosses into chained blocks and either returns n or
    // throws.
    for (int i = 0; i < n; i++) {
      next();
    }
    return n;
  }

  public boolean readBoolean() throws IOException {
    return next() != 0;
  }

  public byte readByte() throws IOException {
    return (byte) next();
  }

  public int readUnsignedByte() throws IOException {
    return next();
  }

  public short readShort() throws IOException {
    return (short) readUnsignedShort();
  }

  public int readUnsignedShort() throws IOException {
    // The first byte is the low byte, e.g. 0x34 followed by 0x12 gives 0x1234.
    int b0 = next();
    int b1 = next();
    return b0 | (b1 << 8);
  }

  public char readChar() throws IOException {
    return (char) readUnsignedShort();
  }

  public int readInt() throws IOException {
    int b0 = next();
    int b1 = next();
    int b2 = next();
    int b3 = next();
    return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
  }

  public long readLong() throws IOException {
    // The low word comes first, and each half is masked so the low int's sign cannot fill the high
    // bits.
    long lo = readInt() & 0xFFFFFFFFL;
    long hi = readInt() & 0xFFFFFFFFL;
    return lo | (hi << 32);
  }

  public float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  public String readLine() throws IOException {
    // Lines and modified UTF-8 are not supported; callers read bytes and decode them themselves.
    throw new UnsupportedOperationException("readLine");
  }

  public String readUTF() throws IOException {
    throw new UnsupportedOperationException("readUTF");
  }
}
