package com.zalberio.dp.renderedimage;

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
import com.zalberio.util.FileUtilities;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.net.URL;

/**
 * Raster data provider that serves a RenderedImage, supplied through a
 * RenderedImageTableDescHelper, as a raster dataset.
 *
 * <p>The helper carries the registration points that map the image to map
 * coordinates. There must be at least three points (x,y) defined.
 *
 * @see com.zalberio.dp.util.AbstractRasterDataProvider
 */

public class RenderedImageDataProvider extends AbstractRasterDataProvider {
    /**
     * Caches the raster size from the first helper that reaches getRasterDimension. It stays fixed
     * for the life of this provider, and it is null until that method has run.
     */
    private Dimension rasterDimension;

    /**
     *  Get a MIRaster representation of the supplied image.  In this case the
     * MIRaster is a MiJaiRaster.
     *
     *  @param helper the RenderedImageTableDescHelper holding the image.
     *  @return a MIRaster object created from the image of the specified
     *  TableDescHelper.
     *
     */

    protected MIRaster getRaster(TableDescHelper helper,
            DoubleRect imageRect,
            DoubleRect destRect,
            RasterRendition rasterRendition) throws Exception {
        // The helper must be a RenderedImageTableDescHelper; any other TableDescHelper fails this
        // cast with a ClassCastException.
        RenderedImage im = ((RenderedImageTableDescHelper)helper).getImage();
        return new MiJaiRaster(im, imageRect, destRect, rasterRendition);
    }

    protected Dimension getRasterDimension(TableDescHelper helper) throws Exception {
        // Only the first call reads the image size. Later calls return the cached value, even when
        // they pass a different helper.
        if (rasterDimension == null) {
            RenderedImageTableDescHelper rtdh = (RenderedImageTableDescHelper)helper;
            RenderedImage ri = rtdh.getImage();
            rasterDimension = new Dimension(ri.getWidth(), ri.getHeight());
        }
        return rasterDimension;
    }

    protected TableInfo getTableInfo(TableDescHelper theHelper, boolean isTableWriteable) throws Exception {
        RasterTableDescHelper rdh = (RasterTableDescHelper)theHelper;
        CoordSys cs = getRasterCoordSys(rdh);
        DoubleRect dr = getBounds(rdh);
        // The table name is reduced to its base file name. rasterDimension is passed as it stands,
        // so it is null if getRasterDimension has not been called yet.
        return new RasterTableInfo(FileUtilities.getBaseFilenameFromPath(theHelper.getTableName()),
                dr,
                cs,
                isTableWriteable,
                rasterDimension,
                null,
                getMapRegistrationPoints(rdh),
                getRasterRegistrationPoints(rdh),
                getNumberOfRegistrationPoints(rdh),
                null,
                null);
    }

    public boolean loadImage(String tableName, URL image) {
        return true;
    }

}
