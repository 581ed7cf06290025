/*
 * Serves ADRG raster files to the data-provider framework by opening an AdrgImageReader on the
 * file named by a descriptor's raster URL and reading image size, corner coordinates and tiles
 * from it. Each method except getRaster opens its own reader and disposes it in a finally block,
 * and getTableInfo shares one reader across all the values it gathers so the file is parsed once.
 * Values already held by the superclass, such as registration points or bounds of a named table,
 * win; otherwise they come from the file's four corners, and the coordinate system is always
 * longitude/latitude WGS84.
 */
package com.zalberio.adrg.reader;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

public class AdrgDataProvider extends AbstractRasterDataProvider {

    protected MIRaster getRaster(TableDescHelper tdh,
            DoubleRect registeredRectWhole, DoubleRect registeredRectPart,
            RasterRendition rasterRendition) throws Exception {
        // Unlike the other methods, this reader is not disposed here: it is handed to the
        // ReaderPlanarImage that the returned raster wraps.
        AdrgImageReader ir = null;
        ir = getImageReader((RasterTableDescHelper) tdh);
        MIRaster miJaiRaster = new MiJaiRaster
                (new ReaderPlanarImage(ir), registeredRectWhole,
                registeredRectPart, rasterRendition);

        return miJaiRaster;
    }

    protected Dimension getRasterDimension(TableDescHelper helper)
            throws Exception {

        AdrgImageReader reader = getImageReader((RasterTableDescHelper) helper);
        try {
            return getRasterDimension(reader);
        } finally {
         // A failure while disposing is swallowed so it cannot replace the returned dimension or
         // an exception already thrown.
         try {
           reader.dispose();
         } catch (Exception unused) {
         } finally {
           reader = null;
         }
       }
    }

    private static Dimension getRasterDimension(AdrgImageReader reader) {
       return reader.getDimension();
    }

    protected CoordSys getCoordSys(TableDescHelper tdh) throws Exception {
        return CoordSys.longLatWGS84;

    }

    /**
     * Opens the file at the URL's path as a parse check and closes it again; a file that fails to
     * parse throws IOException, leaving reader null so nothing is disposed.
     */
    public boolean loadImage(String filename, URL url)
            throws java.io.IOException {
       AdrgImageReader reader = null;
       boolean useCache = true;
       String urlFilename;
       urlFilename = url.getFile();
       try {
         reader = getImageReader(urlFilename);
       } finally {
         if (reader != null) {
           try {
             reader.dispose();
           } catch (Exception unused) {
           } finally {
             reader = null;
           }
         }
       }
       // Returns true whenever the file opened.
       return useCache;
    }

    protected TableInfo getTableInfo(TableDescHelper helper, boolean readOnly)
            throws Exception {

        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        AdrgImageReader ir = getImageReader(rtdh);

        try {
            // Bounds, dimension and both sets of registration points all come from this one open
            // reader.
            return getTableInfo(rtdh, readOnly, ir);
        } finally {
            ir.dispose();
            ir = null;
        }
    }

    private TableInfo getTableInfo(RasterTableDescHelper rtdh, boolean readOnly,
            AdrgImageReader ir) throws Exception {

        TableInfo info = new RasterTableInfo(AbstractRasterDataProvider.createTableName(rtdh),
            getBounds(rtdh, ir), getRasterCoordSys(rtdh),
            readOnly, ir.getDimension(), rtdh.getRasterRendition(),
            getMapRegistrationPoints(rtdh, ir),
            getRasterRegistrationPoints(rtdh, ir),
            getNumberOfRegistrationPoints(rtdh), rtdh.getTableName(),
            rtdh.getRasterUrl());
        return info;
    }

