/*
 * Serves a grid file as a raster layer, opening the file path of the table name's URL, and answers
 * point queries with the value of the cell under the point. A GridReader supplies the coordinate
 * system, the inflection table and the cell values. It is also the image producer that MIRasterIP
 * wraps in queryAll and queryInRect. Table info comes either from a reader already open for the
 * query or from a short-lived reader that is closed afterwards; the static one-column schema
 * describes the cell value. queryInRadius and queryInRegion reduce their shape to a bounding
 * rectangle for queryInRect, which repeats the image provider's crop, offset and scale arithmetic
 * but counts in grid cells.
 */
package com.zalberio.dp.migrid;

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
import com.zalberio.dp.util.SingleFeatureSet;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GridTableInfoImpl;
import com.zalberio.dp.util.MIRasterIP;
import com.zalberio.dp.util.RasterFeatureSet;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.ParamList;
import com.sun.jimi.core.filters.ReplicatingScaleFilter;

import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.List;

/**
 * <p>Title: GridDataProvider</p>
 * <p>Description: This is a data provider that reads grid files
 * and serves them as rasters. queryAtPoint returns the value of
 * the grid cell under the point.
 * <p/>
 */
public class MIGridDataProvider implements DataProvider, RasterHandler {

  private DataProvider provider = null;
  private CoordSys csys = null;
  /**
   * Default single column, shared by all instances, used whenever table info is built without
   * sampling the grid; columnTypes holds its matching type code.
   */
  private static String[] columnNames = {"GridCellValue"};
  private static int[] columnTypes = {6};

  public void init(ParamList params){}

  public void dispose(){}

  public TableInfo getTableInfo(TableDescHelper helper) throws Exception{
    return createTableInfo(helper, true);
  }

  private TableInfo createTableInfo(TableDescHelper helper, boolean extended_ti)
      throws Exception{
    // A short-lived reader is opened only to read the coordinate system and inflection table. It
    // is closed in finally, even when building the info throws.
    GridReader reader = new GridReader(0, 0, -1, -1, new URL(helper.getTableName()).getFile(), false);
    try{
      return new GridTableInfoImpl(((TableDescHelperImpl) helper).getParamList(), reader.getCoordSys(), columnNames,
                                   columnTypes, 1, null, extended_ti, reader.getInflectionTable());
    }
    finally{
      reader.closeStreams();
    }
  }

  private TableInfo createTableInfo(TableDescHelper helper, boolean extended_ti, GridReader reader)
      throws Exception{
    // A reader passed in belongs to the caller's raster and is left open. Only when none is passed
    // is a temporary reader opened and closed.
    if (reader != null){
      return new GridTableInfoImpl(((TableDescHelperImpl) helper).getParamList(), reader.getCoordSys(), columnNames,
                                   columnTypes, 1, null, extended_ti, reader.getInflectionTable());
    }
    else{
      return createTableInfo(helper, extended_ti);
    }
  }

  /**
   * uses the GridReader to get the columns names and types
   */
  private TableInfo createGridTableInfo(TableDescHelper helper, boolean extended_ti, GridReader g)
      throws Exception{
    String tname = helper.getTableName();
    URL url = new URL(tname);
    ParamList table_pl = ((TableDescHelperImpl) helper).getParamList();
    // When a reader is supplied, a fresh reader on the same file replaces it locally, so the
    // caller's reader is left as it is and only the new one is closed.
    if (g != null){
      g = new GridReader(url.getFile(), false);
      try{
        // The cell at column 0, row 0 is sampled as the representative value. Its type becomes the
        // column type and is also written into the table's ParamList under columntype, which
        // changes the shared parameters.
        Attribute rep_attr = g.getCellValue(0, 0);
        table_pl.put("columntype", rep_attr.getType());
        String columnNames[] = new String[1];
        // The column name can be set through columnname and defaults to gridcellvalue, which
        // differs in case from the static default GridCellValue.
        columnNames[0] = table_pl.getString("columnname", "gridcellvalue");
        int columnTypes[] = new int[1];
        columnTypes[0] = rep_attr.getType();

        return new GridTableInfoImpl(table_pl, g.getCoordSys(), columnNames, columnTypes,
                                     1, null, extended_ti, g.getInflectionTable());
      }
      finally{
        g.closeStreams();
      }
    }
    else{
      // Without a reader, the static one-column schema is used.
      return createTableInfo(helper, extended_ti);
    }
  }

