package com.zalberio.dp.mrsid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageReadParam;

public class MrSIDDataProvider extends AbstractRasterDataProvider
{
    
    /**
     * Builds a raster for one request: reads the map rectangle as a source region and picks a
     * power-of-two magnification for decoding.
     */
    protected MIRaster getRaster(TableDescHelper tableDesc, DoubleRect mapRect, DoubleRect desktopRect, RasterRendition rendition) throws Exception
    {
	
	RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper)tableDesc;
	URL url = new URL(rasterTableDesc.getRasterUrl());
	//Get the filename from the URL & remove the preceding slash if it exists
	String sourceFile = url.getFile();
	// The native reader takes a plain path, so a leading slash left by file URLs is dropped.
	sourceFile = (sourceFile.startsWith("/")) ? sourceFile.substring(1) : sourceFile;
	MrSIDImageReader mrr = new MrSIDImageReader();
	mrr.initialize_(sourceFile);

	ImageReadParam imageReadParam = new ImageReadParam();
	// the whole pixels that the map rectangle touches
	imageReadParam.setSourceRegion(new Rectangle2D.Double(mapRect.xmin
		,mapRect.ymin
		,mapRect.width()
		,mapRect.height()).getBounds());
	
	// Output pixels per map unit; the translation below maps mapRect.xmin to desktopRect.xmin.
	double mapXRatio = desktopRect.width()/mapRect.width();
	double mapYRatio = desktopRect.height()/mapRect.height();
	  
	double tx = (desktopRect.xmin - mapXRatio*mapRect.xmin);
	double ty = (desktopRect.ymin -mapYRatio*mapRect.ymin);
	
	
	AffineTransform bitmapTransform = new AffineTransform(mapXRatio,0.,0.,mapYRatio
							      ,tx,ty);
	AffineTransformOp op = new AffineTransformOp(bitmapTransform,AffineTransformOp.TYPE_BILINEAR);

	// Stays 1 if the first loop test fails, for example when the ratio is above 1.
	double magnification = 1;

	//halve the magnification while it stays at or above the smaller
	//map ratio and the longer side of the region still covers a tile
	
	double smallestMag;

	// The floor keeps the longer side of the region at least one 256 pixel tile; a 2048 wide
	// region gives a floor of 0.125.
	if(mapRect.width() <= mapRect.height())
	    smallestMag = 256./ mapRect.height();
	else
	    smallestMag = 256./ mapRect.width();

	  
	double currentMag = 1;
	  
