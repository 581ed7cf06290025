/*
 * Turns the first image of an ImageReader into a JAI PlanarImage whose tiles are read from the
 * reader only when JAI asks for them.
 */
package com.zalberio.dp.cib;

import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

public class ReaderPlanarImage extends PlanarImage
{
  private ImageReader reader;

  public ReaderPlanarImage( ImageReader reader ) throws IOException
  {
    this.reader = reader;
    ImageTypeSpecifier its = reader.getImageTypes( 0 ).next();
    // Only image 0 is used. Its first image type supplies the sample and colour models, and the
    // tile grid starts at 0,0 with the reader's tile size.
    setImageLayout( new ImageLayout( 0, 0, reader.getWidth( 0 ), reader.getHeight( 0 ), 0, 0, reader.getTileWidth( 0 ), reader.getTileHeight( 0 ), its.getSampleModel(), its.getColorModel() ) );
  }

  public Raster getTile( int x, int y )
  {
    try
    {
      return reader.readTileRaster( 0, x, y );
    }
    catch ( IOException e )
    {
      // getTile cannot throw checked exceptions, so read failures surface as RuntimeException.
      throw new RuntimeException( e );
    }
  }

  public synchronized void dispose()
  {
    // Frees the reader before the JAI image state is released.
    reader.dispose();
    super.dispose();
  }

}
