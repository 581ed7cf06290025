/*
 * Serves gridded raster tables to the AbstractRasterDataProvider framework: table descriptions,
 * dimensions, bounds, scaled image pieces and cell values at given points. Nearly every operation
 * opens a GridRaster by table name and calls endProduction when done with it. Point queries first
 * move map coordinates into the raster's coordinate system. An affine transform then maps them to
 * pixel positions, built from three registration-point pairs that match the bounds' corners to the
 * pixel corners. The coordinate system, the dimension and both registration-point arrays are
 * cached in fields keyed by table name and shared by all calls on the instance.
 */
package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.GridCellValueFeatureSet;
import com.zalberio.dp.util.MIRasterIP;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.io.IOException;
import java.net.URL;

public class NWGridDataProvider extends AbstractRasterDataProvider {

    // cache variables, each with the table it was read from
    private CoordSys rasterCoordSys = null;
    /**
     * Holds three map corners (top-left, bottom-left, top-right of the bounds) as x,y pairs,
     * matched index by index with rasterRegistrationPoints.
     */
    private double[] mapRegistrationPoints = null;
    private double[] rasterRegistrationPoints = null;
    private Dimension rasterDimension = null;
    private String rasterCoordSysTable = null;
    private String mapRegistrationPointsTable = null;
    private String rasterRegistrationPointsTable = null;
    private String rasterDimensionTable = null;


