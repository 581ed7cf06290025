/*
 * Serves one image, named by the URL in the table name, as a raster feature set for map queries.
 * Every query returns a RasterFeatureSet built from table info that carries the descriptor's param
 * list and coordinate system. Image data is attached only by queryAll and by the rectangle-based
 * queries, and only when the query params leave rasters on. queryInRadius and queryInRegion reach
 * queryInRect through their bounding boxes. queryInRect maps the query rectangle into image
 * pixels, clips it to the image, and hands an ImageIO reader, read settings and scaling op to an
 * MIRasterIIO, which reads the pixels when it is drawn. rasterInit reports whether any ImageIO
 * reader handles a file's suffix.
 */
package com.zalberio.dp.imageio;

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
import com.zalberio.dp.util.MIConnectionPoolManager;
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

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class IIODataProvider implements DataProvider, RasterHandler
{
	public IIODataProvider()
	{
	}

	public void init(ParamList pl)
	{
	}

	public void dispose()
	{
	}
	
	public void setConnectionPoolManager(MIConnectionPoolManager cpm)
	{
	}

	public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
	{
		return createTableInfo(tdh, true);
	}
	
	/**
	 * The descriptor must be a TableDescHelperImpl, or the cast throws. The flag goes straight to
	 * TableInfoImpl. getTableInfo always passes true; the query methods pass true only when a
	 * raster feature is attached.
	 */
	private TableInfo createTableInfo(TableDescHelper tdh, boolean rasterOffFlag) throws Exception
	{
		CoordSys cs = tdh.getCoordSys();
 
		ParamList theInfo = ((TableDescHelperImpl)tdh).getParamList();
		
		return new TableInfoImpl(theInfo,	cs, null, null, 0, null, rasterOffFlag);
	}

	public FeatureSet queryAll(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		QueryParams params) throws Exception
	{
		boolean doRasters = true;
		FeatureImpl iIOFeature = null;	//Returned as null if rasters off.

		// Null params mean rasters are on; only an explicit getRaster() of false turns them off.
		if ((params != null) && (!params.getRaster()))
			doRasters = false;

		if (doRasters)
		{
			// The table name is used as a URL, and its content must be an ImageProducer or the
			// cast throws ClassCastException.
			URL imageURL = new URL(tdh.getTableName());
			ImageProducer ip = (ImageProducer)imageURL.getContent();
		
			MIRasterIP miRaster = new MIRasterIP(0.0, 0.0, ip);
			iIOFeature = new FeatureImpl(null,null,null,null,null,miRaster);
		}

		// The flag is true exactly when a feature was built, so with rasters off the set holds a
		// null feature and a false flag.
		FeatureSet iIOFeatureSet = new RasterFeatureSet(
			this.createTableInfo(tdh, (iIOFeature!=null)), null, iIOFeature);

		return iIOFeatureSet;
	}

	public FeatureSet queryAtPoint(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		DoublePoint doublepoint, CoordSys pointCoordsys, QueryParams params) throws Exception
	{
		// Point, attribute and key queries never return image data; each gives a raster set with
		// no feature.
		FeatureSet iIOFeatureSet = new RasterFeatureSet(
			this.createTableInfo(tdh, false), null, null);	
		return iIOFeatureSet;
	}

	public FeatureSet queryByAttribute(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		Attribute attribute, String s, QueryParams params) throws Exception
	{
		FeatureSet iIOFeatureSet = new RasterFeatureSet(
			this.createTableInfo(tdh, false), null, null);	
		return iIOFeatureSet;
	}

	public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys queryCoordsys, List columns,
		List searchColumns, List operators, List tuples, QueryParams params) throws Exception
	{
		return new RasterFeatureSet(this.createTableInfo(tdh, false), null, null);
	}

	public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		PrimaryKey[] primarykeys, QueryParams params) throws Exception
	{
		FeatureSet iIOFeatureSet = new RasterFeatureSet(
			this.createTableInfo(tdh, false), null, null);		
		return iIOFeatureSet;
	}

	public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String s, QueryParams params)
	{
		return null;
	}

	public FeatureSet queryInRadius(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		DoublePoint doublepoint, double d, Unit unit, QueryParams params) throws Exception
	{
		boolean doRasters = true;
		FeatureSet iIOFeatureSet;
		// Only the bounding box of the 24-sided polygon is used, so the result is the same raster
		// queryInRect gives for that box. The unit must be a LinearUnit or the cast throws.
		int num_sides = 24;

		if ((params != null) && (!params.getRaster()))
			doRasters = false;

		if (doRasters){

			//Query the bounding rectangle of the circle
			DoubleRect dr = GeoUtilities.getBounds(GeoUtilities.createCircularPolygon(doublepoint, queryCoordsys, d, 
				(LinearUnit)unit, num_sides));
			iIOFeatureSet = this.queryInRect(tdh, queryColumns, queryCoordsys, dr, params);
		}
		else{
			iIOFeatureSet = new RasterFeatureSet(
				this.createTableInfo(tdh, false), null, null);

		}

		return iIOFeatureSet;
	}

	public FeatureSet queryInRegion(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		Geometry geom, QueryParams params) throws Exception
	{
		// A region is reduced to its bounding rectangle, so the raster covers the whole bounds
		// rather than the region's shape.
		return queryInRect(tdh, queryColumns, queryCoordsys, geom.getBounds(), params);
	}

	public FeatureSet queryInRect(TableDescHelper tdh, String[] queryColumns, CoordSys queryCoordsys,
		DoubleRect doublerect, QueryParams params) throws Exception
		{
		boolean doRasters = true;
		FeatureImpl iIOFeature = null;	//Returned as null if rasters off.
		FeatureSet iIOFeatureSet;
		// This cast runs before the raster check, so a descriptor that is not a
		// TableDescHelperImpl fails even with rasters off.
		ParamList theInfo = ((TableDescHelperImpl)tdh).getParamList();

		if ((params != null) && (!params.getRaster()))
			doRasters = false;

		if (doRasters){
			URL imageURL = new URL(tdh.getTableName());			
			CoordSys imageCS = tdh.getCoordSys();		//Coordsys of the actual image
		
			theInfo.getParamList("rasterstyle", null);
			theInfo.getParamList("rasteroverrides", new ParamList());
			
			int xmod;
			int ymod;

			DoublePoint top_left_dp;
			DoublePoint qry_center_pnt;
			
			//Query rectangle in image pixel coordinates
			DoubleRect pixelimageDR = new DoubleRect();
			CoordTransform ct = new CoordTransform(queryCoordsys, imageCS);
			ct.forward(doublerect, pixelimageDR);
			// The pixel rectangle's centre is mapped back in place by ct.inverse, so
			// qry_center_pnt ends in query coordinates.
			qry_center_pnt = pixelimageDR.center();
			ct.inverse(qry_center_pnt);

			//Offset between the centre of the query rectangle and its back-transformed centre.
			int xmod_cent = (int)(doublerect.center().x - qry_center_pnt.x);
			int ymod_cent = (int)(doublerect.center().y - qry_center_pnt.y);

			// A query starting left of the image is read from column 0. top_left_dp becomes the
			// query x of the query's left edge and top_centre_dp the query x of the image's left
			// edge. Their gap shifts the drawing right; for example, 100 and 150 give xmod =
			// xmod_cent + 50.
			if (pixelimageDR.xmin < 0){
				top_left_dp = new DoublePoint(pixelimageDR.xmin, 0.0);
				DoublePoint top_centre_dp = new DoublePoint(0.0, qry_center_pnt.y);
				ct.inverse(top_left_dp);
				ct.inverse(top_centre_dp);
				xmod = xmod_cent + (int)Math.round(top_centre_dp.x - top_left_dp.x);
				pixelimageDR.xmin = 0.0;
			}else{
				// Truncating a non-negative xmin makes the source region start on a whole pixel
				// column.
				pixelimageDR.xmin = (int)pixelimageDR.xmin;
				top_left_dp = new DoublePoint(pixelimageDR.xmin, 0.0);
				ct.inverse(top_left_dp);
				xmod = (int)Math.round(xmod_cent + top_left_dp.x);
			}

			// The same clipping and offset as for x, applied to the top edge.
			if (pixelimageDR.ymin < 0){
				top_left_dp = new DoublePoint(0.0, pixelimageDR.ymin);
				DoublePoint top_centre_dp = new DoublePoint(qry_center_pnt.x, 0.0);
				ct.inverse(top_left_dp);
				ct.inverse(top_centre_dp);
				ymod = ymod_cent + (int)Math.round(top_centre_dp.y - top_left_dp.y);
				pixelimageDR.ymin = 0.0;
			}else{
				pixelimageDR.ymin = (int)pixelimageDR.ymin;
				top_left_dp = new DoublePoint(0.0, pixelimageDR.ymin);
				ct.inverse(top_left_dp);	
				ymod = (int)Math.round(ymod_cent + top_left_dp.y);
			}
			
			String file = imageURL.getFile();
			// The reader is picked by the text after the last dot in the URL path; with no dot the
			// whole path is the suffix. If no reader matches, next() throws
			// NoSuchElementException.
			ImageReader reader = ImageIO.getImageReadersBySuffix(file.substring(file.lastIndexOf(".") + 1)).next();
			ImageReadParam readParam = reader.getDefaultReadParam();
			ImageInputStream iis = ImageIO.createImageInputStream(new BufferedInputStream(imageURL.openStream()));
			if (iis == null){
				throw new IOException("Trouble opening the file " + file);
			}
			// On success the stream and reader are not closed here; the MIRasterIIO built below
			// keeps using them. Only the early exits below close them.
			reader.setInput(iis, true);
			// A size RasterUtil does not read (e.g. of a BMP) is taken from the reader.
			Dimension dim;
			try{
				dim = RasterUtil.getDimension(imageURL);

				if (dim == null){
					// Width and height of image 0 come from the reader when RasterUtil gives no
					// size.
					dim =  new Dimension(reader.getWidth(0), reader.getHeight(0));
				}
			}
			catch (Exception e){
				// A file that cannot be sized gives no raster, so its stream and reader are released.
				iis.close();
				reader.dispose();
				throw e;
			}

			// xmax is clipped to the image. For example, with an image 1000 wide, xmin 900 and
			// width 300, 300 > 100 gives xmax = 1000; otherwise xmax stays xmin + width.
			pixelimageDR.xmax = (pixelimageDR.width()  > (dim.width - pixelimageDR.xmin)  ? (double)dim.width  : (pixelimageDR.xmin + pixelimageDR.width()));
			pixelimageDR.ymax = (pixelimageDR.height() > (dim.height - pixelimageDR.ymin) ? (double)dim.height : (pixelimageDR.ymin + pixelimageDR.height()));

			int w = (int)pixelimageDR.xmin;
			int h = (int)pixelimageDR.ymin;
			// The +1 takes in the column holding a fractional xmax: xmin 10.0 and xmax 20.5 give
			// width 10.5 and n_w 11, columns 10 to 20.
			int n_w = (int)pixelimageDR.width() + 1;				//new width of subImage
			int n_h = (int)pixelimageDR.height() + 1;				//new height of subimage

			//get query coordinates of the adjusted pixel image corners
			DoubleRect modrasterDR = new DoubleRect();
			DoubleRect calcpixelimageDR = new DoubleRect(w, h, w + n_w, h + n_h);	//adjusted pixel image
			// The whole-pixel region is mapped back to query coordinates; its size there drives
			// the skip checks and the scale.
			ct.inverse(calcpixelimageDR, modrasterDR);

			double width = modrasterDR.width();
			double height = modrasterDR.height();

			// A raster under one query unit in either direction yields the empty set, after the
			// stream and reader are released.
			if (width < 1.0 || height < 1.0){
				iis.close();
				reader.dispose();
				return new RasterFeatureSet(this.createTableInfo(tdh, false), null, null);
			}

			// A region starting past the image edge, or one with no size, also yields the empty
			// set.
			if (w > dim.width || h > dim.height || n_w <= 0 || n_h <= 0){
				iis.close();
				reader.dispose();
				return new RasterFeatureSet(this.createTableInfo(tdh, false), null, null);
			}

			Rectangle sourceRegion = new Rectangle(w, h, n_w, n_h);
			readParam.setSourceRegion(sourceRegion);
			// MIRasterIIO.draw reads at the origin and uses this offset only as the drawing
			// position.
			readParam.setDestinationOffset(new Point(xmod, ymod));

			//Scale from image pixels to query coordinates
			double widthScale = width / n_w;
			// The horizontal ratio scales both axes. For example, 100 pixels spanning 50 query
			// units gives 0.5.
			AffineTransformOp scaleOp = new AffineTransformOp(AffineTransform.getScaleInstance(widthScale, widthScale),
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

			// A reader that can render at a given size is asked for width by height, and the scale
			// op above is kept.
			if (readParam.canSetSourceRenderSize()){
				readParam.setSourceRenderSize(new Dimension((int)width, (int)height));
			}
			else{
				// Otherwise the image is subsampled by the whole part of 1/widthScale, and the op
				// scales the rest. widthScale 0.25 reads every 4th pixel with op scale 1.0; 0.3
				// gives period 3 and op scale 0.9. When widthScale is above 1, nothing is
				// subsampled and the op enlarges.
				double subsample = 1.0 / widthScale;
				//subsampling periods below 1 are invalid
				if (subsample >= 1.0){
					readParam.setSourceSubsampling((int)subsample, (int)subsample, 0, 0);
					scaleOp = new AffineTransformOp(AffineTransform.getScaleInstance(widthScale * (int)subsample,
						widthScale * (int)subsample), AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
				}
			}

			// Reading is deferred until the raster is drawn.
			MIRasterIIO iIOR = new MIRasterIIO(reader, readParam, scaleOp);
			iIOFeature = new FeatureImpl(null,null,null,null,null,iIOR);
		}

		iIOFeatureSet = new RasterFeatureSet(
			this.createTableInfo(tdh, (iIOFeature!=null)), null, iIOFeature);

		return iIOFeatureSet;
	}

	public boolean rasterInit(String ss)
	{
		// Plugins are rescanned so that readers added to the classpath are found before the suffix
		// lookup.
		ImageIO.scanForPlugins();

		try{
			// Any exception here, such as a null name, is reported as false.
			String fileExt = ss.substring((ss.lastIndexOf(".") + 1));
			
			if (!ImageIO.getImageReadersBySuffix(fileExt).hasNext()){
				return false;
			}
			return true;
		}
		catch(Exception e){
				return false;
		}
	}

}
