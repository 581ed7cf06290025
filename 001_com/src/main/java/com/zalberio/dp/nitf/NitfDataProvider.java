package com.zalberio.dp.nitf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.rpf.RpfFrame;
import com.zalberio.dp.rpf.RpfCoverageSection;
import com.zalberio.dp.rpf.RpfSection;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.stream.FileImageInputStream;

/**
 * Implementation of the NITF data provider.
 *
 */
public class NitfDataProvider extends AbstractRasterDataProvider
{

	/* (non-Javadoc)
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRasterDimension(com.zalberio.dp.TableDescHelper)
	 */
	protected Dimension getRasterDimension(TableDescHelper tableHelper)
			throws Exception
	{
        // The helper must be a RasterTableDescHelper; any other TableDescHelper fails this cast
        // with a ClassCastException.
        RasterTableDescHelper helper = (RasterTableDescHelper) tableHelper;
        NitfImageReader imageReader = getImageReader(helper);
        try
        {
        	return new Dimension(imageReader.getWidth(0), imageReader.getHeight(0));
        }
        finally
        {
    		// The reader is disposed even when reading the size throws, so each call opens and
    		// releases its own reader.
    		imageReader.dispose();
        }
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRaster(com.zalberio.dp.TableDescHelper, com.zalberio.util.DoubleRect, com.zalberio.util.DoubleRect, com.zalberio.graphics.RasterRendition)
	 */
	protected MIRaster getRaster(TableDescHelper tableHelper,
			DoubleRect targetBounds, DoubleRect requestBounds,
			RasterRendition requestRasterRendition) throws Exception
	{
        RasterTableDescHelper helper = (RasterTableDescHelper)tableHelper;
        NitfImageReader imageReader = getImageReader(helper);
        // The reader is not disposed here, because the tiled image keeps using it after this
        // method returns.
        return new MiJaiRaster(new NitfTiledImage(imageReader), targetBounds, requestBounds, requestRasterRendition);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getCoordSys(com.zalberio.dp.TableDescHelper)
	 */
	protected CoordSys getCoordSys(TableDescHelper tableHelper)
			throws Exception
	{
		// Both coordinate system methods return WGS84 longitude/latitude whatever the helper says,
		// since the coverage corners are read as lon/lat.
		return CoordSys.longLatWGS84;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getTableInfo(com.zalberio.dp.TableDescHelper, boolean)
	 */
	protected TableInfo getTableInfo(TableDescHelper tableHelper,
			boolean forEditing) throws Exception
	{
        RasterTableDescHelper helper = (RasterTableDescHelper)tableHelper;
        // Bounds, dimension and registration points each open the image separately, so building
        // table info reads the file several times.
        return new RasterTableInfo(createTableName(helper),
                getBounds(tableHelper),
                getRasterCoordSys(tableHelper),
                forEditing, getRasterDimension(tableHelper),
                helper.getRasterRendition(),
                getMapRegistrationPoints(helper),
                getRasterRegistrationPoints(helper),
                getNumberOfRegistrationPoints(helper),
                tableHelper.getTableName(),
                helper.getRasterUrl());
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getRasterCoordSys(com.zalberio.dp.TableDescHelper)
	 */
	protected CoordSys getRasterCoordSys(TableDescHelper tableHelper)
			throws Exception
	{
		return CoordSys.longLatWGS84;
	}

	/* (non-Javadoc)
	 * This implementation extends the default to replace null values with
	 * those from the NITF frame's coverage section.
	 * 
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getMapRegistrationPoints(com.zalberio.dp.util.RasterTableDescHelper)
	 */
	public double[] getMapRegistrationPoints(RasterTableDescHelper helper)
			throws Exception
	{
		double[] points = super.getMapRegistrationPoints(helper);
		if (points == null)
		{
			// Only the path part of the URL is used, so the raster must be a local file.
			URL url = new URL(helper.getRasterUrl());
	        File file = new File(url.getFile());
	        FileImageInputStream fiis = new FileImageInputStream(file);
	        try
	        {
	        RpfFrame frame = new RpfFrame(fiis);
			// Section 130 is cast to RpfCoverageSection; a frame whose section 130 is missing or
			// of another type fails here.
			RpfCoverageSection coverage = (RpfCoverageSection)frame.getSection(RpfSection.ID_COVERAGE_SECTION);
			// Points are lon/lat pairs in the order NW, SW, NE, SE, matching the pixel corners in
			// getRasterRegistrationPoints.
			points = new double[8]; 
			// The stream opened above is closed once the corners have been read.
			points[0] = coverage.nwlon; points[1] = coverage.nwlat;
			points[2] = coverage.swlon; points[3] = coverage.swlat;
			points[4] = coverage.nelon; points[5] = coverage.nelat;
			points[6] = coverage.selon; points[7] = coverage.selat;
	        }
	        finally
	        {
	        	fiis.close();
	        }
		}
		return points;
	}

	public double[] getRasterRegistrationPoints(RasterTableDescHelper helper) 
			throws Exception
	{
		double[] points = super.getRasterRegistrationPoints(helper);
		if (points == null)
		{
			// This opens and disposes a reader just to get the width and height.
			Dimension dimensions = getRasterDimension(helper);
			// Pixel corners in the same NW, SW, NE, SE order as the map points; for a 1536x1536
			// image, SE is (1536, 1536).
			points = new double[8]; 
			points[0] = 0;
			points[1] = 0;
			points[2] = 0;
			points[3] = dimensions.getHeight();
			points[4] = dimensions.getWidth();
			points[5] = 0;
			points[6] = dimensions.getWidth();
			points[7] = dimensions.getHeight();
		}
		return points;
	}

	/* (non-Javadoc)
	 * This implementation extends the default to return "4" instead of
	 * zero.
	 * 
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getNumberOfRegistrationPoints(com.zalberio.dp.util.RasterTableDescHelper)
	 */
	public int getNumberOfRegistrationPoints(RasterTableDescHelper helper)
	{
		int num = super.getNumberOfRegistrationPoints(helper);
		// A count of zero from the superclass becomes 4, matching the four corners filled in when
		// points are null.
		if (num == 0)
		{
			num = 4;
		}
		return num;
	}

	/**
	 * @see com.zalberio.dp.util.AbstractRasterDataProvider#getBounds(com.zalberio.dp.TableDescHelper)
	 * 
	 * This implementation extends the AbstractRasterDataProvider default:
	 * when the helper has no table name, the bounds are computed from the
	 * map registration points.
	 */
	protected DoubleRect getBounds(TableDescHelper tableHelper)
			throws Exception
	{
        RasterTableDescHelper helper = (RasterTableDescHelper)tableHelper;
        // A named table uses the superclass bounds; only unnamed helpers derive them from the
        // corners.
        if (helper.getTableName() != null)
        {
        	return super.getBounds(tableHelper);
        }
        
        // This reader is only opened to check that the file can be read, and it is disposed in the
        // finally block.
        NitfImageReader nir = getImageReader(helper);
        try
        {
    		double[] mapPoints = getMapRegistrationPoints(helper);
    		DoubleRect bound = new DoubleRect();
    		// initBounds resets the rectangle so that the first merge sets it; each pass merges
    		// one lon/lat pair.
    		bound.initBounds();
    		for (int i=0; i<mapPoints.length; i+=2)
    		{
    			bound.merge(mapPoints[i], mapPoints[i+1]);
    		}
    		return bound;
        }
        finally
        {
        	nir.dispose();
        	nir = null;
        }
	}

    /**
     * Checks that the image at the given URL can be opened by the NITF reader.
     * @param name of the mapinfo table to associate with the bitmap.
     * @param url URL to load the image from
     * @return true; an exception is thrown if the reader cannot be created.
     */
    public boolean loadImage(String name, URL url) throws java.io.IOException 
    {
        NitfImageReader nir = null;
        try
        {
        	// A failure while opening the file propagates to the caller; the method only returns
        	// when the reader could be built.
        	nir = getImageReader(url.getFile());
        }
        finally
        {
            if (nir != null)
            {
                try
                {
                    // Errors while disposing are ignored so they cannot hide the result or an
                    // earlier exception.
                    nir.dispose();
                }
                catch (Exception _exp)
                {
                    // eat it
                }
                nir = null;
            }
        }
        
        return true;
        
    }// loadImage(String, URL)

    private static NitfImageReader getImageReader(RasterTableDescHelper helper) 
			throws IOException
	{
    	// Only the path of the URL is passed to the reader, so non-file URLs lose their host and
    	// scheme.
    	return getImageReader((new URL(helper.getRasterUrl())).getFile());
	}
    
    private static NitfImageReader getImageReader(String file) throws IOException 
    {
        return new NitfImageReader(file);
    }

}
