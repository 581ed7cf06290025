/*
 * Reads a raw header of headerLength bytes, then hands the data reference of dataLen bytes to skip
 * rather than read, from the same stream.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfSkipDataField extends NitfHeaderDataPair {

  public NitfSkipDataField(long headerLength, long dataLen) {
    header = new NitfRawDataField(headerLength);
    dataField = new NitfDataRef(dataLen);
  }

  public void read(ImageInputStream inputStream, Properties properties) throws IOException, NitfFormatException {
    header.read(inputStream);
    dataField.skip(inputStream);
  }
}
