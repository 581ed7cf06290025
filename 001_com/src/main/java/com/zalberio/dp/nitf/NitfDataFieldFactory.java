/*
 * Chooses the segment for a data field by its tag: tags starting with RPFHDR get an RpfHeader and
 * any other tag an NitfDataRef; text lengths are parsed as decimal first.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.rpf.RpfHeader;

public class NitfDataFieldFactory {

  public static NitfSegment createDataField(String tag, long dataLength) throws NitfFormatException {
    if (tag.startsWith("RPFHDR")) {
      return new RpfHeader(dataLength);
    } else {
      return new NitfDataRef(dataLength);
    }
  }

  public static NitfSegment createDataField(String tag, String len) throws NitfFormatException {
    long dataLen = Long.parseLong(len);
    return createDataField(tag, dataLen);
  }
}
