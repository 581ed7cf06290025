package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFileHeader;
import com.zalberio.dp.nitf.NitfSegment;
import com.zalberio.dp.nitf.NitfFormatException;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Parses the headers and the location table of an RPF frame and fetches sections from it by id.
 * All reads seek the shared stream, so only one reader may use it at a time.
 */
public class RpfFrame {
   ImageInputStream stream;          

   protected NitfFileHeader nitfHeader; 
   protected RpfHeader header; 
   protected RpfLocationSection locationSection; 
   protected RpfCoverageSection coverageSection; 

   public RpfFrame (String filename) throws IOException, NitfFormatException {
      stream = new FileImageInputStream(new File(filename));
      readHeaders();
   }

   public RpfFrame (ImageInputStream stream) throws IOException, NitfFormatException {
      this.stream = stream;
      readHeaders();
   }
   
   public NitfFileHeader getNitfHeader() { return nitfHeader; }
   public RpfHeader getHeader() { return header; }
   
   /**
    * Returns null both when the id is absent and when reading the section fails; the error is only
    * printed.
    */
   public RpfSection getSection(int id) {
      RpfLocationRecord record = locationSection.findLocation(id);
      if (record == null) {
         // TODO:  throw some exception
         return null;
      }
      try {
         stream.seek(record.componentLocation);
         return RpfSectionFactory.createSection(id, stream);
      }
      catch (Exception e) {
         System.out.println(e.getMessage());
         return null;
      }
   }

   /**
    * Returns null if the section cannot be read, which makes RpfImageReader's constructor fail.
    */
   public RpfColorGraySection getColorGraySection() {
      try {
	  RpfColorGraySection section = new RpfColorGraySection(this.locationSection);
	  section.read(stream);
	  return (section);
      }
      catch (Exception e) {
         System.out.println(e.getMessage());
         return null;
      }
   }

   /**
    * Called from the constructor. Reads the NITF file header and the RPF header it carries;
    * if the stream is not NITF, reads a plain RPF header from the start of the stream.
    * Then reads the location section and, if present, the coverage section.
    */
   public void readHeaders() throws IOException, NitfFormatException {
      nitfHeader = new NitfFileHeader();
      try {
         nitfHeader.read(stream);
         NitfSegment segment = nitfHeader.UDHD.getDataField();
         if (segment instanceof RpfHeader) {
            header = (RpfHeader)segment;
         }
      }
      catch (NitfFormatException e) {
         nitfHeader = null;
         System.out.println("WARNING: Not a NITF file");
         // should check file size relative to what we expect
         stream.seek(0);
         header = new RpfHeader();
         header.read(stream);
      }
      if (header == null) {
         throw new RpfException("RPF Header NOT found");
      }
      stream.getStreamPosition();
      stream.seek(header.locationSectionLocation);
      locationSection = new RpfLocationSection(stream);
      RpfLocationRecord record = locationSection.findLocation(RpfSection.ID_COVERAGE_SECTION);
      if (record != null) {
         stream.seek(record.componentLocation);
         coverageSection = new RpfCoverageSection(stream);
      }
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("RPF Frame\n");
      if (nitfHeader != null) { buffer.append(nitfHeader.toString()); }
      else { buffer.append(header.toString()); }
      if (locationSection != null) { buffer.append(locationSection.toString()); }
      if (coverageSection != null) { buffer.append(coverageSection.toString()); }
      return buffer.toString();
   }

   
   /**
    * Needs 6144 input bytes: 64 block rows x 32 block pairs x 3 bytes. It also needs the four
    * lookup tables, one per block row.
    */
   private static boolean hasInput(byte[] subframeData, byte[][][] clut) {
      // 3 input bytes for every pair of 4x4 blocks in 256 x 256 pixels
      if (subframeData.length < (256 / 4) * (256 / 8) * 3) { return false; }
      return clut != null && clut.length >= 4;
   }

