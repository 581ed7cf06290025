/*
 * Loads a 256-entry palette from an ISO 8211 file. It scans data records until it finds one whose
 * 001 field has RTY equal to QAL, then reads the parallel CCD, NSR, NSG and NSB subfield lists
 * from that record's COL field. Each entry is kept both as separate red, green and blue bytes and
 * as one packed ARGB int.
 */
package com.zalberio.adrg.reader;

import com.zalberio.iso8211.DataField;
import com.zalberio.iso8211.DataRecord;
import com.zalberio.iso8211.Iso8211Reader;

import java.io.IOException;

public class ColorTable {

	private static final int ALPHA_MASK	= 255 << 24;
	
	private int[] rgbTable = null;
	
	private byte[] redTable, greenTable, blueTable;
	
	public ColorTable(String aFileName) throws IOException {
		
		rgbTable = null;
		redTable = greenTable = blueTable = null;
        int index;
        byte red;
        byte green;
		Iso8211Reader r = new Iso8211Reader();
        r.open(aFileName);
        try {
            DataRecord dr = null;
            boolean bHead = false;
            while(r.readDRRecord()) {
              dr = r.getDRRecord();
              if(dr.getField("001").getSubField("RTY").getString().equals("QAL")) {
                bHead = true;
                break;
              }
            }
            // With no QAL record the tables stay null, so any later getter call throws
            // NullPointerException.
            if(!bHead)
              return;
            DataField col = dr.getField("COL");
            int ncols = col.getSubFieldList("CCD").size();
            // Indices that CCD does not list stay zero, which gives black bytes and ARGB 0, a
            // fully transparent entry.
            rgbTable = new int[256];
            redTable = new byte[256];
            greenTable = new byte[256];
            blueTable = new byte[256];
            for(int i = 0; i < ncols; i++) {
              index = col.getSubField("CCD", i).getLong();
              if(index < 0 || index >= rgbTable.length)
                throw new IOException("Color index out of range: " + index);
              red = (byte)(col.getSubField("NSR", i).getLong() & 0xFF);
              green = (byte)(col.getSubField("NSG", i).getLong() & 0xFF);
              byte blue = (byte)(col.getSubField("NSB", i).getLong() & 0xFF);
              redTable[index] = red;
              greenTable[index] = green;
              blueTable[index] = blue;
              // Alpha is forced to 255, so NSR 0x12, NSG 0x34 and NSB 0x56 pack to 0xFF123456.
              rgbTable[index] = ALPHA_MASK | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff) << 0;
            }
        } finally {
          // Errors from close are swallowed, so they cannot replace an exception thrown by the
          // parsing above.
          try{
            r.close();
          } catch(Exception e){
          }                
        }
    }
    
    public int getRGB(int index) {
        return rgbTable[index];
    }
    
    public byte getRed(int index) {
        return redTable[index];
    }
    
    public byte getGreen(int index) {
        return greenTable[index];
    }
    
    public byte getBlue(int index) {
        return blueTable[index];
    }
}
