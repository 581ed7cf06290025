/*
 * Parses the fixed 48-byte RPF header. That header can arrive as the user-defined data of a NITF
 * file header or be read directly from the start of a file. The first byte chooses the byte order
 * for the remaining fields. The stream's own byte order is switched only for the duration of the
 * read. The location section offset it yields is where RpfFrame seeks next.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.AbstractNitfSegment;
import com.zalberio.dp.nitf.NitfFormatException;
import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfHeader extends AbstractNitfSegment {
   /**
    * The little-endian default stays in place only until read replaces it with the order given by
    * the header's first byte.
    */
   public ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
   public short headerSectionLength;
   public String filename;
   public byte neww;
   public String govSpecNumber;
   public String govSpecDate;
   public String classification;
   public String country;
   public String release;
   public int locationSectionLocation;

   public RpfHeader() { }

   /**
    * A length that differs from 48 only prints a warning. The object is still created and can be
    * read.
    */
   public RpfHeader(long length) {
      this();
      if (length != length()) System.out.println("WARNING: Incorrect RpfHeader length detected ");
   }

   /**
    * 48 is the sum of the field sizes: 1 flag, 2 length, 12 filename, 1, 15, 8, 1, 2, 2 and 4 for
    * the location offset.
    */
   public long length() { return 48; }

   
   public void read(ImageInputStream stream, Properties properties) throws IOException, NitfFormatException {
      // readBoolean is true for any nonzero byte. A nonzero first byte therefore means
      // little-endian, and zero means big-endian.
      byteOrder = stream.readBoolean() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
      // The caller's byte order is saved so the finally block can restore it. This keeps later
      // readers of the same stream unaffected, even when a read fails partway.
      ByteOrder originalByteOrder = stream.getByteOrder();
      stream.setByteOrder(byteOrder);
      try {
         headerSectionLength = stream.readShort();
         filename = BitUtil.readFixedLengthString(stream, 12);
         neww = stream.readByte();
         govSpecNumber = BitUtil.readFixedLengthString(stream, 15);
         govSpecDate = BitUtil.readFixedLengthString(stream, 8);
         classification = BitUtil.readFixedLengthString(stream, 1);
         country = BitUtil.readFixedLengthString(stream, 2);
         release = BitUtil.readFixedLengthString(stream, 2);
         locationSectionLocation = stream.readInt();
      }
      finally {
         stream.setByteOrder(originalByteOrder);
      }
   }
   
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("RpfHeader:\n");
      buffer.append(" byte order = " + byteOrder + "\n");
      buffer.append(" header section length = " + headerSectionLength + "\n");
      buffer.append(" filename = " +filename+"\n");
      buffer.append(" neww = " + neww + "\n");
      buffer.append(" standard number = " + govSpecNumber + "\n");
      buffer.append(" standard date = " + govSpecDate + "\n");
      buffer.append(" classification = " + classification + "\n");
      buffer.append(" country = " + country + "\n");
      buffer.append(" release = " + release + "\n");
      buffer.append(" location section location = " + locationSectionLocation + "\n");
      return buffer.toString();
   }

}
