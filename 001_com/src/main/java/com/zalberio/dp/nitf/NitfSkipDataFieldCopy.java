/*
 * Same steps as NitfSkipDataField: a raw header of headerLength bytes is read, then the data
 * reference of dataLen bytes goes through skip rather than read.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfSkipDataFieldCopy extends NitfHeaderDataPair {

  public NitfSkipDataFieldCopy(long headerLength, long dataLen) {
    header = new NitfRawDataField(headerLength);
    dataField = new NitfDataRef(dataLen);
  }

  public void read(ImageInputStream inputStream, Properties properties)
	  throws IOException, NitfFormatException
  {
    header.read(inputStream);
    dataField.skip(inputStream);
  }
}
