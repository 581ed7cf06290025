/*
 * Serves an image file, whose table name is read as a URL, as a raster layer through the
 * DataProvider and RasterHandler interfaces. Whole-image and area queries wrap a Jimi image
 * producer in an MIRasterIP with an offset, put it in a FeatureImpl and return it inside a
 * RasterFeatureSet. Attribute, key and point queries return a set that has table info but no
 * feature. queryInRadius and queryInRegion reduce their shape to a bounding rectangle and pass it
 * to queryInRect, which maps it into pixel space, then crops, styles and scales the image.
 * rasterInit only tests whether Jimi can open a reader on the URL.
 */
package com.zalberio.dp.jimi;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RasterHandler;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.MIRasterIP;
import com.zalberio.dp.util.RasterFeatureSet;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.ParamList;
import com.zalberio.util.RasterUtil;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.filters.EnhancedCropImageFilter;
import com.sun.jimi.core.filters.ReplicatingScaleFilter;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.List;

/**
 * <p>Title: JimiDataProvider</p>
 * <p>Description: This is a data provider that reads raster images
 * using the Jimi package. Call rasterInit() to make sure that the
 * image can be read. <p/>
 */
public class JimiDataProvider implements DataProvider, RasterHandler {

  /**
   * Takes no configuration; every setting is read from the table's ParamList at query time.
   */
  public void init(ParamList params){}

  /**
   * Holds no resources, because each query opens its own producer.
   */
  public void dispose(){}

  public TableInfo getTableInfo(TableDescHelper helper) throws Exception{
    // Always asks for extended table info, the same flag the queries pass when they return a
    // raster feature.
    return createTableInfo(helper, true);
  }

  /**
   * Creates the TableInfo for the raster table
   */
  private TableInfo createTableInfo(
      TableDescHelper helper, boolean extended_ti)
      throws Exception{
    // The coordinate system comes from the table description, not from the image, and the info has
    // no columns (null names and types, count 0). The cast requires a TableDescHelperImpl and
    // throws ClassCastException for any other helper.
    CoordSys csys = helper.getCoordSys();
    return new TableInfoImpl(((TableDescHelperImpl) helper).getParamList(), csys, null, null, 0, null, extended_ti);
  }

  public FeatureSet queryAll(
      TableDescHelper helper,
      String[] columns,
      CoordSys resultCsys,
      QueryParams queryparams)
      throws Exception{
    FeatureImpl fi = null;

    // A null QueryParams counts as a raster request. When raster output is off, fi stays null and
    // the set carries only table info, with the extended flag false.
    if (queryparams == null || queryparams.getRaster()){
      ImageProducer image_producer = Jimi.getImageProducer(new URL(helper.getTableName()), 16);
      // The full image is placed with zero offsets, with no crop, scale or styles.
      MIRasterIP mi_raster = new MIRasterIP(0.0, 0.0, image_producer);

      fi = new FeatureImpl(null, null, null, null, null, mi_raster);
    }

    return new RasterFeatureSet(createTableInfo(helper, (fi != null)), null, fi);
  }




  public FeatureSet queryByAttributes(TableDescHelper helper, CoordSys results_csys, List columns,
                                      List searchColumns, List operators, List tuples, QueryParams qp)
      throws Exception{
    return new RasterFeatureSet(createTableInfo(helper, false), null, null);
  }

  /**
   * Not implemented yet
   */
  public FeatureSet queryAtPoint(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                 DoublePoint point, CoordSys point_csys, QueryParams qp)
      throws Exception{
    return new RasterFeatureSet(createTableInfo(helper, false), null, null);
  }

  /**
   * Not implemented yet
   */
  public FeatureSet queryByAttribute(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                     Attribute attr, String value, QueryParams qp)
      throws Exception{
    return new RasterFeatureSet(createTableInfo(helper, false), null, null);
  }

  /**
   * Not implemented yet
   */
  public FeatureSet queryByPrimaryKey(
      TableDescHelper helper,
      String[] columns,
      CoordSys resultCsys,
      PrimaryKey[] primaryKeys,
      QueryParams qp)
      throws Exception{
    return new RasterFeatureSet(createTableInfo(helper, false), null,null);
  }

