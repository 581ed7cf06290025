/*
 * Serves one palette TIFF file as a single raster feature, and the table name must be a URL whose
 * path names the file. queryAll hands back the whole image. The radius and region queries reduce
 * to a bounding rectangle and pass it to queryInRect, which maps it into image pixels, clips it to
 * the image, reads that region and scales it to the output size. Point, attribute and key queries
 * return only the table schema with no feature. The provider has no fields, and each
 * pixel-returning query builds a new TiffFileReader.
 */
package com.zalberio.dp.tiff;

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
import com.sun.jimi.core.filters.ReplicatingScaleFilter;

import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.List;

/**
 * Data provider serving an 8-bit palette TIFF file as a single raster feature.
 */
public class TIFFDataProvider implements DataProvider, RasterHandler {

  public TIFFDataProvider() {
  }

  /**
   * Not needed.
   */
  public void init(ParamList ps) {
  }

  /**
   * Not needed.
   */
  public void dispose() {
  }

  public TableInfo getTableInfo(TableDescHelper th) throws Exception {
    // The schema is always reported as raster here, whatever is later queried.
    return createTableInfo(th, true);
  }

 public FeatureSet queryAll(TableDescHelper th, String[] requestedColumns,CoordSys csys,QueryParams qp) throws Exception {
    // create one feature with raster
    FeatureImpl data = null;
    // A null QueryParams counts as a raster request; otherwise data stays null and the schema is
    // built with isRaster false.
    if(qp == null || qp.getRaster()) {
      URL tiffUrl = new URL(th.getTableName());
      TiffFileReader tr = new TiffFileReader(tiffUrl.getFile());
      ImageProducer ip = tr.createProducer();
      // Zero offsets place the full image at the origin with no clipping or scaling.
      MIRasterIP  rip = new MIRasterIP(0.0,0.0,ip);
      data = new FeatureImpl(null,null,null,null,null,rip);
    }
    return new RasterFeatureSet(createTableInfo(th,(data!=null)),null, data);
  }

  public FeatureSet queryAtPoint(TableDescHelper th, String[] requestedColumns,CoordSys csys,DoublePoint queryCenter, CoordSys queryCenterCoordSys, QueryParams p) throws Exception {
    // Point queries never return pixels, only the schema flagged as non-raster; the attribute and
    // key queries below do the same.
    return new RasterFeatureSet(createTableInfo(th,false),null, null);
  }

  public FeatureSet queryByAttribute(TableDescHelper th, String[] requestedColumns,CoordSys csys,Attribute attribute,String s,QueryParams p) throws Exception {
    return new RasterFeatureSet(createTableInfo(th,false),null, null);
  }

  public FeatureSet queryByAttributes(TableDescHelper th, CoordSys csys, List columns, List searchColumns, List operators, List tuples, QueryParams p) throws Exception {
    return new RasterFeatureSet(createTableInfo(th,false),null, null);
  }

  public FeatureSet queryByPrimaryKey(TableDescHelper th, String[] requestedColumns,CoordSys csys,PrimaryKey[] pks,QueryParams p) throws Exception {
    return new RasterFeatureSet(createTableInfo(th,false),null, null);
  }

  public ColumnStatistics queryForColumnStatistics(TableDescHelper th,String column,QueryParams p){
    return null;
  }

  /**
   * Returns a raster FeatureSet.
   */
  public FeatureSet queryInRadius(
    TableDescHelper th,
    String[] requestedColumns,
    CoordSys csys,
    DoublePoint center,
    double radius,
    Unit unit,
    QueryParams p
  ) throws Exception {
    FeatureSet rfs=null;
    if(p==null || p.getRaster()) {
      // convert to a polygon
      Geometry cgeom = GeoUtilities.createCircularPolygon(center, csys, radius, (LinearUnit)unit,24);
      // get the bounding rectangle
      DoubleRect dr = GeoUtilities.getBounds(cgeom);
      // Only the polygon's bounding box is used, so the raster covers the square around the circle
      // rather than the circle itself.
      rfs = queryInRect(th,requestedColumns,csys,dr,p);
    } else {
      // no raster requested: only the table schema, no feature
      rfs = new RasterFeatureSet(createTableInfo(th,false),null, null);
    }
    return rfs;
  }

  /**
   * Returns a raster FeatureSet.
   */
  public FeatureSet queryInRegion(
    TableDescHelper th,
    String[] requestedColumns,
    CoordSys csys,
    Geometry queryRegion,
    QueryParams qp
  ) throws Exception {
    return queryInRect(th,requestedColumns,csys,queryRegion.getBounds(),qp);
  }

