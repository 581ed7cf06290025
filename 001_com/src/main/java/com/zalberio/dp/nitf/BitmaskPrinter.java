/*
 * Converts NITF coordinate text tokens into DoublePoint values and formats 2-D int arrays as hex
 * tables. The parsers read fixed character positions, so the caller must pass a token already cut
 * to the expected width. Any failure while parsing is reported as NitfFormatException. The static
 * methods share no state and can be called in any order.
 */
package com.zalberio.dp.nitf;

import com.zalberio.util.DoublePoint;

/**
 *
 * Helpers for parsing NITF coordinate tokens and printing bitmasks in a readable format.
 *
 */

public class BitmaskPrinter {
  public final static int HEMISPHERE_N = 0;
  public final static int HEMISPHERE_S = 1;

  // utility functions for converting to decimal degree coordinates

  public static DoublePoint parsePlainUTMCoord(String coord, int hemisphere)  throws NitfFormatException {
   throw new NitfFormatException("Methog not implemented");
  }

  public static DoublePoint parseUTMCoord(String coord, int hemisphere)  throws NitfFormatException {
    throw new NitfFormatException("Methog not implemented");
  }

  /**
   * Expects ddmmssH followed by dddmmssH, 15 characters in all; x takes the first half (N/S) and y
   * the second (E/W). Minutes are scaled by 1/60 and seconds by 1/3600, so "451530N0752000W" gives
   * x = 45 + 0.25 + 0.008333 = 45.258333 and y = -75.333333.
   */
  public static DoublePoint parseGeographicCoord(String coord)  throws Exception{
    try{
      DoublePoint out = new DoublePoint();

      out.x = (double)Integer.parseInt(coord.substring(0,2)) + (double)Integer.parseInt(coord.substring(2,4))*0.016666666666666666666 + (double)Integer.parseInt(coord.substring(4,6))*0.0002777777777777777777;
      char hemisphere = coord.charAt(6);
      switch(hemisphere){
        case 'N': // do nothing
          break;
        case 'S':
          out.x = -out.x;
          break;
        default: // throw exception
          throw new Exception();
      }
      out.y = (double)Integer.parseInt(coord.substring(7,10)) + (double)Integer.parseInt(coord.substring(10,12))*0.016666666666666666666 + (double)Integer.parseInt(coord.substring(12,14))*0.0002777777777777777777;
      hemisphere = coord.charAt(14);
      switch(hemisphere){
        case 'E': // do nothing
          break;
        case 'W':
          out.y = -out.y;
          break;
        default: // throw exception
          throw new Exception();
      }
      return out;
    }
    catch(Exception e){}
    throw new NitfFormatException("Wrong Geographic coordinate token "+coord);
  }

  public static DoublePoint parseDecimalCoord(String coord) throws NitfFormatException{
  try{
    DoublePoint out = new DoublePoint();

    // Each value is a 7-character decimal field, so "+45.123-075.12" yields x = 45.123 and y =
    // -75.12.
    out.x = Double.parseDouble(coord.substring(0,7));
    out.y = Double.parseDouble(coord.substring(7,14));
    return out;
  }
    catch(Exception e){}
    throw new NitfFormatException("Wrong Decimal coordinate token "+coord);
  }



  /**
   * Works by repeated multiplication, so pow(2,10) = 1024. An exp of zero or below returns 1, and
   * results beyond the int range wrap without error.
   */
  public static int pow(int base, int exp){
    int out = 1;
    for(int i=0;i<exp;i++){
      out *= base;
    }
    return out;
  }


  // print out functions -->

  public static String printBitmask2D(int[][] bitmasks) {
    if (bitmasks == null)
      return null;
    // Rows are separated by newlines and cells by tabs; a null array returns null rather than an
    // empty string.
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < bitmasks.length; i++) {
      if (i > 0) out.append("\n");
      for (int j = 0; j < bitmasks[i].length; j++) {
        if (j > 0) out.append("\t");
        String hexval = Integer.toHexString(bitmasks[i][j]);
        // toHexString gives at most 8 lowercase digits, so prefixing the unused tail of "00000000"
        // makes every cell exactly 8 wide: 255 becomes 000000ff and -1 becomes ffffffff.
        out.append("00000000".substring(hexval.length()));
        out.append(hexval);
      }
    }
    return out.toString();
  }
}
