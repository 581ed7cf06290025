package com.zalberio.dp.util;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Various static bit related utility methods
 * 
 */
public class BitUtil
{

  /**
   * utility to read N string bytes 
   * @param in image stream
   * @param size of data to read
   * @return the bytes read, as a string
   * @throws IOException if reading from the stream fails
   */
  public static String readFixedLengthString(ImageInputStream in, long size) throws IOException
  {
    byte[] strBuffer = new byte[(int)size];
    // A single read may return fewer bytes than asked for; any bytes not read stay zero in the
    // string.
    in.read(strBuffer);
    return new String(strBuffer);
  }

  /**
   * bytes utility to wrap N bits to align on byte boundary
   * 
   * @param bits number of bits
   * @return byte boundary
   */
  public static int bytes(int bits)
  {
    // Rounds up to whole bytes; for example, 9 bits gives 2 bytes and 16 bits gives 2 bytes.
    return ((bits >> 3) + ((bits & 0x07) != 0 ? 1 : 0));
  }
}
