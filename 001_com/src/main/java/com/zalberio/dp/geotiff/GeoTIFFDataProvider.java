package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.JaiDataProvider;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;

import java.io.IOException;
import java.net.URL;

/**
 * This class provides access to Raster data imported from GeoTIFF files. GeoTIFF files
 * have georegistration information embedded in the .tif file.
 */
public class GeoTIFFDataProvider extends JaiDataProvider {

    /**
     * The reader is created from the URL it is given, and later calls reuse it while they name the
     * same raster file.
     */
    private GeoTiffReader reader = null;
    private String readerFile = null;
    private double[] mapRegistrationPoints = null;
    private double[] rasterRegistrationPoints = null;

    /**
     * The raster size comes from the ImageWidth and ImageLength entries that the reader collected
     * before it reached the ModelTiepointTag.
     */
    protected java.awt.Dimension getRasterDimension(TableDescHelper th) throws Exception {
        RasterTableDescHelper rth = (RasterTableDescHelper) th;
        URL url = new URL(rth.getRasterUrl());
        final GeoTiffReader d = readDimension(url);
        return new java.awt.Dimension(d.width, d.height);
    }

    protected CoordSys getRasterCoordSys(TableDescHelper th) throws Exception {
        RasterTableDescHelper rth = (RasterTableDescHelper) th;
        URL url = new URL(rth.getRasterUrl());
        return readDimension(url).getImageRegistration().getCoordSys();
    }

    /**
     * Every getter called here shares the one cached reader, so the GeoTIFF file is parsed only
     * once per raster.
     */
    protected TableInfo getTableInfo(TableDescHelper th, boolean writable) throws Exception {
        final RasterTableDescHelper geotiffHelper = (RasterTableDescHelper) th;
        final String tabUrl = geotiffHelper.getTableName();
        final String rasterUrl = geotiffHelper.getRasterUrl();
        final String theName = AbstractRasterDataProvider.createTableName(geotiffHelper);
        TableInfo ti = new GeoTiffTableInfo(
                tabUrl,
                rasterUrl,
                theName,
                writable,
                getBounds(geotiffHelper),
                getRasterCoordSys(geotiffHelper),
                geotiffHelper.getRasterRendition(),
                getMapRegistrationPoints(geotiffHelper),
                getRasterRegistrationPoints(geotiffHelper),
                getNumberOfRegistrationPoints(geotiffHelper),
                getRasterDimension(geotiffHelper));

        return ti;
    }

    /**
     * Only a TIFF that carries GeoTIFF tie points is read here, so that a plain TIFF is left to
     * the next provider.
     */
    public boolean loadImage(String rasterUrl, URL imageUrl) throws IOException {
        try {
            readDimension(imageUrl);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * The file is read again only when the url names a different file than the cached one. The
     * reader closes its file before its constructor returns, so the cached object holds only
     * parsed values.
     */
    private GeoTiffReader readDimension(URL url) throws IOException {
        final String file = url.getFile();
        if (reader==null || !file.equals(readerFile)) {
            reader = new GeoTiffReader(file);
            readerFile = file;
            mapRegistrationPoints = null;
            rasterRegistrationPoints = null;
        }
        return reader;
    }

    /**
     * This returns a cached array of six values, x,y for model points 1 to 3. It is built on the
     * first call for a raster and reused while the same raster is asked for.
     */
    public double[] getMapRegistrationPoints(RasterTableDescHelper helper) throws Exception {
        final GeoTiffReader geoReader = readDimension(new URL(helper.getRasterUrl()));
        if (mapRegistrationPoints == null) {
            mapRegistrationPoints = new double[]{
                geoReader.getImageRegistration().getFirstPoint().m_model.m_x,
                geoReader.getImageRegistration().getFirstPoint().m_model.m_y,
                geoReader.getImageRegistration().getSecondPoint().m_model.m_x,
                geoReader.getImageRegistration().getSecondPoint().m_model.m_y,
                geoReader.getImageRegistration().getThirdPoint().m_model.m_x,
                geoReader.getImageRegistration().getThirdPoint().m_model.m_y};
        }
        return mapRegistrationPoints;
    }

    /**
     * This is always 3, because the reader either takes three tie points from the file or fills in
     * the missing ones from the pixel scale.
     */
    public int getNumberOfRegistrationPoints(RasterTableDescHelper helper) {
        return 3;
    }

    /**
     * These are the raster (pixel) coordinates of the same three points, in the same x,y order as
     * getMapRegistrationPoints.
     */
    public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) throws Exception {
        final GeoTiffReader geoReader = readDimension(new URL(helper.getRasterUrl()));
        if (rasterRegistrationPoints == null) {
            rasterRegistrationPoints = new double[ ]{
                geoReader.getImageRegistration().getFirstPoint().m_raster.m_x,
                geoReader.getImageRegistration().getFirstPoint().m_raster.m_y,
                geoReader.getImageRegistration().getSecondPoint().m_raster.m_x,
                geoReader.getImageRegistration().getSecondPoint().m_raster.m_y,
                geoReader.getImageRegistration().getThirdPoint().m_raster.m_x,
                geoReader.getImageRegistration().getThirdPoint().m_raster.m_y};
        }
        return rasterRegistrationPoints;
    }
}
