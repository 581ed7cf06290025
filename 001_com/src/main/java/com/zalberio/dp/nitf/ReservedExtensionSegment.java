package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * NITF reserved extension segment: the header is read, the data is skipped.
 */
public class ReservedExtensionSegment extends NitfHeaderDataPair {

  public ReservedExtensionSegment(long _headerLength, long _dataLength){
    header = new NitfRawDataField(_headerLength);
    dataField = new NitfDataRef(_dataLength);
  }

  /**
   * The header must be read before the data is skipped, because both are consumed in order from
   * the same stream.
   */
  public void read(ImageInputStream in, Properties nitfParams) throws IOException, NitfFormatException
  {
    header.read(in);
    dataField.skip(in);
  }
}
