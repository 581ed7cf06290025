/*
 * Serves DTED elevation cells as coloured rasters and answers elevation queries at a point. Each
 * method that reads the file opens it from the descriptor's raster URL and disposes the reader in
 * a finally block. The raster size comes from the cell header. getRaster renders only the pixel
 * region covered by the source bounds. Bounds, the table coordinate system and registration points
 * are inherited from the superclass.
 */
package com.zalberio.dp.dted;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageReadParam;

public class DtedDataProvider extends AbstractRasterDataProvider
{
  protected MIRaster getRaster( TableDescHelper desc, DoubleRect sourceBounds, DoubleRect destBounds, RasterRendition newRendition ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    DtedImageReader reader = new DtedImageReader( new URL( rdesc.getRasterUrl() ).getFile() );
    try
    {
    ImageReadParam irp = new ImageReadParam();
    // Source bounds are used as pixel indices, and the casts truncate: xmin 10.7 and width 5.9
    // give column 10 and width 5.
    irp.setSourceRegion( new Rectangle( (int)sourceBounds.xmin,
        (int)sourceBounds.ymin,
        (int)sourceBounds.width(),
        (int)sourceBounds.height() ) );
    BufferedImage image = reader.read( 0, irp );
    // The image has the size of the whole cell, with only the requested region drawn.
    return new MiJaiRaster( image, sourceBounds, destBounds, newRendition );
    }
    finally
    {
      // Closes the file stream whether or not the read succeeded.
      reader.dispose();
    }
  }

  protected Dimension getRasterDimension( TableDescHelper desc ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    DtedImageReader reader = new DtedImageReader( new URL( rdesc.getRasterUrl() ).getFile() );
    try
    {
      // Width is the number of longitude lines and height the number of latitude posts in the
      // header.
      return new Dimension( reader.getWidth( 0 ), reader.getHeight( 0 ) );
    }
    finally
    {
      reader.dispose();
    }
  }

  protected Attribute getValue( DoublePoint p )
  {
    // Lookups need the descriptor to locate the file, so this overload is unsupported.
    throw new UnsupportedOperationException();
  }

  protected Attribute getValue( TableDescHelper desc, DoublePoint p ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    DtedFileReader frame = new DtedFileReader( new URL( rdesc.getRasterUrl() ).getFile() );
    try
    {
      // The point comes in the table's coordinate system; elevation is looked up at its
      // longitude and latitude, narrowed to float.
      DoublePoint lonLat = new DoublePoint( p );
      // lonLat is passed to forward and read afterwards, so the transformed coordinates are taken
      // from it after the call.
      new CoordTransform( getCoordSys( desc ), CoordSys.longLatWGS84 ).forward( lonLat );
      int z =  frame.elevationAt( (float)lonLat.x, (float)lonLat.y );
      // The elevation is returned as an integer attribute.
      return new Attribute( z );
    }
    finally
    {
      frame.dispose();
    }
  }

  protected TableInfo getTableInfo( TableDescHelper desc, boolean isEditable ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    // getRasterDimension opens the file once more for this record.
    RasterTableInfo ti = 
      new RasterTableInfo( createTableName( rdesc ),
                           getBounds( rdesc ),
                           getRasterCoordSys( rdesc ),
                           isEditable,
                           getRasterDimension( rdesc ),
                           rdesc.getRasterRendition(),
                           getMapRegistrationPoints( rdesc ),
                           getRasterRegistrationPoints( rdesc ),
                           getNumberOfRegistrationPoints( rdesc ),
                           rdesc.getTableName(),
                           rdesc.getRasterUrl() );
    return ti;
  }

  public boolean loadImage( String description, URL rasterUrl ) throws IOException
  {
    DtedImageReader reader = null;
    try
    {
      // Building the reader is the only check. Any failure becomes an IOException that carries
      // just the message.
      reader = new DtedImageReader( rasterUrl.getFile() );
    }
    catch ( Exception e )
    {
      throw new IOException( e.getMessage() );
    }
    finally
    {
      if ( reader != null )
      {
        try
        {
          // A failure while closing is ignored, so the method still returns true or rethrows the
          // constructor's error.
          reader.dispose();
        }
        catch ( Exception e )
        {
        }
        // Clears the local reference after disposal.
        reader = null;
      }
    }
    return true;
  }
}
