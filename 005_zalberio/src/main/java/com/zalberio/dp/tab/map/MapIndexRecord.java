/*
 * Holds one spatial index entry, a bounding rectangle paired with an int block offset, and reads
 * or writes it to a data stream as the bounds followed by the offset.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class MapIndexRecord {
   private IntRect m_Bounds = new IntRect();
   private int m_BlockOffset = 0;

   /**
    * 4 * (1 + 4) = 20, five 4-byte units per record.
    */
   static final int size = 4 * (1 + 4);

   MapIndexRecord() {
   }

   MapIndexRecord(IntRect bounds, int blockOffset) {
      set(bounds, blockOffset);
   }


   /**
    * Copies the other record's bounds into a new rectangle; if they are null, the freshly created
    * empty one is kept.
    */
   public MapIndexRecord(MapIndexRecord other) {
      if (other.m_Bounds != null)
         m_Bounds = new IntRect(other.m_Bounds);
      m_BlockOffset = other.m_BlockOffset;
   }

   void read(DataInput inputStream) throws IOException {
      m_Bounds.read(inputStream);
      m_BlockOffset = inputStream.readInt();
   }

   void write(DataOutput outputStream) throws IOException {
      m_Bounds.write(outputStream);
      outputStream.writeInt(m_BlockOffset);
   }

   void set(IntRect bounds, int blockOffset) {
      m_Bounds.set(bounds);
      m_BlockOffset = blockOffset;
   }

   IntRect getBounds() {
      return m_Bounds;
   }

   void setBounds(IntRect bounds) {
      m_Bounds.set(bounds);
   }

   void mergeBounds(IntRect bounds) {
      m_Bounds.merge(bounds);
   }

   int getBlockOffset() {
      return m_BlockOffset;
   }

   void setBlockOffset(int blockOffset) {
      m_BlockOffset = blockOffset;
   }
}
