/*
 * Serves RPF frame files as rasters that are always 1536×1536 pixels, with WGS84
 * longitude/latitude as both the table and the raster coordinate system. Each call that needs the
 * file reopens it from the descriptor's raster URL. getRaster wraps a reader in a JAI planar
 * image, and getBounds reads the frame's geographic bounds when the descriptor has no table name.
 * getTableInfo gathers bounds, size and registration points into one RasterTableInfo. When the
 * superclass stores no registration points, the four corners of the bounds are paired with the
 * four pixel corners.
 */
package com.zalberio.dp.cadrg;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.cib.ReaderPlanarImage;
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

public class CadrgDataProvider extends AbstractRasterDataProvider
{
  protected Dimension getRasterDimension( TableDescHelper desc ) throws Exception
  {
    // Fixed rather than read from the file; the default pixel registration corners are taken from
    // this size.
    return new Dimension( 1536, 1536 );
  }

  protected MIRaster getRaster( TableDescHelper desc, DoubleRect sourceBounds, DoubleRect destBounds, RasterRendition newRendition ) throws Exception
  {
    RasterTableDescHelper rdesc = (RasterTableDescHelper)desc;
    // getFile keeps only the path part of the URL, and that path is what the reader opens.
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
    // With no table name, getBounds reads the file here, and getMapRegistrationPoints may read it
    // again through its own getBounds call.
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
      // The reader is built only to check that the file parses. A NitfFormatException becomes an
      // IOException that keeps the original as its cause.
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
      // Corner order is (xmin,ymin), (xmin,ymax), (xmax,ymin), (xmax,ymax). With bounds 10..11 by
      // 20..21, the point (10,20) pairs with pixel (0,1536), so map ymin falls on the bottom pixel
      // row.
      regPts = new double[ ]{ r.xmin, r.ymin, r.xmin, r.ymax, r.xmax, r.ymin, r.xmax, r.ymax };
    }
    return regPts;
  }

  /**
   * The pixel corners follow the same order as the map points, for example
   * (0,1536),(0,0),(1536,1536),(1536,0).
   */
  public double[] getRasterRegistrationPoints( RasterTableDescHelper desc ) throws Exception
  {
    double[] regPts = super.getRasterRegistrationPoints( desc );
    if ( regPts == null )
    {
      Dimension r = getRasterDimension( desc );
      regPts = new double[ ]{ 0.0, r.getHeight(), 0.0, 0.0, r.getWidth(), r.getHeight(), r.getWidth(), 0.0 };
    }
    return regPts;
  }

  public int getNumberOfRegistrationPoints( RasterTableDescHelper desc )
  {
    int n = super.getNumberOfRegistrationPoints( desc );
    if ( n == 0 )
    {
      // Zero means the superclass holds no points; four matches the corner arrays built by the two
      // methods above.
      n = 4;
    }
    return n;
  }

  protected DoubleRect getBounds( TableDescHelper desc ) throws Exception
  {
    // A named table takes its bounds from the superclass; otherwise the bounds come from the frame
    // file itself.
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
    // Same system as getCoordSys, so no reprojection is implied between table and raster.
    return CoordSys.longLatWGS84;
  }

}
