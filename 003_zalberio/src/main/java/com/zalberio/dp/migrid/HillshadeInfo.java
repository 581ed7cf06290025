/*
 * Reads one fixed 24-byte record from the current stream position: an 8-byte signature, then
 * timestamp, flags and altitude.
 */
package com.zalberio.dp.migrid;

import java.io.DataInput;
import java.io.IOException;

public class HillshadeInfo
{
  int timestamp;
  int flags;
  int altitude;
  String signature;


  HillshadeInfo(DataInput dataIn)
    throws IOException
  {
    byte [] sig = new byte[8];
    dataIn.readFully(sig);
    signature = new String(sig);

    timestamp = dataIn.readInt();
    flags = dataIn.readUnsignedShort();
    // Skips two bytes, so altitude starts at record offset 16.
    dataIn.skipBytes(2);
    altitude = dataIn.readInt();
    dataIn.skipBytes(4);
  }
}
