package com.zalberio.dp.dted;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the headers of a DTED cell and its elevations, one data record per longitude line.
 */
public class DtedFileReader
{
  /** UHL, DSI and the 2700-byte ACC record come before the data records */
  public static final int DATA_OFFSET = UserHeaderLabel.LENGTH + DataSetIdentification.LENGTH + 2700;

  /**
   * First byte of every data record. Checking it makes a wrong record offset fail instead of
   * returning another record's bytes.
   */
  private static final int RECORD_SENTINEL = 0xAA;

  private final ImageInputStream input;
  /**
   * Only a stream opened here from a file name is closed by dispose(); a stream passed in by the
   * caller stays open.
   */
  private final boolean ownsInput;
  private final UserHeaderLabel uhl;
  private final DataSetIdentification dsi;

  public DtedFileReader( ImageInputStream input ) throws IOException, DtedReadException
  {
    this( input, false );
  }

  public DtedFileReader( String filename ) throws IOException, DtedReadException
  {
    this( new FileImageInputStream( new File( filename ) ), true );
  }

  private DtedFileReader( ImageInputStream input, boolean ownsInput ) throws IOException, DtedReadException
  {
    this.input = input;
    this.ownsInput = ownsInput;
    this.uhl = new UserHeaderLabel( input );
    this.dsi = new DataSetIdentification( input );
  }

  public UserHeaderLabel getUHL()
  {
    return uhl;
  }

  public DataSetIdentification getDSI()
  {
    return dsi;
  }

  /**
   * The elevation in metres at the given longitude line (0 = western edge) and latitude point
   * (0 = southern edge).
   */
  public int elevationAt( int lonLine, int latPoint ) throws IOException, DtedReadException
  {
    if ( lonLine < 0 || lonLine >= uhl.num_lon_lines || latPoint < 0 || latPoint >= uhl.num_lat_points )
      throw new DtedReadException( "No elevation at line " + lonLine + ", point " + latPoint );
    // Each record holds 8 bytes before the elevations, 2 bytes per point and 4 bytes after them.
    // With 1201 points that is 12 + 2402 = 2414 bytes. The long cast keeps the product from
    // overflowing int.
    long record = DATA_OFFSET + (long)lonLine * (12 + 2 * uhl.num_lat_points);
    input.seek( record );
    if ( input.read() != RECORD_SENTINEL )
      throw new DtedReadException( "Data record " + lonLine + " not found" );
    // Elevations run south to north, two bytes each.
    input.seek( record + 8 + 2L * latPoint );
    // Read unsigned so the sign can be taken from the top bit: 0x8005 gives -5, not two's
    // complement -32763.
    int v = input.readUnsignedShort();
    // signed magnitude: the top bit is the sign
    return (v & 0x8000) != 0 ? -(v & 0x7FFF) : v;
  }

  /**
   * The elevation in metres at the nearest post to a longitude and latitude in degrees.
   */
  public int elevationAt( float lon, float lat ) throws IOException, DtedReadException
  {
    // Rounds to the nearest post. A position outside the cell gives an index that the range check
    // rejects. Example: 0.5 degrees east of the origin at 3-second spacing gives 0.5 / 0.000833 =
    // 600.
    int lonLine = (int)Math.round( (lon - uhl.lon_origin) / uhl.lon_interval );
    int latPoint = (int)Math.round( (lat - uhl.lat_origin) / uhl.lat_interval );
    return elevationAt( lonLine, latPoint );
  }

  public void dispose()
  {
    // Closes only a stream this reader opened, and ignores a failing close.
    if ( ownsInput )
    {
      try
      {
        input.close();
      }
      catch ( IOException e )
      {
      }
    }
  }

  static String readString( ImageInputStream in, int length ) throws IOException
  {
    byte[] b = new byte[length];
    in.readFully( b );
    // ISO-8859-1 maps each byte to one char, so string positions equal byte positions.
    return new String( b, "ISO-8859-1" );
  }

  /**
   * Parses a DTED angle such as "0100000E" (DDDMMSSH) or "500000.0N" (DDMMSS.SH) into degrees;
   * S and W give negative values.
   */
  static double parseAngle( String s ) throws DtedReadException
  {
    // The last character is the hemisphere, and the last four whole digits are minutes and
    // seconds. "0103030E" gives 10 + 30/60 + 30/3600 = 10.508333. Only S and W negate; any other
    // letter stays positive.
    s = s.trim();
    if ( s.length() < 2 )
      throw new DtedReadException( "Bad angle '" + s + "'" );
    char h = Character.toUpperCase( s.charAt( s.length() - 1 ) );
    String digits = s.substring( 0, s.length() - 1 );
    int dot = digits.indexOf( '.' );
    String whole = dot < 0 ? digits : digits.substring( 0, dot );
    String fraction = dot < 0 ? "" : digits.substring( dot );
    // At least one degree digit is needed, plus MMSS.
    if ( whole.length() < 5 )
      throw new DtedReadException( "Bad angle '" + s + "'" );
    try
    {
      int n = whole.length();
      double deg = Integer.parseInt( whole.substring( 0, n - 4 ) );
      double min = Integer.parseInt( whole.substring( n - 4, n - 2 ) );
      // The fraction keeps its dot, so "30" + ".5" parses as 30.5 seconds.
      double sec = Double.parseDouble( whole.substring( n - 2 ) + fraction );
      double v = deg + min / 60.0 + sec / 3600.0;
      return (h == 'S' || h == 'W') ? -v : v;
    }
    catch ( NumberFormatException e )
    {
      throw new DtedReadException( "Bad angle '" + s + "'" );
    }
  }
}
