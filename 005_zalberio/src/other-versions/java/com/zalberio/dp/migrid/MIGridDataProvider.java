/*
 * Serves grid raster files to the raster framework: each hook turns the descriptor's raster URL
 * into a file path and reads either the header, through MIGridHeader's static helpers, or the
 * cells, through an MIGridImageProducer. Table info and point queries tie map coordinates to
 * pixels through three registration point pairs built from the header's bounds and dimensions.
 * Those arrays are cached on the instance per file path, so one provider can serve several files
 * but rebuilds them whenever the path changes.
 */
package com.zalberio.dp.migrid;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.MIRasterIP;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.io.IOException;
import java.net.URL;

/**
 * The MapInfo Grid data provider implementation.
 */
public class MIGridDataProvider extends AbstractRasterDataProvider 
{

    private double[] m_mapRegPoints = null;
    private double[] m_rasterRegPoints = null;
    private String m_mapRegFile = null;
    private String m_rasterRegFile = null;
    
  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getTableInfo(com.zalberio.dp.TableDescHelper, boolean)
   */
  protected TableInfo getTableInfo(TableDescHelper tableDesc, boolean queryable) throws Exception
  {
    RasterTableDescHelper rtdh = (RasterTableDescHelper) tableDesc;
    URL u = new URL(rtdh.getRasterUrl());
    int imageWidth = -1;
    int imageHeight = -1; //actual dimension
    // The producer is used only for header-derived values; the finally block disposes it and
    // swallows any dispose failure so it cannot replace the result or an earlier exception.
    MIGridImageProducer mgip = new MIGridImageProducer(0, 0, imageWidth, imageHeight, u.getFile(), false);
    try {
      return getTableInfo(rtdh, queryable, mgip);
    } finally {
      try {mgip.dispose();} catch (Exception e) {}
      mgip = null;
    }
  }

