/*
 * Serves GeoTIFF images as tables by passing every query on to a raster-handling DataProvider. On
 * the first call, resolveProvider parses the table name as a URL and reads the file's header with
 * GeoTiffReader. It keeps the resulting ImageRegistration and its CoordSys and sets that CoordSys
 * on the table descriptor. It then builds the delegate from the geotiffdataprovider.properties
 * resource and the descriptor's "tablename" parameter. Both results are cached in fields and
 * reused by later calls, so the first descriptor that is read successfully decides the image for
 * this instance. Each public query returns null when resolution returns null.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.db;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.ParamList;

import java.net.URL;
import java.util.Properties;

/**
 *
 * A DataProvider for GeoTIFF images.  It delegates calls to a raster
 * handler created from the geotiffdataprovider.properties settings.
 */
public class GeoTIFFDataProvider implements DataProvider {

  /**
   * Delegate built from the properties resource. It stays null after a failed creation, so the
   * next call tries again.
   */
  private DataProvider provider = null;
  /**
   * Acts as the read-once flag. While it is null, resolveProvider parses the URL and reads the
   * GeoTIFF header; once it is set, later descriptors do not cause another read.
   */
  private CoordSys coordSys = null;
  /**
   * Filled together with coordSys from the reader and returned by getImageRegistration.
   */
  private ImageRegistration registration = null;

  /**
   * Takes no settings; configuration comes from the table descriptor and the properties resource.
   */
  public void init(ParamList pl) {}

  public void dispose() {}

  /**
   * Like each query method below, this first runs resolveProvider, which sets the CoordSys on the
   * descriptor, then passes the call on unchanged. It yields null if no delegate could be made.
   */
  public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.getTableInfo(tableDesc);
  }

  public FeatureSet queryAll(TableDescHelper tableDesc, String[] attributeNames,
                             CoordSys resultSetCoordSys, QueryParams qp) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryAll(tableDesc, attributeNames,
                                                                 resultSetCoordSys, qp);
  }

  public FeatureSet queryAtPoint(TableDescHelper tableDesc, String[] attributeNames,
                                 CoordSys resultSetCoordSys, DoublePoint pt,
                                 CoordSys pointCoordSys, QueryParams queryParams) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryAtPoint(tableDesc,
                                   attributeNames, resultSetCoordSys, pt, pointCoordSys, queryParams);
  }

  public FeatureSet queryByAttribute(TableDescHelper tableDesc,
                                     String[] attributeNames,
                                     CoordSys resultSetCoordSys,
                                     Attribute att,
                                     String whereClause,
                                     QueryParams queryParams) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryByAttribute(tableDesc,
                                 attributeNames, resultSetCoordSys, att, whereClause, queryParams);
  }

  public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc, String[] attributeNames,
                                      CoordSys resultSetCoordSys,
                                      PrimaryKey[] primaryKeyList, QueryParams queryParams) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryByPrimaryKey(tableDesc,
                                          attributeNames, resultSetCoordSys, primaryKeyList, queryParams);
  }

  public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc, String columnName,
                                                    QueryParams qp) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryForColumnStatistics(tableDesc,
                                                                                 columnName, qp);
  }

  public FeatureSet queryInRadius(TableDescHelper tableDesc, String[] attributeNames,
                                  CoordSys resultSetCoordSys, DoublePoint centerPt,
                                  double radiusLength, Unit radiusUnit, QueryParams queryParams) throws Exception {

    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryInRadius(tableDesc,
                                         attributeNames, resultSetCoordSys, centerPt,
                                         radiusLength,radiusUnit,queryParams);
  }

  public FeatureSet queryInRegion(TableDescHelper tableDesc, String[] attributeNames,
                                  CoordSys resultSetCoordSys, Geometry region,
                                  QueryParams queryParams) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryInRegion(tableDesc,
                                  attributeNames, resultSetCoordSys, region, queryParams);

  }

  public FeatureSet queryInRect(TableDescHelper tableDesc, String[] attributeNames,
                                  CoordSys resultSetCoordSys, DoubleRect rect,
                                  QueryParams queryParams) throws Exception {
    DataProvider localProvider = resolveProvider(tableDesc);
    return localProvider == null ? null : localProvider.queryInRect(tableDesc,
                                    attributeNames, resultSetCoordSys, rect,queryParams);

  }


  /**
   * Precondition: tableDesc must be both a GeoTIFFTableDescHelper and a TableDescHelperImpl, or
   * the casts below throw ClassCastException. The CoordSys is set on the descriptor on every call,
   * even when it is cached, so each new descriptor receives it.
   */
  private DataProvider resolveProvider(TableDescHelper tableDesc) throws Exception {
    if (coordSys == null) {
      URL url = null;
      try {
        // The table name must parse as a URL. A malformed one is logged and yields null rather
        // than an exception, and coordSys stays null so the next call tries again.
        url = new URL(tableDesc.getTableName());
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
      String filename = url.getFile();
      GeoTiffReader reader = null;
      try {
        // Any failure while reading, including a missing tiepoint or coordinate system key,
        // reaches the caller as a not-a-GeoTIFF exception, and the reader's own message is
        // dropped.
        reader = new GeoTiffReader(filename);
      } catch (Exception ex) {
        throw new Exception(url.toString() + " is not a GeoTIFF file.");
      }
      registration = reader.getImageRegistration();
      coordSys = registration.getCoordSys();
    }

    ( (GeoTIFFTableDescHelper) tableDesc).setCoordSys(coordSys);

    if (provider == null) {
      Properties props = new Properties();
      try {
        props.load(FileUtilities.getFileAsStream("geotiffdataprovider.properties"));
        // Failures here are logged and yield null, but the coordSys and registration cached above
        // stay in place.
        provider = db.createRasterHandler(((TableDescHelperImpl) tableDesc).getParamList().
                                         getString("tablename"), props);
     } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }

    }
    return provider;
  }

  /**
   * Called only for the side effect of filling registration. Returns null if the URL parse failed
   * before any successful read, but still returns the registration when only delegate creation
   * failed.
   */
  public ImageRegistration getImageRegistration(TableDescHelper tableDesc) throws Exception {

    resolveProvider(tableDesc);
    return registration;

  }
}