  /**
   * Not implemented yet
   */
  public ColumnStatistics queryForColumnStatistics(TableDescHelper helper, String column, QueryParams qp){
    return null;
  }

  public FeatureSet queryInRadius(TableDescHelper helper, String[] columns,
                                  CoordSys results_csys, DoublePoint point, double diameter, Unit unit, QueryParams qp)
      throws Exception{
    FeatureSet fs = null;
    if (qp == null || qp.getRaster()){

      // The circle is approximated by a 24-point polygon only to get its bounding rectangle, so
      // the result covers the whole square around the circle. The unit must be a LinearUnit, or
      // the cast throws ClassCastException.
      Geometry geo = GeoUtilities.createCircularPolygon(point, results_csys, diameter, (LinearUnit) unit, 24);
      fs = queryInRect(helper, columns, results_csys, GeoUtilities.getBounds(geo), qp);
    }
    else{
      fs = new RasterFeatureSet(createTableInfo(helper, false), null, null);
    }

    return fs;
  }

  public FeatureSet queryInRegion(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                  Geometry geo, QueryParams qp)
      throws Exception{
    // Only the region's bounds are used, so pixels outside the shape but inside its bounding box
    // are still returned.
    return queryInRect(helper, columns, results_csys, geo.getBounds(), qp);
  }


