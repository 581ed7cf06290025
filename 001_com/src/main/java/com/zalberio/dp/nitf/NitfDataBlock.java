/*
 * Reads the subheader of a NITF data extension segment from an image stream into public string
 * fields, one fixed-width field at a time, and prints them as labelled text. The segment's data
 * length is supplied at construction and is used only by skip and length. Optional fields are read
 * only when an earlier field calls for them. Otherwise they stay null and print as "null" in
 * toString.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * NITF data extension segment (DES) header.
 */
public class NitfDataBlock extends AbstractNitfSegment {
  protected long dataLength;
  public String DE;
  public String DESTAG;
  public String DESVER;
  public String DESCLAS;
  public String DESCODE;
  public String DESCTLH;
  public String DESREL;
  public String DESCAUT;
  public String DESCTLN;
  public String DESDWNG;
  public String DESDEVT;
  // overflow fields, present only for extension overflow segments
  public String DESOFLW;
  public String DESITEM;
  public String DESSHL;
  public NitfSegment DESSHF;

  /**
   * Integer.parseInt throws NumberFormatException, not NitfFormatException, when DESSHL is unset
   * or is not a plain integer, for example when it is padded with spaces.
   */
  public int getDESSHL(){
    return Integer.parseInt(DESSHL);
  }

  public NitfDataBlock(long _dataLength){
    dataLength = _dataLength;
  }

  /**
   * Skips dataLength bytes from wherever the stream currently is; it neither reads nor checks the
   * subheader.
   */
  public void skip(ImageInputStream in) throws IOException, NitfFormatException {
    in.skipBytes(dataLength);
  }

  public long length() {
    return dataLength;
  }

  /**
   * The fields have fixed widths and no delimiters, so this order must be kept. The mandatory part
   * is 2+25+2+1+40+40+40+20+20+6 = 196 bytes. After it come 40 more bytes for a downgrading event,
   * 9 for the overflow fields and 4 for DESSHL.
   */
  public void read(ImageInputStream in, Properties nitfParams) throws IOException, NitfFormatException {
    DE = BitUtil.readFixedLengthString(in,2);
    if(!(DE.equals("DE"))) throw new NitfFormatException("DE Header not found");
    DESTAG = BitUtil.readFixedLengthString(in,25);
    DESVER = BitUtil.readFixedLengthString(in,2);
    DESCLAS = BitUtil.readFixedLengthString(in,1);
    DESCODE = BitUtil.readFixedLengthString(in,40);
    DESCTLH = BitUtil.readFixedLengthString(in,40);
    DESREL = BitUtil.readFixedLengthString(in,40);
    DESCAUT = BitUtil.readFixedLengthString(in,20);
    DESCTLN = BitUtil.readFixedLengthString(in,20);
    DESDWNG = BitUtil.readFixedLengthString(in,6);
    // The 40-byte downgrading event is present only when the downgrade field starts with 999998.
    if(DESDWNG.startsWith("999998"))
      DESDEVT = BitUtil.readFixedLengthString(in,40);
    // Only these three tag prefixes carry the overflow type and item fields; any other tag goes
    // straight on to DESSHL.
    if(DESTAG.startsWith("Registered Extensions")||DESTAG.startsWith("Controlled Extensions")||DESTAG.startsWith("TRE_OVERFLOW")){
      DESOFLW = BitUtil.readFixedLengthString(in,6);
      DESITEM = BitUtil.readFixedLengthString(in,3);
    }
    DESSHL = BitUtil.readFixedLengthString(in,4);
    int dss = getDESSHL();// parse DESSHL field
    // A length of 0 means there is no user-defined subheader. A value such as "0012" reads 12 more
    // bytes into an NitfExtendedHeaderData.
    if(dss>0){
      DESSHF = new NitfExtendedHeaderData(dss);
      DESSHF.read(in);
    }
  }

  public String toString(){
    StringBuffer bf = new StringBuffer();

    bf.append("File Part Type: "+DE+"\n");
    bf.append("Unique DES type identifier: "+DESTAG+"\n");
    bf.append("Version of the data field definition: "+DESVER+"\n");
    bf.append("Data Extension Security Classification: "+DESCLAS+"\n");
    bf.append("Data Extension Codewords: "+DESCODE+"\n");
    bf.append("Data Extension Control and Handling: "+DESCTLH+"\n");
    bf.append("Data Extension Releasing Instructions: "+DESREL+"\n");
    bf.append("Data Extension Classification Authority: "+DESCAUT+"\n");
    bf.append("Data Extension Security Control Number: "+DESCTLN+"\n");
    bf.append("Data Extension Security Downgrade: "+DESDWNG+"\n");
    bf.append("Data Extension Downgrading Event: "+DESDEVT+"\n");
    bf.append("Overflowed header type: "+DESOFLW+"\n");
    bf.append("Data item overflowed: "+DESITEM+"\n");
    bf.append("Length of user-defined subheader fields: "+DESSHL+"\n");
    bf.append("User-defined subheader fields: "+DESSHF+"\n");

    return bf.toString();
  }

}
