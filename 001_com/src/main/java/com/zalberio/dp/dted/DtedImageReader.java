/*
 * Reads a DTED file through DtedFileReader and renders its elevations as an ARGB image, one pixel
 * per post. The image width is the number of longitude lines and the height the number of latitude
 * posts. read fills only the requested source region, after clamping it to the grid, and leaves
 * other pixels transparent. Each post's colour comes from linear interpolation between the two
 * enclosing entries of a shared six-entry inflection table. The remaining methods report one
 * untiled image of that size, and dispose closes the underlying stream.
 */
package com.zalberio.dp.dted;

import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class DtedImageReader
{

  /**
   * Stream owned by this reader; the file reader parses from it, and dispose and reset act on it.
   */
  protected ImageInputStream input = null;
  protected DtedFileReader dtedFile;

  /**
   * Shared by every instance and filled once by the static block; entries must stay in ascending
   * value order for the interval search in read.
   */
  private final static InflectionTable colorTable = new InflectionTable( 6 );

  private final static int ALPHA_MASK = 0xFF000000;

  protected int[] rangeLimits = new int[]
  {
    0, 50, 100, 200, 400, 800, 1200, 1600, 2000, 3000, 4000, 6000, 8000, 10000, 12000, 33000
  };
  protected int[] rangeColors = new int[]
                                {
    0x000000, 0x385CA5, 0x3B626F, 0x3D6424,
    0x2F4C4E, 0x2F4D2C, 0x5C8526, 0x9DC427,
    0xFAE64E, 0xF9EB25, 0xF5AE29, 0xE65326,
    0xEA702A, 0xE5362A, 0xC31D23, 0x661D23
  };

  static
  {
    // Heights in (-1000,0] blend toward blue, (0,1] jump to dark green, and higher bands move
    // through browns to white at 10000.
    colorTable.appendInflection( new Inflection( -1000.0, 0, 64, 128, "-1000" ) );
    colorTable.appendInflection( new Inflection( 0.0, 22, 65, 209, "0" ) );
    colorTable.appendInflection( new Inflection( 1.0, 0, 64, 0, "1" ) );
    colorTable.appendInflection( new Inflection( 1500.0, 140, 92, 72, "1500" ) );
    colorTable.appendInflection( new Inflection( 4000.0, 128, 128, 64, "4000" ) );
    colorTable.appendInflection( new Inflection( 10000.0, 255, 255, 255, "10000" ) );
  }

  public DtedImageReader( File f ) throws Exception
  {
    input = new FileImageInputStream( f );
    this.dtedFile = new DtedFileReader( input );
  }

  public DtedImageReader( String filename ) throws Exception
  {
    this( new File( filename ) );
  }

  public DtedFileReader getFrame()
  {
    return dtedFile;
  }

  public BufferedImage read( int imageIndex, ImageReadParam param ) throws IOException,
      DtedReadException
  {
    // Only one image exists per file.
    if ( imageIndex != 0 )
      throw new IllegalArgumentException( "imageIndex!=0" );

    final UserHeaderLabel uhl = dtedFile.getUHL();

    // note inversion: "scanlines" counts the longitude lines, which are the image columns, and
    // "width" the latitude posts, which are the rows
    final int scanlines = uhl.num_lon_lines;
    final int width = uhl.num_lat_points;

    // create the image buffer
    final BufferedImage image = new BufferedImage( scanlines, width, BufferedImage.TYPE_INT_ARGB );

    int ymin = 0, ymax = width - 1;
    int xmin = 0, xmax = scanlines - 1;

    if ( param != null )
    {
      final Rectangle source = param.getSourceRegion();

      if ( source != null )
      {
        xmin = (int) source.getX();
        ymin = (int) source.getY();

        xmax = (int) (source.getX() + source.getWidth());
        // Right and bottom edges are start plus size, so a 5×5 region at (10,20) gives x 10..15
        // and y 20..25 before clamping.
        ymax = (int) (source.getY() + source.getHeight());
      }
    }

    // Keeps every index inside the grid: with 1201 lines, xmax 2000 becomes 1200 and a negative
    // xmin becomes 0.
    xmin = clamp( xmin, 0, scanlines - 1 );
    ymin = clamp( ymin, 0, width - 1 );
    xmax = clamp( xmax, 0, scanlines - 1 );
    ymax = clamp( ymax, 0, width - 1 );

    // iterate over the data scanlines
    for ( int y = ymin; y <= ymax; y++ )
      for ( int x = xmin; x <= xmax; x++ )
      {
        // Rows are reversed, so y=0 reads the last (northernmost) post of each longitude line.
        int h = dtedFile.elevationAt( x, width-1-y );
        int color = 0;
        // Finds the interval (v1,v2] that holds h. For h=750 the pair is 1 and 1500, giving factor
        // 749/1499 ≈ 0.4997 and the colour (69,77,35). Heights at or below -1000, or above 10000,
        // match no interval and stay 0.
        for ( int index = 0; index < (colorTable.getNumberOfInflections() - 1); index++ )
        {
          Inflection i1 = colorTable.getAt( index );
          Inflection i2 = colorTable.getAt( index + 1 );
          if ( h > i1.getValue() && h <= i2.getValue() )
          {
            // use linear interpolation between the two colors
            final double range = i2.getValue() - i1.getValue();
            color = interpolateColor( i1, i2, (h - i1.getValue()) / range );
            break;
          }
        }

        // The alpha bits make every drawn post opaque, so unmatched heights show as black.
        image.setRGB( x, y, ALPHA_MASK | color );
      }
    return image;
  }

  /**
   * Both branches of each channel compute c1 + (c2 − c1)·factor. From 140 to 128 with factor 0.5
   * this gives 12·0.5 + 128 = 134. The value is then truncated to an int.
   */
  private static int interpolateColor( Inflection i1, Inflection i2, double factor )
  {
    double r;
    {
      final int r1 = i1.getRed(), r2 = i2.getRed();
      final double rdiff = r2 - r1;
      if ( r1 == r2 )
        r = r1;
      else if ( rdiff < 0 )
        r = -1.0 * rdiff * (1.0 - factor) + r2;
      else
        r = rdiff * factor + r1;
    }

    double g;
    {
      final int g1 = i1.getGreen(), g2 = i2.getGreen();
      final double gdiff = g2 - g1;
      if ( g1 == g2 )
        g = g1;
      else if ( gdiff < 0 )
        g = -1.0 * gdiff * (1.0 - factor) + g2;
      else
        g = gdiff * factor + g1;
    }

    double b;
    {
      int b1 = i1.getBlue(), b2 = i2.getBlue();
      final double bdiff = b2 - b1;
      if ( b1 == b2 )
        b = b1;
      else if ( bdiff < 0 )
        b = -1.0 * bdiff * (1.0 - factor) + b2;
      else
        b = bdiff * factor + b1;
    }

    final int alpha = 0xff000000;
    // Channels are combined by addition, which assumes each lies in 0..255 so no bits overlap.
    return alpha + ((int) r << 16) + ((int) g << 8) + (int)b;
  }

  public boolean isImageTiled( int imageIndex ) throws IOException
  {
    // The whole grid is one tile, as getTileWidth and getTileHeight below report.
    return false;
  }

  public String getFormatName() throws IOException
  {
    return "DTED";
  }

  public int getTileWidth( int imageIndex ) throws IOException
  {
    return getWidth( imageIndex );
  }

  public int getTileHeight( int imageIndex ) throws IOException
  {
    return getHeight( imageIndex );
  }

  public int getWidth( int imageIndex ) throws IOException
  {
    if ( imageIndex != 0 )
    {
      throw new IllegalArgumentException( "imageIndex!=0" );
    }
    return dtedFile.getUHL().num_lon_lines;
  }

  public int getHeight( int imageIndex ) throws IOException
  {
    if ( imageIndex != 0 )
    {
      throw new IllegalArgumentException( "imageIndex!=0" );
    }
    return dtedFile.getUHL().num_lat_points;
  }

  public int getNumImages( boolean allowSearch ) throws IOException
  {
    return 1;
  }

  /**
   * Only the stream is closed, and close errors are ignored.
   */
  public void dispose()
  {
    try
    {
      if ( input != null )
      {
        input.close();
      }
    }
    catch ( IOException e )
    {
    }
  }

  /**
   * Errors from the stream's reset are ignored.
   */
  public void reset()
  {
    try
    {
      if ( input != null )
      {
        input.reset();
      }
    }
    catch ( IOException e )
    {
    }
  }

  /**
   * Returns value limited to lowBound..highBound; callers pass grid index limits.
   */
  private int clamp( int value, int lowBound, int highBound )
  {
    if ( value < lowBound )
      return lowBound;
    if ( value > highBound )
      return highBound;
    return value;
  }
}
