/*
 * Serves grid files as raster tables, reading size, bounds and coordinate system from the grid
 * header and cell data through MIGridReader. getRaster streams the requested source rectangle out
 * of a reader, scaled by pixel replication to the destination size. getValue maps a map point to a
 * grid cell through an affine transform built from the registration points. Those points pair
 * three corners of the grid's bounds with three pixel positions and are cached with the file name
 * they came from, so repeated calls for one grid skip rereading its header.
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
import java.awt.image.ImageProducer;
import java.awt.image.ReplicateScaleFilter;
import java.io.IOException;
import java.net.URL;

public class MIGridDataProvider extends AbstractRasterDataProvider {
    
    /**
     * Each points array is cached with the file name it was built from, and is rebuilt when the
     * helper names another file.
     */
    private double[] mapPoints = null;
    private double[] rasterPoints = null;
    private String mapPointsFile = null;
    private String rasterPointsFile = null;
    
    protected TableInfo getTableInfo(TableDescHelper helper, boolean createSaveKey) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper)helper;

        // This reader is opened only to get coordinate system, bounds, inflection table and size,
        // and is ended in the finally block.
        MIGridReader reader = new MIGridReader(0, 0, -1, -1, new URL(rtdh.getRasterUrl()).getFile(), false);
        try {
            return buildTableInfo(rtdh, createSaveKey, reader);
        } finally {
            // Failures from endProduction are ignored so they cannot replace the built table info
            // or the exception from building it.
            try {
                reader.endProduction();
            } catch (Exception ignored) {
            } finally {
                reader = null;
            }
        }
    }

    private TableInfo buildTableInfo(RasterTableDescHelper helper, boolean createSaveKey, MIGridReader reader) throws Exception {
        // The helper's table name and raster URL fill the last two constructor arguments, in that
        // order.
        String gridFileUrl = helper.getTableName();
        String nativeId = helper.getRasterUrl();
        GridRasterTableInfo result = new GridRasterTableInfo(createTableName(helper), 
                reader.getCoordSys(), createSaveKey, reader.getBounds(), reader.getInflectionTable(), 
                new Dimension(reader.numberOfColumns, reader.numberOfRows), helper.getRasterRendition(),
                getMapRegistrationPoints(helper), getRasterRegistrationPoints(helper),
                getNumberOfRegistrationPoints(helper), gridFileUrl, nativeId);
        return result;
    }

    protected DoubleRect getBounds(TableDescHelper helper) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        String filename = new URL(rtdh.getRasterUrl()).getFile();
        return MIGridHeader.getBounds(filename);
    }

    protected MIRaster getRaster(TableDescHelper helper, DoubleRect sourceRect,
            DoubleRect destBounds, RasterRendition rendition) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        URL url = new URL(rtdh.getRasterUrl());
        MIGridReader reader = new MIGridReader(url.getFile(), rtdh.getHillshade());

        // The int casts truncate fractional coordinates toward zero: xmin 10.7 with width 5.9
        // requests column 10 and width 5.
        reader.requestRect((int)sourceRect.xmin, (int)sourceRect.ymin, (int)sourceRect.width(), (int)sourceRect.height());

        // ReplicateScaleFilter resizes by copying and dropping pixels without blending, so cell
        // colours are never mixed.
        ImageProducer producer = new FilteredImageSource(reader, new ReplicateScaleFilter((int)destBounds.width(), (int)destBounds.height()));

        return new MIRasterIP(destBounds.xmin, destBounds.ymin, producer,
                (int)destBounds.width(), (int)destBounds.height());
    }

    protected Dimension getRasterDimension(TableDescHelper helper) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        String filename = new URL(rtdh.getRasterUrl()).getFile();
        return MIGridHeader.getDimension(filename);
    }

    protected Attribute getValue(TableDescHelper helper, DoublePoint point) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        // The point is transformed in place from map coordinates to grid column and row, then
        // truncated to ints for getCellValue.
        double[] rasterXY = new double[]{point.x, point.y};
        new com.zalberio.coordsys.AffineTransform(getMapRegistrationPoints(rtdh), getRasterRegistrationPoints(rtdh), getNumberOfRegistrationPoints(rtdh)).forward(rasterXY, 0, rasterXY, 0, 1);
        URL url = new URL(rtdh.getRasterUrl());
        MIGridReader reader = new MIGridReader(url.getFile(), false);
        try {
            return reader.getCellValue((int)rasterXY[0], (int)rasterXY[1]);
        } finally {
            // The reader is ended whether or not the lookup succeeds.
            reader.endProduction();
        }
    }

    protected CoordSys getRasterCoordSys(TableDescHelper helper) throws Exception {
        CoordSys coordSys = helper.getCoordSys();
        // A coordinate system on the helper takes precedence; the grid header is read only when
        // the helper has none.
        if (coordSys == null) {
            RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
            String fileName = new java.net.URL(rtdh.getRasterUrl()).getFile();
            coordSys = MIGridHeader.getCoordSys(fileName);
        }
        return coordSys;
    }

    public boolean loadImage(String rasterUrl, URL imageUrl) throws IOException {
        // reading the header fails for files that are not grids
        String fileName = imageUrl.getFile();
        MIGridHeader.getCoordSys(fileName);
        return true;
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper helper) throws Exception {
        String fileName = new URL(helper.getRasterUrl()).getFile();
        if (mapPoints == null || !fileName.equals(mapPointsFile)) {
            DoubleRect regRect = MIGridHeader.getBounds(fileName);
            // Paired with rasterPoints: (xmin, ymax) with pixel (0, 0), (xmin, ymin) with (0,
            // height), (xmax, ymax) with (width, 0). Bounds 0..100 by 0..50 on a 200 by 100 grid
            // give [0, 50, 0, 0, 100, 50] against [0, 0, 0, 100, 200, 0].
            mapPoints = new double[] {regRect.xmin, regRect.ymax, regRect.xmin, regRect.ymin, regRect.xmax, regRect.ymax};
            mapPointsFile = fileName;
        }
        return mapPoints;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) throws Exception {
        String fileName = new URL(helper.getRasterUrl()).getFile();
        if (rasterPoints == null || !fileName.equals(rasterPointsFile)) {
            Dimension dim = MIGridHeader.getDimension(fileName);
            rasterPoints = new double[] {0, 0, 0, dim.getHeight(), dim.getWidth(), 0};
            rasterPointsFile = fileName;
        }
        // Cached on first use and read again when the helper names another grid file.
        return rasterPoints;
    }

    /**
     * Three, matching the three point pairs in each registration array.
     */
    public int getNumberOfRegistrationPoints(RasterTableDescHelper helper) {
        return 3;
    }

}
