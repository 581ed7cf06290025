/*
 * Pairs a data block header of headerLength bytes with extended header data of dataLen bytes; read
 * takes the header first, then the data, from the same stream.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfRecordPair extends NitfHeaderDataPair {

  public NitfRecordPair(long headerLength, long dataLen) {
    header = new NitfDataBlock(headerLength);
    dataField = new NitfExtendedHeaderData(dataLen);
  }

  public void read(ImageInputStream inputStream, Properties properties) throws IOException, NitfFormatException {
    header.read(inputStream);
    dataField.read(inputStream);
  }
}
