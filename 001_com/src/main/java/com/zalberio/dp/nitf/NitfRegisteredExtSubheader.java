/*
 * Reads the fixed 11-character prefix of a registered extension, a 6-character RETAG then a
 * 5-character DL, so length() is 11 whatever DL holds.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfRegisteredExtSubheader extends AbstractNitfSegment {

  public String RETAG;
  public String DL;

  /**
   * DL is parsed as decimal; a null DL (before read) or non-digit text throws
   * NumberFormatException.
   */
  public int getDL() {
    return Integer.parseInt(DL);
  }

  public long length() {
    return 6 + 5;
  }

  public void read(ImageInputStream inputStream, Properties properties) throws IOException, NitfFormatException {
    RETAG = BitUtil.readFixedLengthString(inputStream, 6);
    DL = BitUtil.readFixedLengthString(inputStream, 5);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("NitfRegisteredExtSubheader {");
    sb.append(" RETAG="+RETAG);
    sb.append(" DL="+DL);
    sb.append("}");
    return sb.toString();
  }
}
