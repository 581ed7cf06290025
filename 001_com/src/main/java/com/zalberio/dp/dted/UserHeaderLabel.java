package com.zalberio.dp.dted;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * The 80-byte User Header Label (UHL) that starts a DTED file.
 */
public class UserHeaderLabel
{
  public static final int LENGTH = 80;

  /** longitude of the lower left corner, in degrees */
  public double lon_origin;
  /** latitude of the lower left corner, in degrees */
  public double lat_origin;
  /** longitude interval, in degrees */
  public double lon_interval;
  /** latitude interval, in degrees */
  public double lat_interval;
  public String abs_vert_accuracy;
  public String security_code;
  public String unique_reference;
  /** number of longitude lines (columns of data records) */
  public int num_lon_lines;
  /** number of latitude points per longitude line */
  public int num_lat_points;
  public String multiple_accuracy;

  public UserHeaderLabel( ImageInputStream in ) throws IOException, DtedReadException
  {
    // Always reads from the start of the stream, whatever its current position.
    in.seek( 0 );
    if ( !"UHL".equals( DtedFileReader.readString( in, 3 ) ) )
      throw new DtedReadException( "UHL record not found" );
    // Skips the single byte between the label and the longitude origin.
    DtedFileReader.readString( in, 1 );
    // Longitude comes before latitude here, unlike in the DSI.
    lon_origin = DtedFileReader.parseAngle( DtedFileReader.readString( in, 8 ) );
    lat_origin = DtedFileReader.parseAngle( DtedFileReader.readString( in, 8 ) );
    // intervals are stored in tenths of arc seconds
    lon_interval = Integer.parseInt( DtedFileReader.readString( in, 4 ).trim() ) / 36000.0;
    // Same unit as above: 30 gives 3 arc seconds, 30 / 36000 = 0.000833 degrees.
    lat_interval = Integer.parseInt( DtedFileReader.readString( in, 4 ).trim() ) / 36000.0;
    abs_vert_accuracy = DtedFileReader.readString( in, 4 );
    security_code = DtedFileReader.readString( in, 3 );
    unique_reference = DtedFileReader.readString( in, 12 );
    // Fields are read in file order without seeking, so the widths read before these decide where
    // the counts lie.
    num_lon_lines = Integer.parseInt( DtedFileReader.readString( in, 4 ).trim() );
    num_lat_points = Integer.parseInt( DtedFileReader.readString( in, 4 ).trim() );
    multiple_accuracy = DtedFileReader.readString( in, 1 );
  }
}
