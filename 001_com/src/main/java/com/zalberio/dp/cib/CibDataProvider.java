/*
 * Opens RPF frame files named by a descriptor's raster URL and exposes them as 1536×1536 rasters
 * in WGS84 longitude/latitude. getRaster and getBounds each build a fresh RpfImageReader.
 * getRaster wraps the reader in a ReaderPlanarImage for the JAI raster, and getBounds reads the
 * frame's geographic extent when no table name is set. Default registration points pair the
 * bounds' corners with the pixel corners in matching order. getTableInfo combines all of these
 * values.
 */
package com.zalberio.dp.cib;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.nitf.NitfFormatException;
import com.zalberio.dp.rpf.RpfImageReader;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;

public class CibDataProvider extends AbstractRasterDataProvider
{
  protected Dimension getRasterDimension( TableDescHelper desc ) throws Exception
  {
    // Constant size; the default raster registration corners depend on it, not on the file.
    return new Dimension( 1536, 1536 );
  }

  protected MIRaster getRaster( TableDescHelper desc, DoubleRect sourceBounds, DoubleRect destBounds, RasterRendition newRendition ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;

    // The path part of the URL is passed to the reader, and the planar image fetches tiles from
    // that reader on demand.
    ReaderPlanarImage image = new ReaderPlanarImage( new RpfImageReader( new java.net.URL( rdesc.getRasterUrl() ).getFile() ) );

    return new MiJaiRaster( image, sourceBounds, destBounds, newRendition );
  }

  protected CoordSys getCoordSys( TableDescHelper desc ) throws Exception
  {
    return CoordSys.longLatWGS84;
  }

  protected TableInfo getTableInfo( TableDescHelper desc, boolean isEditable ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    // getBounds and getMapRegistrationPoints can both open the file here when the descriptor has
    // no table name.
    RasterTableInfo ti =
        new RasterTableInfo( AbstractRasterDataProvider.createTableName( rdesc ),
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
    try
    {
      // Constructing the reader serves as the validity check. A parse error is rethrown as an
      // IOException with the NitfFormatException as its cause.
      RpfImageReader r = new RpfImageReader( rasterUrl.getFile() );
    }
    catch ( NitfFormatException e )
    {
      IOException ioe = new IOException( "Error loading " + rasterUrl );
      ioe.initCause( e );
      throw ioe;
    }
    return true;
  }

  public double[] getMapRegistrationPoints( RasterTableDescHelper desc ) throws Exception
  {
    double[] regPts = super.getMapRegistrationPoints( desc );
    if ( regPts == null )
    {
      DoubleRect r = getBounds( desc );
      // Four map corners: (xmin,ymin), (xmin,ymax), (xmax,ymin), (xmax,ymax), matched by position
      // with the pixel corners below.
      regPts = new double[ ]{ r.xmin, r.ymin, r.xmin, r.ymax, r.xmax, r.ymin, r.xmax, r.ymax };
    }
    return regPts;
  }

  public double[] getRasterRegistrationPoints( RasterTableDescHelper desc ) throws Exception
  {
    double[] regPts = super.getRasterRegistrationPoints( desc );
    if ( regPts == null )
    {
      Dimension r = getRasterDimension( desc );
      // Gives (0,1536),(0,0),(1536,1536),(1536,0). Pixel row 1536 pairs with map ymin and row 0
      // with ymax, so image rows run from north to south.
      regPts = new double[ ]{ 0.0, r.getHeight(), 0.0, 0.0, r.getWidth(), r.getHeight(), r.getWidth(), 0.0 };
    }
    return regPts;
  }

  public int getNumberOfRegistrationPoints( RasterTableDescHelper desc )
  {
    int n = super.getNumberOfRegistrationPoints( desc );
    if ( n == 0 )
    {
      // A count of zero means nothing is stored; use the four default corners.
      n = 4;
    }
    return n;
  }

  protected DoubleRect getBounds( TableDescHelper desc ) throws Exception
  {
    // Named tables use the superclass bounds; unnamed ones read min/max longitude and latitude
    // from the RPF file.
    if ( desc.getTableName() != null )
    {
      return super.getBounds( desc );
    }
    else
    {
      RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
      RpfImageReader r = new RpfImageReader( new java.net.URL( rdesc.getRasterUrl() ).getFile() );
      Rectangle2D b = r.getGeographicsBounds();
      return new DoubleRect( b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY() );
    }
  }

  protected CoordSys getRasterCoordSys( TableDescHelper desc ) throws Exception
  {
    return CoordSys.longLatWGS84;
  }
}
