/*
 * Parses the DSI record into public fields by reading it whole as one 648-character Latin-1 string
 * and cutting fixed character ranges out of it; angles go through DtedFileReader.parseAngle and
 * the line counts through Integer.parseInt.
 */
package com.zalberio.dp.dted;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * The 648-byte Data Set Identification (DSI) record that follows the UHL, with the corners of the
 * cell in degrees.
 */
public class DataSetIdentification
{
  public static final int LENGTH = 648;

  public String security_code;
  public String series;
  public String product_spec;
  public String vertical_datum;
  public String horizontal_datum;
  public double origin_lat;
  public double origin_lon;
  public double sw_lat;
  public double sw_lon;
  public double nw_lat;
  public double nw_lon;
  public double ne_lat;
  public double ne_lon;
  public double se_lat;
  public double se_lon;
  public int num_lat_lines;
  public int num_lon_lines;

  public DataSetIdentification( ImageInputStream in ) throws IOException, DtedReadException
  {
    // Absolute seek to the end of the 80-byte UHL, so the stream's position on entry does not
    // matter.
    in.seek( UserHeaderLabel.LENGTH );
    String dsi = DtedFileReader.readString( in, LENGTH );
    // Only the first three characters are checked; a stream shorter than 648 bytes past the UHL
    // fails earlier, in readString, with an IOException.
    if ( !dsi.startsWith( "DSI" ) )
      throw new DtedReadException( "DSI record not found" );
    security_code = dsi.substring( 3, 4 );
    series = dsi.substring( 59, 64 );
    product_spec = dsi.substring( 126, 135 );
    vertical_datum = dsi.substring( 141, 144 );
    horizontal_datum = dsi.substring( 144, 149 );
    // The origin fields are 9 and 10 characters wide (DDMMSS.SH, DDDMMSS.SH), the corners 7 and 8
    // (DDMMSSH, DDDMMSSH); parseAngle reads the last character as hemisphere, so S and W give
    // negative degrees.
    origin_lat = DtedFileReader.parseAngle( dsi.substring( 185, 194 ) );
    origin_lon = DtedFileReader.parseAngle( dsi.substring( 194, 204 ) );
    sw_lat = DtedFileReader.parseAngle( dsi.substring( 204, 211 ) );
    sw_lon = DtedFileReader.parseAngle( dsi.substring( 211, 219 ) );
    nw_lat = DtedFileReader.parseAngle( dsi.substring( 219, 226 ) );
    nw_lon = DtedFileReader.parseAngle( dsi.substring( 226, 234 ) );
    ne_lat = DtedFileReader.parseAngle( dsi.substring( 234, 241 ) );
    ne_lon = DtedFileReader.parseAngle( dsi.substring( 241, 249 ) );
    se_lat = DtedFileReader.parseAngle( dsi.substring( 249, 256 ) );
    se_lon = DtedFileReader.parseAngle( dsi.substring( 256, 264 ) );
    // Trimmed first, so space padding is accepted; a blank or non-numeric count throws
    // NumberFormatException rather than DtedReadException.
    num_lat_lines = Integer.parseInt( dsi.substring( 281, 285 ).trim() );
    num_lon_lines = Integer.parseInt( dsi.substring( 285, 289 ).trim() );
  }
}