  public FeatureSet queryAll(
      TableDescHelper helper,
      String[] columns,
      CoordSys resultCsys,
      QueryParams queryparams)
      throws Exception{
    FeatureImpl fi = null;
    ParamList table_pl = ((TableDescHelperImpl) helper).getParamList();
    GridReader g = null;

    // A null QueryParams counts as a raster request. When raster output is off, g stays null and
    // the table info is built from a temporary reader.
    if (queryparams == null || queryparams.getRaster()){
      URL url = new URL(helper.getTableName());
      // Hill shading defaults to off here, whereas queryInRect defaults it to on.
      boolean hill_shade = table_pl.getBoolean("hillshade", false);

      g = new GridReader(0, 0, -1, -1, url.getFile(), hill_shade);
      // The reader is the image producer for the full grid, placed with zero offsets and no
      // scaling.
      MIRasterIP mi_raster = new MIRasterIP(0.0, 0.0, g);

      fi = new FeatureImpl(null, null, null, null, null, mi_raster);

    }

    // The same open reader supplies the table info, so the file is not opened a second time.
    return new RasterFeatureSet(createTableInfo(helper, (fi != null), g), null, fi);
  }


  public FeatureSet queryByAttributes(TableDescHelper helper, CoordSys results_csys, List columns,
                                      List searchColumns, List operators, List tuples, QueryParams qp)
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
  public ColumnStatistics queryForColumnStatistics(TableDescHelper helper, String columnName, QueryParams params)
      throws Exception{
    return null;
  }


