package com.zalberio.dp.jdkraster;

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
import com.sun.jimi.core.filters.EnhancedCropImageFilter;
import com.sun.jimi.core.filters.ReplicatingScaleFilter;

import java.awt.Dimension;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * This is a MapInfo data provider for Raster images - the table name
 * of the table description helper is the URL of the image.
 */
 
public class JDKRasterDataProvider implements DataProvider, RasterHandler
{


/**   
		Initializes this DP; nothing needs to be done here.
   	@param params The parms that were supplied for this DP
 */
  public void init(ParamList params) {}

/**                                    
		Release any resources and perform clean up.   
*/ 
  public void dispose() {}

/**                                    
		Get some meta data about this table                              
                                                  
                                              
 @param helper The table description helper that describes this table in detail       
 @return the TableInfo which contains details of the table                       
 */
  public TableInfo getTableInfo(TableDescHelper helper) throws Exception
  {
    // The TableInfo is always built with the raster flag set, regardless of any query.
    return createTableInfo(helper,true);
  }

/**                
		Used by data provider query methods to create the table info contained in the     
   	feature set(s) returned by the queryXX methods.                               
*/

   private TableInfo createTableInfo(TableDescHelper helper,boolean requiresRaster) throws Exception 
   {
		CoordSys coordSys = helper.getCoordSys();
		// The helper must be a TableDescHelperImpl, or the cast throws a ClassCastException. The
		// flag records whether the returned set holds a raster.
		return new TableInfoImpl(((TableDescHelperImpl)helper).getParamList(), coordSys, null, null, 0, null, requiresRaster);
	}

/** 
     Query a table and return all the records.

     @param helper The description of the table

     @param queryCoordSys Defines the CoordSys into which the spatial data will be transformed.

     @param params The definition of how to retrieve the data.  Providing nulll is the
            same as asking for everything, eg queryByAll.
 	  @return FeatureSet The FeatureSet containing the whole image, if a raster was requested.
*/

  public FeatureSet queryAll(TableDescHelper helper,
                              String[] selectColumns,
                              CoordSys queryCoordSys,
                              QueryParams params)
                         throws Exception
  {
    FeatureImpl f=null;
  	
    // A null params is treated as a raster request.
    if((params  == null)||(params.getRaster()))
    {
      // The table name must parse as a URL and its content must be an ImageProducer, or this
      // throws. The image is fetched again on every call.
      Object o = (new URL(helper.getTableName())).getContent();
      ImageProducer im = (ImageProducer)o;
      // The whole image is placed at offset 0,0 with no crop, scaling or coordinate transform.
      MIRasterIP ip = new MIRasterIP(0.0,0.0,im);
      f = new FeatureImpl(null,null,null,null,null,ip);
	  }
	
    // The raster flag is true only when a feature was built.
    return new RasterFeatureSet(createTableInfo(helper,(f != null)),null,f);

  }
/**                                    
		Point queries are not supported; returns a feature set without a raster.
                                                
 @param helper The description of the table                           
*/
  	
	  	
  public FeatureSet queryAtPoint(TableDescHelper helper,
                                 String[] selectColumns,
                                 CoordSys queryCoordSys,
                                 DoublePoint point,
                                 CoordSys pointCoordSys,
                                 QueryParams params)
                            throws Exception
   {
   
    return new RasterFeatureSet(createTableInfo(helper,false),null,null);
	
   }
/**                      
		Attribute queries are not supported; returns a feature set without a raster.
                                                 
 @param helper The description of the table                            
*/

  public FeatureSet queryByAttribute(TableDescHelper helper,
                                     String[] selectColumns,
                                     CoordSys queryCoordSys,
                                     Attribute attr,
                                     String attrValue,
                                     QueryParams params)
                                throws Exception
  
  {
   
    return new RasterFeatureSet(createTableInfo(helper,false),null,null);

  }
  public FeatureSet queryByAttributes(TableDescHelper helper,
                                      CoordSys queryCoordSys,
                                      List columns,
                                      List searchColumns,
                                      List operators,
                                      List tuples,
                                      QueryParams params)
                                throws Exception
  {
    return new RasterFeatureSet(createTableInfo(helper,false),null,null);
  }
/**                      
		Primary key queries are not supported; returns a feature set without a raster.
                                                 
 @param helper The description of the table                            
*/
	
	   
  public FeatureSet queryByPrimaryKey(TableDescHelper helper,
                                      String[] colNames,
                                      CoordSys queryCoordSys,
                                      PrimaryKey[] keyArray,
                                      QueryParams params)
                               throws Exception
  {
    return new RasterFeatureSet(createTableInfo(helper,false),null,null);
  }
/**                              
		The JDKRasterDataProvider DataProvider does not support statistics.         
                                                
 @param helper The description of the table 	      
*/
  public ColumnStatistics queryForColumnStatistics(TableDescHelper helper,
                                                   String colName,
                                                   QueryParams params)
  {
	// Callers get null, not an empty statistics object.
	return null;
  }  

/**                      
		Query a table for features that are within a certain distance         
   	of a defined point (using the Unit), by querying the bounds of the circle.
                                                 
                                                 
 @param helper The description of the table                        
 @param queryCoordSys Defines the CoordSys into which the spatial data will be transformed.          
 @param point DoublePoint of the centre of the circle to be used in the query.                 
 @param radius The radius of the desired search area                  
 @param unit The Unit of the radius                          
 @param params The definition of how to retrieve the data. 
 Providing null is the same as asking for everything, eg queryByAll.        
 */

