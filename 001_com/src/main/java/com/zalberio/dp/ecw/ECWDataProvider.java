/*
 * Serves ECW raster files to the map engine through the AbstractRasterDataProvider hooks, turning
 * each table description's raster URL into a local path and opening a new ECWImageReader on it for
 * every query. getTableInfo gathers the coordinate system, bounds, pixel size and two matching
 * sets of four registration points. getRaster works out the source region, the raster-to-display
 * transform and a power-of-two decode magnification, then hands them with the open reader to an
 * MIRasterECW, which decodes and draws tiles later. The class keeps no fields, so each method
 * reopens the file itself.
 */
package com.zalberio.dp.ecw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageReadParam;

/**
 *  <b>ER Mapper Wavelet Decomposed data format support for the MapInfo MapXtreme Data Providers API.</b>
 *
 * Tables are described through a RasterTableDescHelper or an ECWTableDescHelper
 * that points to an ECW file.
 *
 * <p>The following file formats are supported:</p>
 * <p>.ecw</p>
 * <p>Vector data is not supported.</p>
 *
 * @see com.zalberio.dp.ecw.ECWDataProviderHelper
 * @see com.zalberio.dp.ecw.ECWTableDescHelper
 * @see com.zalberio.dp.DataProviderHelper
 *
 */
public class ECWDataProvider extends AbstractRasterDataProvider
{
    /**
     * Creates a raster that draws the requested region of the ECW file into the display rectangle.
     */
    protected MIRaster getRaster(TableDescHelper tableDesc, DoubleRect rasterDisplayRect, DoubleRect displayRect, RasterRendition rasterRendition)
                          throws Exception
    {
        // The cast expects a RasterTableDescHelper, which includes ECWTableDescHelper; any other
        // description fails with ClassCastException.
        RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper) tableDesc;
        URL url = new URL(rasterTableDesc.getRasterUrl());

        String fileName = url.getFile();

        // URL.getFile keeps the leading slash, so file:/data/a.ecw yields /data/a.ecw and the
        // native reader is given data/a.ecw; every method that opens the file repeats this
        // stripping.
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        // The reader is not closed here; it goes to the MIRasterECW, which reads tiles from it on
        // each draw.
        ECWImageReader imageReader = new ECWImageReader();
        imageReader.initialize_(fileName);

        ImageReadParam imageReadParam = new ImageReadParam();
        // The whole pixels that the requested region touches.
        Rectangle sourceRegion = new Rectangle2D.Double(rasterDisplayRect.xmin, rasterDisplayRect.ymin, rasterDisplayRect.width(), rasterDisplayRect.height()).getBounds();
        imageReadParam.setSourceRegion(sourceRegion);

        // Scale factors from raster pixels to display units; a raster span of 100..300 mapped to
        // display 0..100 gives sx 0.5.
        double sx = displayRect.width() / rasterDisplayRect.width();
        double sy = displayRect.height() / rasterDisplayRect.height();
        // Offsets are chosen so that raster xmin lands on display xmin: in that example x = 0 -
        // 0.5*100 = -50, so pixel 100 maps to 0.
        double x = displayRect.xmin - sx*rasterDisplayRect.xmin;
        double y = displayRect.ymin - sy*rasterDisplayRect.ymin;

