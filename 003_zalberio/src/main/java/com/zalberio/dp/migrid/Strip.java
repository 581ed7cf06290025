/*
 * Reads one 8-byte strip entry from the stream: a 4-byte offset followed by a 4-byte size, both
 * big-endian ints.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

class Strip
{
  int offset;
  int size;
  private static final boolean DEBUG = false;

  Strip(DataInput dataIn)
    throws IOException
  {
    offset = dataIn.readInt();
    size = dataIn.readInt();

    if (DEBUG)
    {
      dump();
    }
  }

  private void dump()
  {
    System.out.print("m_offset=" + offset + " ");
    System.out.println("m_size=" + size);
  }
}