  public FeatureSet queryInRadius(TableDescHelper helper,
                                  String[] colNames,
                                  CoordSys queryCoordSys,
                                  DoublePoint point,
                                  double radius,
                                  Unit unit,
                                  QueryParams params)
                             throws Exception
  {
    FeatureSet fs = null;
    
    if((params  == null)||(params.getRaster()))
    {
      // The circle is approximated by a 24-point polygon and only its bounding rectangle is
      // queried. For centre (x,y) and radius r this is roughly x-r..x+r by y-r..y+r. The unit must
      // be a LinearUnit, or the cast throws.
      DoubleRect mbr = GeoUtilities.getBounds(GeoUtilities.createCircularPolygon(point, queryCoordSys, radius, (LinearUnit)unit, 24));
      fs = queryInRect(helper,colNames,queryCoordSys,mbr,params);
    }
    else
    {
      // When no raster is wanted, the geometry work is skipped.
      fs = new RasterFeatureSet(createTableInfo(helper,false),null,null);
    }
    
    return fs;
  }               
  
/**                   
 Query a table for features that are within the bounds of a certain geometry.
                                               
                                               
 @param helper The description of the table                         
 @param queryCoordSys Defines the CoordSys into which the spatial data will be transformed.    
 @param polygon The geometry to be used in the query.                    
 @param params The definition of how to retrieve the data.  
 Providing null is the same as asking for everything, eg queryByAll.        
*/
  public FeatureSet queryInRegion(TableDescHelper helper,
                                  String[] colNames,
                                  CoordSys queryCoordSys,
                                  Geometry polygon,
                                  QueryParams params)
                             throws Exception
   {
 	// Only the bounds of the geometry are used, so the result equals queryInRect on its bounding
 	// rectangle.
 	return queryInRect(helper,colNames,queryCoordSys,polygon.getBounds(),params);
   }
 /**
   Query a table for features within a particular rectangular area.

   @param helper The description of the table

   @param queryCoordSys Defines the CoordSys into which the spatial data will be transformed.

   @param imageQueryRect The defined rectangular area to restrict the query.

   @param params The definition of how to retrieve the data.  Providing nulll is the
          same as asking for everything, eg queryByAll.
   @return FeatureSet The FeatureSet containing the cropped and scaled image, if any.
*/
  public FeatureSet queryInRect(TableDescHelper helper,
                                String[] colNames,
                                CoordSys queryCoordSys,
                                DoubleRect imageQueryRect,
                                QueryParams params)
                          throws Exception
  {
    FeatureImpl f=null;
    ParamList baseParams = ((TableDescHelperImpl)helper).getParamList();
    

    if((params  == null)||(params.getRaster()))
    {
      URL rasterURL = new URL(helper.getTableName());
      CoordSys imageCoordSys = helper.getCoordSys();     
      ParamList rasterImageStyle = baseParams.getParamList("rasterstyle",null);
      // The override defaults to an empty list so addRasterStyles never receives null for it. A
      // null style disables styling entirely.
      ParamList rasterImageStyleOverride = baseParams.getParamList("rasteroverrides",new ParamList());
      

      //first calculate the image equivalent of the coord-sys rect
      CoordTransform ct = new CoordTransform(queryCoordSys,imageCoordSys);
     
      //calculate the corresponding image rect for the coord-sys rect
      DoubleRect imageRect = new DoubleRect();
      ct.forward(imageQueryRect,imageRect); 
      
      //now we need to calculate the amount by which we're off
      DoublePoint imageCenter = imageRect.center();
      //convert from image back to CoordSys
      ct.inverse(imageCenter);
      DoublePoint queryCenterPlusOffset = imageQueryRect.center();
      // The centre difference is truncated toward zero to whole units.
      int xOffset = (int)(queryCenterPlusOffset.x - imageCenter.x);
      int yOffset = (int)(queryCenterPlusOffset.y - imageCenter.y);
     
      //if the image Rectangle starts before the origin
      //then we must clip it to the origin and add the clipped distance to the offset
      int xOrigin = 0; 
      
      // When the query starts left of the image, the crop is clipped to pixel 0 and the clipped
      // distance, in query units, is added to the offset.
      if (imageRect.xmin < 0)
      {
        //in pixel terms
        DoublePoint originRect = new DoublePoint(imageRect.xmin,0);
        DoublePoint originCenter = new DoublePoint(0,imageCenter.y);
        ct.inverse(originRect);
        ct.inverse(originCenter);
        xOrigin = (int)(originCenter.x - originRect.x);
        //now reset the bound of the image rect
        
        imageRect.xmin = 0;  
        xOffset+=xOrigin;
      }
      else
      {
        //nearest integer minimum will do
        imageRect.xmin = (int)imageRect.xmin;
        DoublePoint originRect = new DoublePoint(imageRect.xmin,0); 
        ct.inverse(originRect);
        // The compound assignment narrows the double back to int, truncating the position.
        xOffset += originRect.x;
      }
      
      //as above, but for the y dimension
      int yOrigin = 0; 
      // The same clipping as for x applies, along the y axis.
      if (imageRect.ymin < 0)
      {
        //in pixel terms
        DoublePoint originRect = new DoublePoint(0,imageRect.ymin);
        DoublePoint originCenter = new DoublePoint(imageCenter.x,0);
        ct.inverse(originRect);
        ct.inverse(originCenter);
        yOrigin = (int)(originCenter.y - originRect.y);
        
        imageRect.ymin = 0;
        yOffset+=yOrigin;
      }
      else
      {
        //nearest integer minimum will do
        imageRect.ymin = (int)imageRect.ymin;
        DoublePoint originRect = new DoublePoint(0,imageRect.ymin); 
        ct.inverse(originRect);
        yOffset += originRect.y;
      }
      
      // determine the image size
       Dimension size = RasterUtil.getDimension(rasterURL);

      //if we still can't determine size, the image (an ImageProducer, see rasterInit) is loaded for it
      if (size == null)
      {
         size = RasterUtil.getJPEGDimension(rasterURL);
      }
 
      //check if crop exceeds the size of the image
      imageRect.xmax = (imageRect.width() > (size.width -imageRect.xmin)) ? size.width : imageRect.xmin + imageRect.width();
      imageRect.ymax = (imageRect.height() > (size.height -imageRect.ymin)) ? size.height : imageRect.ymin + imageRect.height();
  
      //crop (given the pixel size from the imageRect)
      int x = (int)imageRect.xmin;
      int y = (int)imageRect.ymin;
      // Adds 1 so the last partly covered pixel is included; a width of 0 still crops one pixel.
      int w = ((int)imageRect.width())+1;
      int h = ((int)imageRect.height())+1;
      
      //size of the cropped area in the query CoordSys, used to scale the new image
      DoubleRect newImageRect = new DoubleRect();
      // The crop's extent in query units becomes the size of the scaled output image.
      ct.inverse(new DoubleRect(x,y,x+w,y+h),newImageRect);
      
      double width = newImageRect.width();
      double height =  newImageRect.height();
      
      // return no raster if the cropped area maps to less than 1 unit in either direction
      double numPixW = width;
      double numPixH = height;
      
  
      
      // Below 1 unit the output size would truncate to 0 in either direction, so no raster is
      // returned.
      if ((numPixW < 1)||(numPixH <1))
      {
        return new RasterFeatureSet(createTableInfo(helper,false),null,null);
      }
      
      //if we've gone over the extent of the image then play safe and disable etc.
      if ((x > size.width)||(y > size.height)||(w <=0)||(h<=0))
      {
        // Reached when the crop starts beyond the image or has no area.
        return new RasterFeatureSet(createTableInfo(helper,false),null,null);
      }
      
      // The image is fetched only after every rejection check has passed.
      ImageProducer imageSrc=(ImageProducer)rasterURL.getContent();
      
     //create cropped Image        
      ImageProducer croppedImage = new FilteredImageSource(imageSrc, new EnhancedCropImageFilter(x,y,w,h));
      //work out if we're zooming in or out
      boolean zoomingIn = ((numPixW/(double)size.width) >= 1);
  
      // Styles are applied once: to the cropped image before scaling when zooming in, otherwise to
      // the scaled result below.
      if ((rasterImageStyle != null)&&(zoomingIn))
      {  
  //when zooming in, apply styles to the cropped image before scaling
        croppedImage = RasterUtil.addRasterStyles(rasterImageStyle, rasterImageStyleOverride, croppedImage);
      }
      
      //create scaled Image
      ImageProducer scaledImage = new FilteredImageSource(croppedImage, new ReplicatingScaleFilter((int)width, (int)height));
    
      if ((rasterImageStyle != null)&&(!zoomingIn))
      {
        scaledImage = RasterUtil.addRasterStyles(rasterImageStyle, rasterImageStyleOverride, scaledImage);
      }
        
      // The offsets place the scaled image in query coordinates.
      MIRasterIP ris = new MIRasterIP(xOffset,yOffset,scaledImage);

      f = new FeatureImpl(null,null,null,null,null,ris);
    }
   
    return new RasterFeatureSet(createTableInfo(helper,(f != null)),null,f);
   
  }
  
  /**
   * Returns true only when the root parses as a URL and its content is an ImageProducer. Only
   * IOException is caught from getContent; other runtime exceptions propagate.
   */
  public boolean rasterInit(String rasterRootURL)
  {
 
    URL testURL;
   
   
    try
    {
      testURL = new URL(rasterRootURL);
    }
    catch (Exception mue)
    {
      System.out.println("URL creation error");
      return false;
    }   
    
    try
    {
      Object o = testURL.getContent();
      return (o instanceof ImageProducer);
    }
    catch (IOException ioe)
    {
      return false;
    }
   
  }
}