        // The matrix has no rotation or shear; MIRasterECW folds it into each tile's drawing
        // transform rather than running the op as a filter.
        AffineTransform affineTransform = new AffineTransform(sx, 0.0, 0.0, sy, x, y);
        AffineTransformOp affineTransformOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);

        // Smallest power-of-two reduction that is not below the smaller scale factor
        double magnification = 1.0;
        double compare = 1.0;
        
        int i = 0;
        // The smaller of the two scales decides, so the axis that shrinks most sets the decode
        // level. For sx 0.3 the loop sets magnification to 1, then 0.5, and stops when compare
        // reaches 0.25; any scale above 1 leaves it at 1, so the result is never above full
        // resolution.
        if(sx < sy) {
            while(sx <= compare) {
                magnification = compare;
                compare = compare / 2.0;
                i++;
            }
        }else {
            while(sy <= compare) {
                magnification = compare;
                compare = compare / 2.0;
                i++;
            }
        }

        return (MIRaster) new MIRasterECW(imageReader, imageReadParam, affineTransformOp, magnification);
    }
    

    /**
     * Returns the pixel size of the ECW file.
     */
    protected Dimension getRasterDimension(TableDescHelper tableDesc)
                                throws Exception
    {
        // Opens the file only to read its width and height in pixels; getTableInfo and
        // getRasterRegistrationPoints both call this, and each call opens the file again.
        RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper) tableDesc;
        URL url = new URL(rasterTableDesc.getRasterUrl());

        String fileName = url.getFile();

        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        ECWImageReader imageReader = new ECWImageReader();
        imageReader.initialize_(fileName);

        int width = imageReader.getWidth_();
        int height = imageReader.getHeight_();

        return new Dimension(width, height);
    }

    /**
     *  Dummy method, need not perform any action since ECWDataProvider needs
     *  no special initialization
     */
    public boolean loadImage(String filename, URL url)
                      throws IOException
    {
        // Always reports success; the other methods open the file when they need it.
        return true;
    }

    
    /**
     * @param tableDesc
     * @return
     * @throws Exception
     */
    public TableInfo getTableInfo(TableDescHelper tableDesc)
                           throws Exception
    {
        return getTableInfo(tableDesc, true);
    }

    /**
     * @param tableDesc
     * @param forceImageFetch
     * @return
     * @throws Exception
     */
    protected TableInfo getTableInfo(TableDescHelper tableDesc, boolean forceImageFetch)
                              throws Exception
    {
        RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper)tableDesc;
        URL url = new URL(rasterTableDesc.getRasterUrl());
        String fileName = url.getFile();
        int epsgCode = 0;
        CoordSys coordSys = null;

        if(fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        // A coordinate system in the description wins; the file's EPSG code is read only when
        // there is none.
        if(tableDesc.getCoordSys() == null) {
            ECWImageReader imageReader = new ECWImageReader();
            imageReader.initialize_(fileName);
            epsgCode = imageReader.getEPSGCode_();
            
            // A code of 0 is taken as no georeference and gives a non-earth affine system from a
            // MapBasic string; any other code, such as 4326, becomes the string EPSG:4326 for the
            // factory.
            if(epsgCode == 0)
            {
                coordSys = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"mi\" Affine Units \"mi\", 1, 0, 0, 0, -1, 0");
            }else
            {
                String epsg = "EPSG:";
                epsg = epsg + Integer.toString(epsgCode);
                coordSys = CoordSysFactory.createCoordSys(epsg);
            }
        } else {
            coordSys = tableDesc.getCoordSys();
        }
        
        DoubleRect proposedBounds = getBounds(tableDesc);
        // The map and raster registration arrays and their count come from the three methods
        // below, which pair corner for corner; the count is four unless the description supplies
        // its own map points.
        return new RasterTableInfo(AbstractRasterDataProvider.createTableName(rasterTableDesc), proposedBounds, coordSys, true, getRasterDimension(tableDesc), null, getMapRegistrationPoints(rasterTableDesc), getRasterRegistrationPoints(rasterTableDesc), getNumberOfRegistrationPoints(rasterTableDesc), null, null);
    }
    
    public double[] getMapRegistrationPoints(RasterTableDescHelper table)
        throws Exception
    {
        // Allocated for the computed case; replaced by the description's own array when it has
        // one.
        double mapRegistrationPoints[] = new double[8];
        if(table.getMapRegistrationPoints() != null)
        {
            mapRegistrationPoints = table.getMapRegistrationPoints();
        } else {
            URL url = new URL(table.getRasterUrl());
            String fileName = url.getFile();
            if(fileName.startsWith("/"))
            {
                fileName = fileName.substring(1);
            }
            ECWImageReader imageReader = new ECWImageReader();
            imageReader.initialize_(fileName);
            double xOrigin = imageReader.getXOrigin_();
            double yOrigin = imageReader.getYOrigin_();
            double xOriginLowY = imageReader.getXOrigin_();
            // Far edges are origin plus resolution times size; the sign of the y resolution
            // decides whether the far y edge lies above or below the origin.
            double yOriginLowY = imageReader.getYOrigin_() + imageReader.getYResolution_() * (double)imageReader.getHeight_();
            double xHighX = imageReader.getXOrigin_() + imageReader.getXResolution_() * (double)imageReader.getWidth_();
            double yHighX = imageReader.getYOrigin_();
            double xHighXHighY = imageReader.getXOrigin_() + imageReader.getXResolution_() * (double)imageReader.getWidth_();
            double yHighXHighY = imageReader.getYOrigin_() + imageReader.getYResolution_() * (double)imageReader.getHeight_();
            double corners[] = new double[8];
            corners[0] = xOrigin;
            // Each x column's pair is ordered by y, smaller first, so points 0 and 2 always carry
            // the lower y and points 1 and 3 the higher. With yOrigin 5000, y resolution -10 and
            // height 100, the far y is 4000, so corners[1] is 4000 and corners[3] is 5000.
            if(yOrigin < yOriginLowY)
                corners[1] = yOrigin;
            else
                corners[1] = yOriginLowY;
            corners[2] = xOriginLowY;
            if(yOrigin < yOriginLowY)
                corners[3] = yOriginLowY;
            else
                corners[3] = yOrigin;
            corners[4] = xHighX;
            if(yHighX < yHighXHighY)
                corners[5] = yHighX;
            else
                corners[5] = yHighXHighY;
            corners[6] = xHighXHighY;
            if(yHighX < yHighXHighY)
                corners[7] = yHighXHighY;
            else
                corners[7] = yHighX;
            // Layout is x,y pairs: (origin x, low y), (origin x, high y), (far x, low y), (far x,
            // high y).
            mapRegistrationPoints[0] = corners[0];
            mapRegistrationPoints[1] = corners[1];
            mapRegistrationPoints[2] = corners[2];
            mapRegistrationPoints[3] = corners[3];
            mapRegistrationPoints[4] = corners[4];
            mapRegistrationPoints[5] = corners[5];
            mapRegistrationPoints[6] = corners[6];
            mapRegistrationPoints[7] = corners[7];
        }
        return mapRegistrationPoints;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper table)
        throws Exception
    {
        double rasterRegistrationPoints[];
        if(table.getRasterRegistrationPoints() != null)
        {
            rasterRegistrationPoints = table.getRasterRegistrationPoints();
        } else
        {
            Dimension rasterDimension = getRasterDimension(table);
            // Pixel corners (0,0), (0,h), (w,0), (w,h), in the same order as the computed map
            // corners; a 400 by 300 image gives 0,0, 0,300, 400,0, 400,300.
            rasterRegistrationPoints = (new double[] {
                0.0D, 0.0D, 0.0D, rasterDimension.getHeight(), rasterDimension.getWidth(), 0.0D, rasterDimension.getWidth(), rasterDimension.getHeight()
            });
        }
        return rasterRegistrationPoints;
    }

    /**
     * Only the map points decide: a description with raster points but no map points still gets 4.
     */
    public int getNumberOfRegistrationPoints(RasterTableDescHelper table)
    {
        // Four when the corner arrays are built above, else the table's own count.
        return (table.getMapRegistrationPoints() != null) ? table.getNumberOfRegistrationPoints() : 4;
    }
}
