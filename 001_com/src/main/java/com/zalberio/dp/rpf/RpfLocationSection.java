/*
 * Reads the location section: a short fixed header followed by an array of location records. Each
 * record maps a section id to a stream offset. RpfFrame reads this section right after the RPF
 * header. Every later section lookup goes through findLocation and seeks to the offset it returns.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfLocationSection extends RpfSection {
   public int length;
   public long tableOffset;
   public int numberRecords;
   public int recordLength;
   public long aggregateLength;
   public RpfLocationRecord[] locationRecords;

   public RpfLocationSection() { }

   public RpfLocationSection(ImageInputStream stream) throws IOException, RpfException {
      super(stream);
   }

   /**
    * Reads the header fields in stored order: a short, an int, two shorts and an int, 14 bytes in
    * all. The records follow immediately. Because the record count comes from a signed short, a
    * stored value above 32767 arrives negative and is rejected before the array is allocated.
    * recordLength is not used to position each record, so records are read back to back.
    */
   public void read(ImageInputStream stream, Properties properties) throws IOException, RpfException {
      length = stream.readShort();
      tableOffset = stream.readInt();
      numberRecords = stream.readShort();
      recordLength = stream.readShort();
      aggregateLength = stream.readInt();
      if (numberRecords < 0) {
         throw new RpfException("Invalid number of location records: " + numberRecords);
      }
      locationRecords = new RpfLocationRecord[numberRecords];
      for (int i=0; i<numberRecords; ++i) {
        locationRecords[i] = new RpfLocationRecord();
        locationRecords[i].read(stream, properties);
      }
   }
   
   /**
    * Searches the whole table.
    */
   public RpfLocationRecord findLocation(int id) { return findLocation(id, 0); }

   /**
    * A linear scan from index start that returns the first record with a matching id, or null if
    * none matches. read must have run first, because the scan walks locationRecords.
    */
   public RpfLocationRecord findLocation(int id, int start) {
      for (int i=start; i<locationRecords.length; ++i) {
         if (locationRecords[i].id == id) {
            return locationRecords[i];
         }
      }
      return null;
   }

   /**
    * Record lines appear only once read has filled the array.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("RpfLocationSection:\n");
      buffer.append(" length = " + length + "\n");
      buffer.append(" table offset = " + tableOffset + "\n");
      buffer.append(" number of records = " + numberRecords + "\n");
      buffer.append(" record length = " + recordLength + "\n");
      buffer.append(" aggregate length = " + aggregateLength + "\n");
      if (locationRecords != null) {
         for (int i=0; i<locationRecords.length; ++i) {
            buffer.append("Record " + i + " " + locationRecords[i].toString() + "\n");
         }
      }
      return buffer.toString();
   }

}
