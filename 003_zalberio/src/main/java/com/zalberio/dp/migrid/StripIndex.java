/*
 * Reads the strip table: unsigned strip count and rows per strip, four skipped bytes, then one
 * 8-byte Strip entry per count, read in order.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

public class StripIndex
{
  private static final boolean DEBUG = false;

  int numStrips;
  int rowsPerStrip;
  Strip [] strips;

  public StripIndex(DataInput dataIn)
    throws IOException
  {
    numStrips = dataIn.readUnsignedShort();
    rowsPerStrip = dataIn.readUnsignedShort();
    dataIn.skipBytes(4);


    // A zero count yields an empty array.
    strips = new Strip[numStrips];
    for (int i = 0; i < numStrips; i++)
    {
      strips[i] = new Strip(dataIn);
    }

    if (DEBUG)
    {
      dump();
    }


  }

  private void dump()
  {
    System.out.println("m_numStrips=" + numStrips);
    System.out.println("m_rowsPerStrip=" + rowsPerStrip);
  }

}