  /**
   * Creates a clipped and scaled part of the original image covering the
   * given rectangle.
   */
  public FeatureSet queryInRect(
    TableDescHelper th,
    String[] requestedColumns,
    CoordSys csys,
    DoubleRect queryRect,
    QueryParams qp
  ) throws Exception {
    URL tiffUrl = new URL(th.getTableName());
    CoordSys targetCsys = th.getCoordSys();
    // A null style means no raster styles are applied below, while the overrides default to an
    // empty list.
    ParamList style = ((TableDescHelperImpl)th).getParamList().getParamList("rasterstyle",null);
    ParamList overrides = ((TableDescHelperImpl)th).getParamList().getParamList("rasteroverrides",new ParamList());

    // do transforms
    CoordTransform ct = new CoordTransform(csys,targetCsys);
    DoubleRect srcRect = new DoubleRect();
    // The forward transform takes the query rectangle into the table's system, whose coordinates
    // are then used directly as pixel positions in the file.
    ct.forward(queryRect,srcRect);
    DoublePoint rectMin = srcRect.center();
    ct.inverse(rectMin);
    DoublePoint queryMin = queryRect.center();
    // Truncated gap between the query centre and the centre carried forward and back again, which
    // is normally zero or a small drift.
    int xOffset = (int)(queryMin.x-rectMin.x);
    int yOffset = (int)(queryMin.y-rectMin.y);
    // When the request starts left of the image, the cut-off strip is measured back in query units
    // and added to the offset so the clipped raster is drawn further right. For example, -10
    // pixels at 2 units per pixel adds 20.
    if (srcRect.xmin<0.0) {
       // do some clipping
       DoublePoint old = new DoublePoint(srcRect.xmin,0.0);
       DoublePoint nominal = new DoublePoint(0.0,rectMin.y);
       ct.inverse(old);
       ct.inverse(nominal);
       xOffset+=(int)(nominal.x-old.x);
       srcRect.xmin=0.0;
     } else {
       // Truncation floors the non-negative start to a whole pixel.
       srcRect.xmin=(int)srcRect.xmin;
     }
     if (srcRect.ymin<0.0) {
       // do some clipping
       DoublePoint old = new DoublePoint(0.0,srcRect.ymin);
       DoublePoint nominal = new DoublePoint(rectMin.x,0.0);
       ct.inverse(old);
       ct.inverse(nominal);
       yOffset+=(int)(nominal.y-old.y);
       srcRect.ymin=0.0;
     } else {
       srcRect.ymin=(int)srcRect.ymin;
     }

     TiffFileReader tr = new TiffFileReader(tiffUrl.getFile());

     // Caps the end at the image edge. For example, xmin 900, width 200 and image width 1000 give
     // 200 > 100, so xmax becomes 1000.
     srcRect.xmax = srcRect.width()>(tr.width-srcRect.xmin) ? tr.width : srcRect.xmin + srcRect.width();
     srcRect.ymax = srcRect.height()>(tr.height-srcRect.ymin) ? tr.height : srcRect.ymin + srcRect.height();

     DoubleRect dstRect = new DoubleRect();
     // The clipped pixel rectangle is mapped back to get the output size in query units.
     ct.inverse(srcRect,dstRect);
     dstRect.xmax=(int)(dstRect.xmin+dstRect.width());
     dstRect.ymax=(int)(dstRect.ymin+dstRect.height());

     // recast
     dstRect.xmin=(int)dstRect.xmin;
     dstRect.ymin=(int)dstRect.ymin;

    // source
    int x=(int)srcRect.xmin;
    int y=(int)srcRect.ymin;
    int width=(int)srcRect.width();
    int height=(int)srcRect.height();

    // destination
    int neededWidth=(int)dstRect.width();
    int neededHeight=(int)dstRect.height();

    // A region that shrinks below one output pixel yields only the schema.
    if (neededWidth<1||neededHeight<1) {
      return new RasterFeatureSet(createTableInfo(th,false),null, null);
    }

    // Rejects a start past the image or an empty source region before any pixel reading begins.
    if (x>tr.width||y>tr.height||width<=0||height<=0) {
      return new RasterFeatureSet(createTableInfo(th,false),null, null);
    }
    ImageProducer ip = tr.createRegionProducer(x,y,width,height);
    // when enlarging, apply the raster styles before scaling
    boolean scaling = false;
    // Integer division is at least 1 only when the output is as wide as the whole image. For
    // example, 1200/1000 is 1 but 800/1000 is 0, so only enlargement styles the smaller unscaled
    // region first.
    if (neededWidth/tr.width >=1) {

      if (style != null) {
        scaling=true;
        ip = RasterUtil.addRasterStyles(style,overrides,ip);
      }
    }
    // scale it
    ip = new FilteredImageSource(ip, new ReplicatingScaleFilter(neededWidth,neededHeight));
    // otherwise apply the raster styles after scaling
    if (style != null && !scaling) {
      ip = RasterUtil.addRasterStyles(style,overrides,ip);
    }
    // The offsets, in query units, shift the raster to account for clipping.
    MIRasterIP mrip = new MIRasterIP(xOffset,yOffset,ip);
    FeatureImpl data = new FeatureImpl(null,null,null,null,null,mrip);
    // data is non-null here, so the schema is always flagged as raster.
    return new RasterFeatureSet(createTableInfo(th,(data!=null)),null, data);
  }

  /**
   * Checks whether the file at the given url is a readable, supported tiff file.
   */
  public boolean rasterInit(String url) {
    URL tiffUrl;
    try {
      tiffUrl = new URL(url);
    } catch(Exception e) {
      System.out.println("URL creation error");
      // A malformed URL is reported on standard output and treated as unsupported.
      return false;
    }
    try {
      // Construction parses the header, throws on any unsupported layout and closes the file
      // before returning, so success alone shows the file can be served.
      TiffFileReader tr = new TiffFileReader(tiffUrl.getFile());
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /********** helpers *************/
  private TableInfo createTableInfo(TableDescHelper table,boolean isRaster) throws Exception {
    CoordSys csys = table.getCoordSys();
    // The schema comes from the table's parameter list and coordinate system, with isRaster as the
    // only varying flag.
    return new TableInfoImpl(((TableDescHelperImpl)table).getParamList(),csys,null,null,0,null,isRaster);
  }

}