  /**
   * set up structure to read the data from jimi
   */
  public FeatureSet queryInRect(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                DoubleRect drect, QueryParams qp)
      throws Exception{
    FeatureImpl fi = null;

    ParamList table_pl = ((TableDescHelperImpl) helper).getParamList();
    if (qp == null || qp.getRaster()){

      URL url = new URL(helper.getTableName());
      int offx = 0, offy = 0;

      // the coordsys of the image is taken from the table description
      CoordSys rast_csys = helper.getCoordSys();
      ParamList raster_styles = table_pl.getParamList("rasterstyle", null);
      ParamList raster_overrides = table_pl.getParamList("rasteroverrides", new ParamList());

      // ct maps result coordinates forward into image pixel coordinates, and inverse maps pixel
      // coordinates back.
      CoordTransform ct = new CoordTransform(results_csys, rast_csys);
      DoubleRect con_rect = new DoubleRect(); //needed to keep the original boundaries
      // con_rect holds the query rectangle in pixel space, while drect is left unchanged because
      // its center is needed for the offset.
      ct.forward(drect, con_rect);
      DoublePoint cp = con_rect.center();
      ct.inverse(cp);
      DoublePoint center = drect.center();

      // The offset starts as the gap between the query center and the pixel-space center mapped
      // back, truncated to whole units.
      offx = (int) (center.x - cp.x);
      offy = (int) (center.y - cp.y);

      // A rectangle that starts left of the image is cut at column 0, and the result-space
      // distance from the requested left edge to column 0 is added to offx. Otherwise the left
      // edge is truncated to a whole pixel and the result x of that column is added.
      if (con_rect.xmin < 0){
        DoublePoint mapX = new DoublePoint(con_rect.xmin, 0);
        DoublePoint mapY = new DoublePoint(0, cp.y);
        ct.inverse(mapX);
        ct.inverse(mapY);

        offx += (int) (mapY.x - mapX.x);
        con_rect.xmin = 0;
      }
      else{
        con_rect.xmin = (int) con_rect.xmin;
        DoublePoint mapX = new DoublePoint(con_rect.xmin, 0);
        ct.inverse(mapX);
        offx += mapX.x;
      }

      // Rows get the same treatment as columns above: cut at row 0 and add the distance, or
      // truncate and add the result y of that row.
      if (con_rect.ymin < 0){
        DoublePoint mapX = new DoublePoint(0, con_rect.ymin);
        DoublePoint mapY = new DoublePoint(cp.x, 0);
        ct.inverse(mapX);
        ct.inverse(mapY);

        offy += (int) (mapY.y - mapX.y);
        con_rect.ymin = 0;
      }
      else{
        con_rect.ymin = (int) con_rect.ymin;
        DoublePoint mapX = new DoublePoint(0, con_rect.ymin);
        ct.inverse(mapX);
        offy += mapX.y;
      }

      // If RasterUtil cannot read the image size, it is taken from the image Jimi reads.
      Dimension d = RasterUtil.getDimension(url);
      // The fallback reads the whole image through Jimi just to learn its width and height.
      if (d == null){
        Image image = Jimi.createJimiReader(url).getImage();
        d = new Dimension(image.getWidth(null), image.getHeight(null));
      }

      // clamp the crop rectangle to the image size
      con_rect.xmax = (con_rect.width() > (d.width - con_rect.xmin)) ? d.width : con_rect.xmin + con_rect.width();
      // Height is clamped like width on the line above. For example, an image 500 pixels wide with
      // xmin 400 and width 300 gives xmax 500, because 300 > 100, while a width of 50 gives xmax
      // 450.
      con_rect.ymax = (con_rect.height() > (d.height - con_rect.ymin)) ? d.height : con_rect.ymin + con_rect.height();

      int crop_xmin = (int) con_rect.xmin;
      int crop_ymin = (int) con_rect.ymin;

      // pad the crop by one pixel
      int crop_width = (int) con_rect.width() + 1;
      // For example, a clamped width of 100.6 truncates to 100 and becomes 101, which covers the
      // fraction lost in truncation.
      int crop_height = (int) con_rect.height() + 1;

      // this is roughly the min size after the final scale
      DoubleRect scale_rect = new DoubleRect();
      // The padded crop is mapped back to result space, and its width and height are the size the
      // scale filter produces. If either is below one unit the area is too small to draw, and an
      // empty set is returned.
      ct.inverse(new DoubleRect(crop_xmin, crop_ymin, crop_xmin + crop_width, crop_ymin + crop_height), scale_rect);
      double scale_xmax = scale_rect.width();
      double scale_ymax = scale_rect.height();

      if (scale_xmax < 1.0 || scale_ymax < 1.0){
        return new RasterFeatureSet(createTableInfo(helper, false), null, null);
      }

      // if the crop rect is not on top of the image or has no area,
      // then skip this stage
      if (crop_xmin > d.width || crop_ymin > d.height || crop_width <= 0 || crop_height <= 0)
        return new RasterFeatureSet(createTableInfo(helper, false), null, null);

      // Producer chain: image source, then a crop to the padded pixel rectangle, then styles and
      // scaling in the order chosen below.
      ImageProducer image_p = Jimi.getImageProducer(url, 16);
      ImageProducer jimi_sp = new FilteredImageSource(image_p, new EnhancedCropImageFilter(crop_xmin,
                                                                                           crop_ymin, crop_width, crop_height));

      // For example, a scale width of 1200 over a 1000-pixel image gives 1.2, so styles are
      // applied to the cropped pixels before enlarging. A ratio below one applies them to the
      // scaled output instead.
      boolean RGBadded = (scale_xmax / d.width >= 1); // only add styles at zoom in greater than the original image
      if (raster_styles != null && RGBadded){
        jimi_sp = RasterUtil.addRasterStyles(raster_styles, raster_overrides, jimi_sp);
      }

      // The target sizes are truncated to whole pixels before scaling.
      jimi_sp = new FilteredImageSource(jimi_sp, new ReplicatingScaleFilter((int) scale_xmax, (int) scale_ymax));

      if (raster_styles != null && !RGBadded){
        jimi_sp = RasterUtil.addRasterStyles(raster_styles, raster_overrides, jimi_sp);
      }
      // The offset computed above places the cropped, scaled image in result coordinates.
      MIRasterIP mi_raster = new MIRasterIP(offx, offy, jimi_sp);

      fi = new FeatureImpl(null, null, null, null, null, mi_raster);

    }

    // fi is null only when raster output was switched off, and then the table info is not
    // extended.
    return new RasterFeatureSet(createTableInfo(helper, (fi != null)), null, fi);
  }


  /**
   * attempts to create a jimi reader to see if this is a readable image
   */
  public boolean rasterInit(String tableName){
    URL img_url = null;
    try{
      img_url = new URL(tableName);
    }
    catch (Exception u){
      // A malformed table name is reported on standard output and rejected.
      System.out.println("URL creation error");
      return false;
    }

    try{
      // Any exception while creating the reader marks the file as unreadable; the reader itself is
      // discarded.
      Jimi.createJimiReader(img_url);
    }
    catch (Exception e){
      return false;
    }

    return true;
  }
}