   /**
    * Checks that a 12-bit index selects a row of at least 4 entries in all four tables, so the
    * block copy cannot go out of bounds.
    */
   private static boolean hasBlock(byte[][][] clut, int cIndex) {
      for (int k = 0; k < 4; k++) {
         if (clut[k] == null || cIndex >= clut[k].length
               || clut[k][cIndex] == null || clut[k][cIndex].length < 4) {
            return false;
         }
      }
      return true;
   }

   /**
    * Decodes one 256 x 256 subframe into colour indices. Returns null for short input or a bad
    * table index rather than throwing.
    */
   public static byte[] decompressSubframe(byte[] subframeData, byte[][][] clut){
      if (subframeData == null) { return null; }
      if (!hasInput(subframeData, clut)) { return null; }
      int inOffset = 0;
      // 256 x 256 output pixels
      byte[] outbuffer = new byte[65536];
       for (int j = 0; j < 256; j += 4){
           for (int i = 0; i < 256; i += 8){
               int j0 = subframeData[inOffset++] & 0x00ff;
               int j1 = subframeData[inOffset++] & 0x00ff;
               int j2 = subframeData[inOffset++] & 0x00ff;
               // The 3 bytes split into two 12-bit indices. For example, bytes AB CD EF give ABC
               // and DEF.
               int cIndex0 = (j0 << 4) | ((j1 >> 4) & 0x000f);
               int cIndex1 = ((j1 & 0x000f) << 8) | j2;
               if (!hasBlock(clut, cIndex0) || !hasBlock(clut, cIndex1)) { return null; }
               for(int k = 0; k < 4; k++){
                   for(int l = 0; l < 4; l++){
                       int index = (j+k) * 256 + i + l;
                       int p0 = (clut[k][cIndex0][l] & 0x00ff);
                       int p1 = (clut[k][cIndex1][l] & 0x00ff);
                       // Indices are clamped to 215, so they never reach the colour map entries
                       // from 216 up, which include the clear value used for blank tiles.
                       if(p0 >= 216) p0 = 215;
                       if(p1 >= 216) p1 = 215;
                       // outbuffer stores 2 pixels each time:
                       outbuffer[index] = (byte)p0;
                       // The second block of the pair sits 4 columns to the right of the first in
                       // the same 8-pixel span.
                       outbuffer[index + 4] = (byte)p1;
                   }
               }
           }
       }
       return outbuffer;
   }
   
   /**
    * Handle a compressed sub-frame.
    * @param subframeData byte[]
    * @param clut byte[][][]
    * @param colorMap int[]
    * @return int[]
    * Every 3 input bytes hold two 12-bit lookup indices; each index selects a 4x4 block
    * from the lookup tables, and the two blocks are placed side by side in the output.
    * Each resulting pixel index is mapped through colorMap.
    */
   public static int[] decompressSubframe(byte subframeData[], byte[][][] clut, int[] colorMap) {
      if (subframeData == null) { return null; }
      if (!hasInput(subframeData, clut)) { return null; }
      int inOffset = 0;
       // we change the out buffer to int array to store the RGB from colorMap later
       int outbuffer[] = new int[65536];
       for (int j = 0; j < 256; j += 4){
           for (int i = 0; i < 256; i += 8){
               int j0 = subframeData[inOffset++] & 0x00ff;
               int j1 = subframeData[inOffset++] & 0x00ff;
               int j2 = subframeData[inOffset++] & 0x00ff;
               int cIndex0 = (j0 << 4) | ((j1 >> 4) & 0x000f);
               int cIndex1 = ((j1 & 0x000f) << 8) | j2;
               if (!hasBlock(clut, cIndex0) || !hasBlock(clut, cIndex1)) { return null; }
               for(int k = 0; k < 4; k++){
                   for(int l = 0; l < 4; l++){
                       int index = (j+k) * 256 + i + l;
                       int p0 = (clut[k][cIndex0][l] & 0x00ff);
                       int p1 = (clut[k][cIndex1][l] & 0x00ff);
                       if(p0 >= 216) p0 = 215;
                       if(p1 >= 216) p1 = 215;
                       // outbuffer stores 2 original pixels each time:
                       outbuffer[index] = colorMap[p0];
                       outbuffer[index+4] = colorMap[p1];
                   }
               }
           }
       }
       return outbuffer;
    }
}
