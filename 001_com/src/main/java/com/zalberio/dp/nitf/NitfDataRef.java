/*
 * Remembers where a data field of known length begins in a stream and skips over it, so its bytes
 * can be loaded later by seeking back. read has to run before getBytes, because position stays -1
 * until read records it.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfDataRef extends AbstractNitfSegment {

  long position = -1;
  long dataLength = -1;

  public NitfDataRef(long dataLength) {
    this.dataLength = dataLength;
  }

  public long length() {
    return dataLength;
  }

  public long getPosition() {
    return this.position;
  }

  public void read(ImageInputStream input, Properties prop) throws IOException, NitfFormatException {
    if (dataLength < 0) {
      throw new NitfFormatException("DataField length unknown!");
    }
    // The start offset is taken before skipping; getBytes seeks back to it.
    position = input.getStreamPosition();
    input.skipBytes(dataLength);
  }

  public byte[] getBytes(ImageInputStream input) throws IOException, NitfFormatException {
    if (dataLength < 0) {
      throw new NitfFormatException("DataField length unknown!");
    }
    if (dataLength > Integer.MAX_VALUE) {
      throw new NitfFormatException("DataField length too large!");
    }
    long streamLength = input.length();
    // A stream length of -1 (unknown) skips this bound; with it known, 100 bytes at position 950
    // in a 1000-byte stream is rejected.
    if (streamLength >= 0 && dataLength > streamLength - position) {
      throw new NitfFormatException("DataField length exceeds stream length!");
    }
    byte[] bytes = new byte[(int)dataLength];
    input.seek(position);
    // Reads until the whole buffer is filled.
    input.readFully(bytes);
    return bytes;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("NitfDataRef: position="+position+", length="+dataLength);
    sb.append("\n");
    return sb.toString();
  }
}