  public FeatureSet queryInRadius(TableDescHelper helper, String[] columns,
                                  CoordSys results_csys, DoublePoint point, double diameter, Unit unit, QueryParams qp)
      throws Exception{
    FeatureSet fs = null;
    if (qp == null || qp.getRaster()){

      // The 24-point circle only provides its bounds, so the result covers the whole square around
      // the circle. The unit must be a LinearUnit, or the cast throws ClassCastException.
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
    // Only the region's bounds are used, so cells outside the shape but inside its bounding box
    // are included.
    return queryInRect(helper, columns, results_csys, geo.getBounds(), qp);
  }

  /**
   * returns a featureset holding the grid cell value under the point<br>
   * does not use the query params at all
   */
  public FeatureSet queryAtPoint(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                 DoublePoint point, CoordSys point_csys, QueryParams qp)
      throws Exception{

    URL url = new URL(helper.getTableName());
    boolean hill_shade = false;
    // first it transforms the point to the same coordsys as the image
    GridReader g = new GridReader(url.getFile(), hill_shade);
    Attribute[] attr = new Attribute[1];
    try{
      CoordSys rast_csys = g.getCoordSys();
      // The point is taken to be in results_csys and is transformed into grid cell coordinates.
      CoordTransform ct = new CoordTransform(results_csys, rast_csys);
      DoublePoint cp = new DoublePoint();
      ct.forward(point, cp);

      // Coordinates are truncated toward zero to a cell index; for example, 12.7 gives column 12
      // and -0.3 gives column 0.
      attr[0] = g.getCellValue((int) cp.x, (int) cp.y);
    }
    finally{
      g.closeStreams();
    }

    // A null cell value gives a set with table info and no feature.
    if (attr[0] == null){
      // returns an empty FeatureSet
      return new RasterFeatureSet(createTableInfo(helper, false), null, null);
    }

    FeatureImpl fi = new FeatureImpl(null, null, attr, null, null, null);

    // The closed reader only tells createGridTableInfo to sample the grid. It opens its own
    // reader, so the info carries the configured column name and the sampled type.
    return new SingleFeatureSet(createGridTableInfo(helper, false, g), null, fi);
  }

  /**
   * set up structure to read the data from the grid file
   */
  public FeatureSet queryInRect(TableDescHelper helper, String[] columns, CoordSys results_csys,
                                DoubleRect drect, QueryParams qp)
      throws Exception{
    ParamList table_pl = ((TableDescHelperImpl) helper).getParamList();
    URL url = new URL(helper.getTableName());
    // Hill shading defaults to on for area queries. QueryParams is not checked here, so a raster
    // is built whatever its raster flag says.
    boolean hill_shade = table_pl.getBoolean("hillshade", true);

    // This reader stays open because it becomes the image producer below.
    GridReader g = new GridReader(url.getFile(), hill_shade);

    CoordSys rast_csys = g.getCoordSys();
    CoordTransform ct = new CoordTransform(results_csys, rast_csys);
    DoubleRect con_rect = new DoubleRect(); //needed to keep the original boundaries
    // con_rect holds the query rectangle in cell coordinates, while drect keeps the original
    // bounds, whose center is used for the offset.
    ct.forward(drect, con_rect);
    DoublePoint cp = con_rect.center();
    ct.inverse(cp);
    DoublePoint center = drect.center();

    // The offset starts as the gap between the query center and the cell-space center mapped back,
    // truncated to whole units.
    int offx = (int) (center.x - cp.x);
    int offy = (int) (center.y - cp.y);

    // A left edge before column 0 is cut to 0, and the result-space distance from the requested
    // edge to column 0 is added. Otherwise the edge is truncated and the result x of that column
    // is added.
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

    // Rows follow the same rule as columns above: cut at row 0 and add the distance, or truncate
    // and add the result y of that row.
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

    // clamp the crop rectangle to the grid size
    con_rect.xmax = (con_rect.width() > (g.numColumns - con_rect.xmin)) ? g.numColumns : con_rect.xmin + con_rect.width();
    // ymax is clamped the same way. For example, with 200 columns, xmin 150 and width 60.4, the
    // width exceeds the 50 columns left, so xmax becomes 200.
    con_rect.ymax = (con_rect.height() > (g.numRows - con_rect.ymin)) ? g.numRows : con_rect.ymin + con_rect.height();

    int crop_xmin = (int) con_rect.xmin;
    int crop_ymin = (int) con_rect.ymin;

    // One extra cell covers the fraction dropped when truncating the extent.
    // The extra cell is taken only where the grid has one, so the scale matches the cells read.
    int crop_width = Math.min((int) con_rect.width() + 1, g.numColumns - crop_xmin);
    // Continuing the example, width 50 plus one is 51, and the minimum with 200 − 150 keeps it at
    // 50.
    int crop_height = Math.min((int) con_rect.height() + 1, g.numRows - crop_ymin);

    // this is roughly the min size after the final scale
    DoubleRect scale_rect = new DoubleRect();
    // The crop is mapped back to result space to give the output size. Below one unit in either
    // direction, an empty set is returned.
    ct.inverse(new DoubleRect(crop_xmin, crop_ymin, crop_xmin + crop_width, crop_ymin + crop_height), scale_rect);
    double scale_xmax = scale_rect.width();
    double scale_ymax = scale_rect.height();

    if (scale_xmax < 1.0 || scale_ymax < 1.0){
      return new RasterFeatureSet(createTableInfo(helper, false), null, null);
    }

    // if the crop rect is not on top of the image or has no area,
    // then skip this stage
    if (crop_xmin > g.numColumns || crop_ymin > g.numRows || crop_width <= 0 || crop_height <= 0){
      return new RasterFeatureSet(createTableInfo(helper, false), null, null);
    }

    // The reader is given the cell rectangle to produce before it is wrapped by the scale filter,
    // which stretches it to the truncated output size.
    g.requestRect(crop_xmin, crop_ymin, crop_width, crop_height);
    ImageProducer jimi_sp = new FilteredImageSource(g, new ReplicatingScaleFilter((int) scale_xmax, (int) scale_ymax));

    // The offsets place the scaled grid in result coordinates.
    MIRasterIP mi_raster = new MIRasterIP(offx, offy, jimi_sp);

    FeatureImpl fi = new FeatureImpl(null, null, null, null, null, mi_raster);

    // fi is never null here, so the info is always extended, and it is read from the still-open
    // reader.
    return new RasterFeatureSet(createTableInfo(helper, (fi != null), g), null, fi);
  }


  /**
   * Attempts to create a GridReader object to check that the grid
   * file can be read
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
      // Opening the reader on the file path is the whole test, and any exception marks the grid as
      // unreadable.
      GridReader g = new GridReader(img_url.getFile(), false); // no hillshade, just to test the file
    }
    catch (Exception e){
      return false;
    }

    return true;
  }
}