    protected CoordSys getRasterCoordSys(TableDescHelper tdh)
            throws Exception {
        return CoordSys.longLatWGS84;
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper rtdh)
            throws Exception {

        double[] coords = super.getMapRegistrationPoints(rtdh);
        if (coords == null) {
            AdrgImageReader ir = getImageReader(rtdh);
            try {
                coords = getMapRegistrationPoints(rtdh, ir);
            } finally {
                ir.dispose();
                ir = null;
            }
        }
        return coords;
    }

    private double[] getMapRegistrationPoints(RasterTableDescHelper rtdh,
                                              AdrgImageReader ir) throws
            Exception {
        double[] coords = super.getMapRegistrationPoints(rtdh);
        if (coords == null) {
            // Corners go in the order NW, SW, NE, SE as longitude/latitude pairs, matching the
            // pixel corners built by getRasterRegistrationPoints.
            coords = new double[] {
                ir.getNWLon(), ir.getNWLat(),
                ir.getSWLon(), ir.getSWLat(),
                ir.getNELon(), ir.getNELat(),
                ir.getSELon(), ir.getSELat()};
        }
        return coords;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper rtdh)
            throws Exception {

        double[] coords = super.getRasterRegistrationPoints(rtdh);
        if (coords == null) {
            // Opens and disposes a second reader just for the size; for a 1000 x 500 image the
            // points are 0,0 0,500 1000,0 1000,500, that is top-left, bottom-left, top-right,
            // bottom-right.
            Dimension size = getRasterDimension(rtdh);
            coords = new double[] {
                0, 0,
                0, size.getHeight(),
                size.getWidth(), 0,
                size.getWidth(), size.getHeight()
            };
        }
        return coords;
    }

    private double[] getRasterRegistrationPoints(RasterTableDescHelper rtdh,
                                                 AdrgImageReader ir) throws
            Exception {
        double[] coords = super.getRasterRegistrationPoints(rtdh);
        if (coords == null) {
            // Same corners as the public overload, but the size is read from the reader the caller
            // already holds.
            Dimension size = getRasterDimension(ir);
            coords = new double[] {
                0, 0,
                0, size.getHeight(),
                size.getWidth(), 0,
                size.getWidth(), size.getHeight()
            };
        }
        return coords;
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rtdh) {
        int n = super.getNumberOfRegistrationPoints(rtdh);
        // Zero from the superclass means none were set, so the four file corners are used.
        return n == 0 ? 4 : n;
    }

    protected DoubleRect getBounds(TableDescHelper helper) throws Exception {

        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) helper;
        // A named table takes its bounds from the superclass; only an unnamed one reads the file.
        if (rasterTableDescHelper.getTableName() != null) {
            return super.getBounds(helper);
        } else {
            AdrgImageReader ir = getImageReader((RasterTableDescHelper) helper);
            try {
                return getBounds((RasterTableDescHelper) helper, ir);
            } finally {
                ir.dispose();
                ir = null;
            }
        }
    }

    private static AdrgImageReader getImageReader(RasterTableDescHelper helper)
            throws IOException {

        // Only the path part of the URL is used, so the raster must be reachable as a local file;
        // the reader parses it at once and the caller must dispose it.
        URL url = new URL(helper.getRasterUrl());
        return getImageReader(url.getFile());
    }

    private static AdrgImageReader getImageReader(String filename) throws
            IOException {

        return new AdrgImageReader(filename);
    }

    private DoubleRect getBounds(RasterTableDescHelper rtdh,
                                 AdrgImageReader ir) throws Exception {

        if (rtdh.getTableName() != null) {
            return super.getBounds(rtdh);
        }
        // The rectangle starts spanning NW and SW, and merging NE and SE grows it to cover all
        // four corners, which need not form an axis-aligned box.
        DoubleRect bounds = new DoubleRect(ir.getNWLon(), ir.getNWLat(), ir.getSWLon(), ir.getSWLat());
        bounds.merge(ir.getNELon(), ir.getNELat());
        bounds.merge(ir.getSELon(), ir.getSELat());

        return bounds;
    }
}