	// Tests against the smaller of the two ratios. With a ratio of 0.3 the magnification steps 1,
	// 0.5 and stops there, since 0.25 is below 0.3.
	if(mapXRatio < mapYRatio)
	{
	    for(int i=0;mapXRatio<=currentMag&&currentMag>=smallestMag;i++)
	    {
		magnification = currentMag;
		currentMag = currentMag/2;
	    }
	}
	else
	{
	    for(int i=0;mapYRatio<=currentMag&&currentMag>=smallestMag;i++)
	    {
		magnification = currentMag;
		currentMag = currentMag/2;
	    }
	}

	
	return new MIRasterMrSID(mrr,imageReadParam,op,magnification);
    }



    
    protected Dimension getRasterDimension(TableDescHelper tableDesc) throws Exception
    {

	RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper)tableDesc;
	URL url = new URL(rasterTableDesc.getRasterUrl());
	//Get the filename from the URL & remove the preceding slash if it exists
	String sourceFile = url.getFile();
    
	// Opens a fresh reader only to read the image size.
	sourceFile = (sourceFile.startsWith("/")) ? sourceFile.substring(1) : sourceFile;
	MrSIDImageReader mrr = new MrSIDImageReader();
	mrr.initialize_(sourceFile);
	
	int width_ = mrr.getWidth_();
	
	int height_ = mrr.getHeight_();
	
	return new Dimension(width_,height_);
    }


    
    // ****************************************************************************
    //  LOAD IMAGE
    //
    // This is normally used to load an image from a URL into memory.  In our case we
    // will leave it unimplemented.
    // ****************************************************************************

    public boolean loadImage (String path, URL url)
    throws IOException
    {
	//no-op, return true to allow this provider to work
	return true;

    }


    public TableInfo getTableInfo(TableDescHelper tableDesc)  throws Exception
    {
		return getTableInfo(tableDesc,true);
	
    }
	
    protected TableInfo getTableInfo(TableDescHelper tableDesc, boolean typeProperties)  throws Exception
	{
	   // the typeProperties option is ignored here
	
	RasterTableDescHelper rasterTableDesc = (RasterTableDescHelper)tableDesc;
	CoordSys coordSys = null;
	String tableName = null;
	
	//override user passed in name
	tableName = AbstractRasterDataProvider.createTableName(rasterTableDesc);
	
	// With no coordinate system given, a non-earth one in miles with a flipped y axis is used.
	if(tableDesc.getCoordSys() == null)
	    coordSys = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"mi\" Affine Units \"mi\", 1, 0, 0, 0, -1, 0");
	else
	    coordSys = tableDesc.getCoordSys();
	

	DoubleRect bounds = null;
	bounds = getBounds(tableDesc);

	// Registration points come from the helper when it has them, otherwise from the image.
	return new RasterTableInfo(tableName,bounds,coordSys, true,getRasterDimension(tableDesc), null, this.getMapRegistrationPoints(rasterTableDesc), getRasterRegistrationPoints(rasterTableDesc),this.getNumberOfRegistrationPoints(rasterTableDesc), null, null);
	}
    
    /*
     * Returns the four corner registration points of the raster image in map
     * coordinates, taken from the helper if set, otherwise read from the image.
     */
    public double[] getMapRegistrationPoints(RasterTableDescHelper rasterTableDesc) throws Exception
    {
	double[] mapPts = new double[8];
	// The helper's array is returned as is, not copied.
	if(rasterTableDesc.getMapRegistrationPoints()!=null)
	    mapPts = rasterTableDesc.getMapRegistrationPoints();
	else
	{
	    URL url = new URL(rasterTableDesc.getRasterUrl());
	    //Get the filename from the URL & remove the preceding slash if it exists
	    String sourceFile = url.getFile();
	    sourceFile = (sourceFile.startsWith("/")) ? sourceFile.substring(1) : sourceFile;
	    MrSIDImageReader mrr = new MrSIDImageReader();
	    mrr.initialize_(sourceFile);
	    

	    double x1 = mrr.getXOrigin_();
	    double y1 = mrr.getYOrigin_();

	    double x2 = mrr.getXOrigin_();
	    // The resolution may be negative, so the corners are ordered below to put the smaller y
	    // first on each side.
	    double y2 = mrr.getYOrigin_() + (mrr.getYResolution_() * mrr.getHeight_());

	    double x3 = mrr.getXOrigin_() + (mrr.getXResolution_() * mrr.getWidth_());
	    double y3 = mrr.getYOrigin_();

	    double x4 = mrr.getXOrigin_() + (mrr.getXResolution_() * mrr.getWidth_());
	    double y4 = mrr.getYOrigin_() + (mrr.getYResolution_() * mrr.getHeight_());

	    double[] pts = new double[8];
	    
	    //left side, smaller y first
	    pts[0] = x1;
	    pts[1] = (y1<y2) ? y1 : y2;
	    pts[2] = x2;
	    pts[3] = (y1<y2) ? y2 : y1;
	    //right side, smaller y first
	    pts[4] = x3;
	    pts[5] = (y3<y4) ? y3 : y4;
	    pts[6] = x4;
	    pts[7] = (y3<y4) ? y4 : y3;

	   
	    mapPts[0] = pts[0];
	    mapPts[1] = pts[1];
	    mapPts[2] = pts[2];
	    mapPts[3] = pts[3];
	    mapPts[4] = pts[4];
	    mapPts[5] = pts[5];
	    mapPts[6] = pts[6];
	    mapPts[7] = pts[7];
	}
	return mapPts;
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper rasterTableDesc) throws Exception
    {
	double[] rasPts;
	if(rasterTableDesc.getRasterRegistrationPoints()!=null)
	    rasPts = rasterTableDesc.getRasterRegistrationPoints();
	else{
	    Dimension dim = getRasterDimension(rasterTableDesc);
	    // Image corners in the same order as the map points: left top, left bottom, right top,
	    // right bottom.
	    rasPts =  new double[]{0, 0, 0, dim.getHeight(), dim.getWidth(), 0, dim.getWidth(), dim.getHeight()} ;
	}
	return rasPts;
	
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rasterTableDesc){
	// four for the corners read from the image, else the helper's own count
	return (rasterTableDesc.getMapRegistrationPoints()!=null) ? rasterTableDesc.getNumberOfRegistrationPoints() : 4;
    }
	
}
