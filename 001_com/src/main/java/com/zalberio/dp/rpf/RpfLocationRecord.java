package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * One entry of the location section: a section id, its length and where it starts in the file.
 */
public class RpfLocationRecord extends RpfSection {
   public int id;
   public long componentLength;
   public long componentLocation;

   public RpfLocationRecord() { }

   public void read(ImageInputStream stream, Properties properties) throws IOException, RpfException {
      // Big-endian unless the caller changed the stream's byte order.
      id = stream.readUnsignedShort();
      // The mask reads the four bytes as unsigned, so values of 2^31 or more stay positive.
      componentLength = stream.readInt() & 0xffffffffL;
      componentLocation = stream.readInt() & 0xffffffffL;
   }

   public String toString() {
      return "id = " + id + ", length = " + componentLength + ", location = " + componentLocation;
   }
}
