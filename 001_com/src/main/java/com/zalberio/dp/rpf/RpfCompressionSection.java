/*
 * Models an RPF compression section as three counts read from the stream. Construction from a
 * stream reads the section at the current position, so the caller seeks to the section's offset
 * first. A compression section can also be built empty by RpfSectionFactory and filled later
 * through read.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfCompressionSection extends RpfSection {
   public int algorithm;
   public int numOffsetRecs;
   public int numParmOffRecs;

   public RpfCompressionSection() { }
   
   public RpfCompressionSection(ImageInputStream stream) throws IOException, RpfException {
      super(stream);
   }

   /**
    * Reads three shorts in a fixed order. readShort is signed, so a stored value above 32767
    * widens to a negative int. The properties argument is not used.
    */
   public void read(ImageInputStream stream, Properties p) throws IOException, RpfException {
      algorithm = stream.readShort();
      numOffsetRecs = stream.readShort();
      numParmOffRecs = stream.readShort();
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("RpfCompressionSection:\n");
      buffer.append("Compression.algorithm: " + algorithm +"\n");
      buffer.append("Compression.numOffsetRecs: " + numOffsetRecs+"\n");
      buffer.append("Compression.numParmOffRecs: " + numParmOffRecs+"\n");
      return buffer.toString();
   }

}
