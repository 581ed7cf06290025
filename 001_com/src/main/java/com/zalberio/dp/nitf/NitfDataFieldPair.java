/*
 * Pairs a raw header field of headerLength bytes with a data reference of dataLen bytes; read
 * takes the header first, then the data field, from one stream.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfDataFieldPair extends NitfHeaderDataPair {

  public NitfDataFieldPair(long headerLength, long dataLen) {
    header = new NitfRawDataField(headerLength);
    dataField = new NitfDataRef(dataLen);
  }

  public void read(ImageInputStream inputStream, Properties properties) throws IOException, NitfFormatException {
    header.read(inputStream);
    dataField.read(inputStream);
  }
}