  private TableInfo getTableInfo(RasterTableDescHelper rtdh, boolean b, MIGridImageProducer mgip) throws Exception
  {
    String tableName = rtdh.getTableName();
    String url = rtdh.getRasterUrl();
    // Combines what the producer read (coordinate system, bounds, inflection colours, image size
    // fields) with the descriptor's rendition and the cached registration points.
    TableInfo retValue = new MiGridTableInfo
    (
        AbstractRasterDataProvider.createTableName( rtdh ),
        mgip.getCoordSys(),
        b,
        mgip.getBounds(),
        mgip.getInflectionTable(),
        new Dimension(mgip.m_imageWidth, mgip.m_imageHeight),
        rtdh.getRasterRendition(),
        getMapRegistrationPoints(rtdh),
        getRasterRegistrationPoints(rtdh),
        this.getNumberOfRegistrationPoints(rtdh),
        tableName,
        url
    );
    return retValue;
  }

  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getBounds(com.zalberio.dp.TableDescHelper)
   */
  protected DoubleRect getBounds(TableDescHelper tableDesc) throws Exception
  {
    RasterTableDescHelper rtdh = (RasterTableDescHelper) tableDesc;
    URL u = new URL(rtdh.getRasterUrl());
    // Each call reopens the file and parses the whole header.
    return MIGridHeader.getBounds(u.getFile());
  }
  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRaster(com.zalberio.dp.TableDescHelper, com.zalberio.util.DoubleRect, com.zalberio.util.DoubleRect, com.zalberio.graphics.RasterRendition)
   */
  protected MIRaster getRaster
    (
        TableDescHelper tableDesc, 
        DoubleRect rawpixwindow, 
        DoubleRect finalpixwindow, 
        RasterRendition rr
    ) 
    throws Exception
  {
    RasterTableDescHelper rtdh = (RasterTableDescHelper) tableDesc;
    URL u = new URL(rtdh.getRasterUrl());
    MIGridImageProducer mgip = new MIGridImageProducer(u.getFile(), rtdh.getHillshade());
    // The casts truncate fractional window edges, so a raw window starting at x 10.7 reads from
    // column 10.
    mgip.requestRect
    (
        (int)rawpixwindow.xmin, 
        (int)rawpixwindow.ymin, 
        (int)rawpixwindow.width(), 
        (int)rawpixwindow.height() 
    );
    // ReplicateScaleFilter resizes the raw block to the final window size by repeating or dropping
    // pixels, so a 100 by 100 raw read drawn into 200 by 200 shows each cell as a 2 by 2 block.
    FilteredImageSource fis = new FilteredImageSource(mgip, new ReplicateScaleFilter
        (
            (int)finalpixwindow.width(),
            (int)finalpixwindow.height() 
       ) 
    );
    // Anchored at the final window's origin, with the same size given to the scale filter.
    MIRaster returnValue = new MIRasterIP
    (
        finalpixwindow.xmin, 
        finalpixwindow.ymin, 
        fis, 
        (int)finalpixwindow.width(), 
        (int)finalpixwindow.height() 
    );
    return returnValue;
  }

  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRasterDimension(com.zalberio.dp.TableDescHelper)
   */
  protected Dimension getRasterDimension(TableDescHelper tableDesc) throws Exception
  {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) tableDesc;
        URL u = new URL(rtdh.getRasterUrl());
        return MIGridHeader.getDimension(u.getFile());
  }
  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getValue(com.zalberio.dp.TableDescHelper, com.zalberio.util.DoublePoint)
   */
  protected Attribute getValue(TableDescHelper tableDesc, DoublePoint point) throws Exception
  {
    RasterTableDescHelper rtdh = (RasterTableDescHelper) tableDesc;
    //translate map coordinate to raster coordinate (in place)
    
    double [] mapcrds = new double[] {point.x, point.y};
    // For bounds 0..100 by 0..50 on a 200 by 100 grid, the three pairs map map point (50, 25) to
    // pixel (100, 50), since map y grows up while pixel rows grow down.
    AffineTransform affine = new AffineTransform(
        getMapRegistrationPoints( rtdh ),
        getRasterRegistrationPoints( rtdh ),
        getNumberOfRegistrationPoints( rtdh )
    );
    affine.forward(mapcrds, 0, mapcrds, 0, 1);
    URL u = new URL(rtdh.getRasterUrl());
    MIGridImageProducer mgip = new MIGridImageProducer(u.getFile(), false);
    // For non-negative coordinates truncation picks the cell holding the point, e.g. 100.9 becomes
    // column 100; the producer is disposed even if the lookup throws.
    int x = (int) mapcrds[0];
    int y = (int) mapcrds[1];
    try {
      return mgip.getCellValue( x, y );
    } finally {
      mgip.dispose();
    }
  }

  /* (non-Javadoc)
   * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRasterCoordSys(com.zalberio.dp.TableDescHelper)
   */
  protected CoordSys getRasterCoordSys(TableDescHelper tableDesc) throws Exception
  {
    // A coordinate system set on the descriptor wins; the header is read only when none is set.
    CoordSys cs = tableDesc.getCoordSys();
    if (cs == null)
    {
        RasterTableDescHelper rtdh = (RasterTableDescHelper)tableDesc;
        URL u = new URL(rtdh.getRasterUrl());
        cs = MIGridHeader.getCoordSys(u.getFile());
    }
    return cs;
  }
  
    public boolean loadImage(String tableName, URL url) throws IOException
    {
        // Parsing the header makes a missing or malformed file fail with an exception; the
        // coordinate system is discarded and true returned otherwise.
        MIGridHeader.getCoordSys(url.getFile());
        return true;
    }
    
    public double[] getMapRegistrationPoints( RasterTableDescHelper rtdh ) 
        throws Exception
    {
        // Cached per provider instance and rebuilt whenever rtdh names a different file.
        String file = new URL(rtdh.getRasterUrl()).getFile();
        if (m_mapRegPoints == null || !file.equals(m_mapRegFile))
        {
            // Corners are taken as top-left, bottom-left and top-right, in the same order as the
            // raster points.
            DoubleRect r = MIGridHeader.getBounds(file);
            m_mapRegPoints = new double[]{
                r.xmin, r.ymax,
                r.xmin, r.ymin,
                r.xmax, r.ymax
            };
            m_mapRegFile = file;
        }
        return m_mapRegPoints;
    }

    public double[] getRasterRegistrationPoints( RasterTableDescHelper rtdh ) 
        throws Exception
    {
            // Cached like the map points, and rebuilt likewise when the file changes.
            String file = new URL(rtdh.getRasterUrl()).getFile();
            if (m_rasterRegPoints == null || !file.equals(m_rasterRegFile))
            {
                // The arrays are passed side by side to AffineTransform, so this order must stay
                // aligned with the map corners.
                Dimension d = MIGridHeader.getDimension(file);
                m_rasterRegPoints = new double[] {
                    0, 0,
                    0, d.getHeight(),
                    d.getWidth(), 0
                };
                m_rasterRegFile = file;
            }
        return m_rasterRegPoints;
    }
    
    public int getNumberOfRegistrationPoints( RasterTableDescHelper tableDesc )
    {
        // Three, matching the six coordinates in each registration array; the descriptor is not
        // consulted.
        return 3;
    }
    
}