    /**
     * The grid is opened only to build the table info. The finally block ends its production even
     * when building the info fails. The registration points are fetched through the caches, which
     * may open the same table again.
     */
    protected TableInfo getTableInfo(TableDescHelper tdh, boolean cc) throws Exception {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper) tdh;
        GridRaster grid = null;
        try {
            grid = new GridRaster(rasterHelper.getTableName());
            return this.createTableInfo(rasterHelper, cc, grid);
        } finally {
            if (grid != null) {
                grid.endProduction();
                grid = null;
            }
        }
    }

    private TableInfo createTableInfo(RasterTableDescHelper rasterHelper, boolean cc, GridRaster grid) throws Exception {
        String tabName = rasterHelper.getTableName();
        TableInfo ti = new GridRasterTableInfo(AbstractRasterDataProvider.createTableName(rasterHelper),
                grid.getCoordSys(),
                cc,
                grid.getBounds(),
                grid.getInflectionTable(),
                new Dimension(grid.columns, grid.rows),
                rasterHelper.getRasterRendition(),
                getMapRegistrationPoints(rasterHelper),
                getRasterRegistrationPoints(rasterHelper),
                getNumberOfRegistrationPoints(rasterHelper),
                tabName,
                rasterHelper.getRasterUrl());
        return ti;
    }

    /**
     * The dimension is read once per table and then served from the cache.
     */
    protected Dimension getRasterDimension(TableDescHelper tdh) throws Exception {
        // Only one table is cached. Asking for another table replaces the entry, so alternating
        // between two tables rereads the dimension each time.
        if (rasterDimension == null || !tdh.getTableName().equals(rasterDimensionTable)) {
            rasterDimension = GridRaster.getDimension(tdh.getTableName());
            rasterDimensionTable = tdh.getTableName();
        }
        return rasterDimension;
    }

    protected MIRaster getRaster(TableDescHelper tdh,
                                 DoubleRect srcRect,
                                 DoubleRect dstRect,
                                 RasterRendition rasterRendition)
            throws Exception {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper) tdh;

        // srcRect is truncated to whole pixels, so an xmin of 10.7 becomes 10 and a width of 99.9
        // becomes 99.
        GridRaster ti = new GridRaster((int) srcRect.xmin, (int) srcRect.ymin,
                (int) srcRect.width(), (int) srcRect.height(),
                rasterHelper.getTableName(), rasterRendition);
        // ReplicateScaleFilter resizes by repeating or dropping pixels, without interpolation.
        FilteredImageSource source = new FilteredImageSource(ti,
                new ReplicateScaleFilter((int) dstRect.width(), (int) dstRect.height()));
        // the scale filter already gives the image the destination size
        return new MIRasterIP(dstRect.xmin, dstRect.ymin, source);
    }

    /**
     * Success means only that the GridRaster constructor did not throw; any exception turns into
     * false.
     */
    public boolean loadImage(String rasterLoc, URL ref) throws IOException {
        boolean isLoadSuccessful = false;
        try {
            GridRaster grid = new GridRaster(rasterLoc);
            isLoadSuccessful = true;
        } catch (Exception ex) {
        }
        return isLoadSuccessful;
    }

    protected Attribute getValue(TableDescHelper tdh, DoublePoint pt) throws Exception {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper) tdh;
        double[] rasterMapPoint = new double[2];
        rasterMapPoint[0] = pt.x;
        rasterMapPoint[1] = pt.y;

        // the transform writes the image point back into the same array
        double[] imagePoint = rasterMapPoint;
        // Built fresh on each call from the three corner pairs; the worked mapping is in
        // getMapRegistrationPoints.
        AffineTransform afxTransformer = new AffineTransform(getMapRegistrationPoints(rasterHelper),
                getRasterRegistrationPoints(rasterHelper),
                getNumberOfRegistrationPoints(rasterHelper));
        afxTransformer.forward(rasterMapPoint, 0, imagePoint, 0, 1);

        GridRaster ti = new GridRaster(rasterHelper.getTableName());
        try {
            // The pixel position is truncated toward zero, so 499.7 reads cell 499 and -0.4 reads
            // cell 0.
            return ti.getCellValue((int) imagePoint[0], (int) imagePoint[1]);
        } finally {
            ti.endProduction();
        }
    }

    public FeatureSet queryAtPoints(TableDescHelper tdh, String[] columns,
                                    CoordSys mapCoordSys, double[] mapPoints,
                                    CoordSys returnCoordSys, QueryParams queryparams)
            throws Exception {
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper) tdh;
        double[] rasterMapPoints = new double[mapPoints.length];
        // The points arrive in the caller's map coordinate system and are first moved into the
        // raster's coordinate system; getCellValues then applies the pixel transform.
        CoordTransform coordTransformer = new CoordTransform(mapCoordSys, getRasterCoordSys(tdh));
        // mapPoints holds interleaved x,y pairs, so length/2 is the number of points.
        coordTransformer.forward(mapPoints, rasterMapPoints, mapPoints.length / 2);

        Attribute[] returnAttributes = getCellValues(rasterHelper, rasterMapPoints);
        // The returned geometries are the caller's original points in mapCoordSys, not the
        // converted ones.
        double[] returnFeatureGeometries = queryparams.getGeometry() ? mapPoints : null;

        // Opens the grid again to describe the table, passing false for cc.
        RasterTableInfo ti = (RasterTableInfo) getTableInfo(rasterHelper, false);
        return new GridCellValueFeatureSet(ti, mapCoordSys,returnAttributes, returnFeatureGeometries);
    }

    /**
     * Expects xys to be in the raster coordinate system already. Each x,y pair becomes one
     * attribute, in input order.
     */
    protected Attribute[] getCellValues(TableDescHelper tdh, double[] xys)
            throws Exception{
        RasterTableDescHelper rasterHelper = (RasterTableDescHelper) tdh;
        double[] mapRegPnts = getMapRegistrationPoints(rasterHelper);
        double[] rasterRegPnts = getRasterRegistrationPoints(rasterHelper);
        int numRegPnts = getNumberOfRegistrationPoints(rasterHelper);
        AffineTransform afxTransformer = new AffineTransform(mapRegPnts, rasterRegPnts, numRegPnts);
        int numCells = xys.length / 2;
        // A separate output array leaves the caller's xys unchanged.
        double[] thisXYs = new double[xys.length];
        afxTransformer.forward(xys, 0, thisXYs, 0, numCells);

        // A single GridRaster serves all the lookups. It is released in the finally block even if
        // a lookup throws.
        GridRaster ti = new GridRaster(rasterHelper.getTableName());
        Attribute[] returnAttributes = new Attribute[numCells];
        try {
            for (int i = 0; i < numCells; i++) {
                returnAttributes[i] = ti.getCellValue((int) thisXYs[i * 2], (int) thisXYs[(i * 2) + 1]);
            }
        } finally {
            ti.endProduction();
        }
        return returnAttributes;
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper rth) throws Exception {
        if (mapRegistrationPoints == null || !rth.getTableName().equals(mapRegistrationPointsTable)) {
            GridRaster grid = new GridRaster(rth.getTableName());
            DoubleRect bounds = grid.getBounds();
            grid.endProduction();
            // The corner order must match getRasterRegistrationPoints. Take bounds x 100..200, y
            // 0..50, with 1000 columns and 500 rows. Map (100,50) goes to pixel (0,0), (100,0) to
            // (0,500) and (200,50) to (1000,0). So (150,25) lands at pixel (500,250): map y grows
            // upward while pixel rows grow downward.
            double[] xys = new double[]{
                    bounds.xmin, bounds.ymax,
                    bounds.xmin, bounds.ymin,
                    bounds.xmax, bounds.ymax};
            mapRegistrationPoints = xys;
            mapRegistrationPointsTable = rth.getTableName();
        }
        return mapRegistrationPoints;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper rth) throws Exception {
        if (rasterRegistrationPoints == null || !rth.getTableName().equals(rasterRegistrationPointsTable)) {
            GridRaster grid = new GridRaster(rth.getTableName());
            int columns = grid.columns;
            int rows = grid.rows;
            grid.endProduction();
            // Pixel corners in the same order as the map corners: top-left, bottom-left,
            // top-right.
            double[] xys = new double[]{
                    0, 0,
                    0, rows,
                    columns, 0};
            rasterRegistrationPoints = xys;
            rasterRegistrationPointsTable = rth.getTableName();
        }
        return rasterRegistrationPoints;
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rth) {
        return 3;  // we always use three registration points
    }


    protected CoordSys getRasterCoordSys(TableDescHelper tdh) throws Exception {
        // The field and its table name are set only after getCoordSys succeeds, so a failure
        // leaves the previous cached entry in place.
        if (rasterCoordSys == null || !tdh.getTableName().equals(rasterCoordSysTable)) {
            GridRaster grid = new GridRaster(tdh.getTableName());
            try {
                rasterCoordSys = grid.getCoordSys();
                rasterCoordSysTable = tdh.getTableName();
            } finally {
                grid.endProduction();
            }
        }
        return rasterCoordSys;
    }

    /**
     * Not cached; each call asks GridRaster for the bounds of the table.
     */
    protected DoubleRect getBounds(TableDescHelper tdh) throws Exception {
        return GridRaster.getBounds(tdh.getTableName());
    }

}
