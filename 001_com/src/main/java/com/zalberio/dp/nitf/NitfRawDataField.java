/*
 * Reads a field of known length fully into memory as raw bytes, and prints it as text with long
 * fields cut short.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfRawDataField extends AbstractNitfSegment {

  public static final int TRUNCATE_LENGTH = 64 * 64;

  long dataLength = -1;
  byte[] data;

  public NitfRawDataField(long length) {
    this.dataLength = length;
  }

  public long length() {
    return dataLength;
  }

  public void read(ImageInputStream input, Properties prop) throws IOException, NitfFormatException {
    if (dataLength < 0) {
      throw new NitfFormatException("DataField length unknown!");
    }
    // The buffer is a Java array, so lengths beyond Integer.MAX_VALUE are refused before the cast.
    if (dataLength > Integer.MAX_VALUE) {
      throw new NitfFormatException("DataField length too large!");
    }
    long streamLength = input.length();
    // Skipped when the stream length is -1 (unknown).
    if (streamLength >= 0 && dataLength > streamLength - input.getStreamPosition()) {
      throw new NitfFormatException("DataField length exceeds stream length!");
    }
    data = new byte[(int)dataLength];
    // The whole field is read; an early end of stream throws an EOFException.
    input.readFully(data);

  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("DataField: ");
    if (data != null) {
      // Fields under 4096 bytes print whole in the platform's default charset; a 5000-byte field
      // prints its first 4096 bytes and a truncation note. Before read, only the label prints.
      if (dataLength < TRUNCATE_LENGTH) {
        sb.append(new String(data));
      } else {
        sb.append(new String(data, 0, TRUNCATE_LENGTH));
        sb.append("\n... truncated");
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
