package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.GridCellValueFeatureSet;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.io.IOException;
import java.net.URL;

/**
 * Raster data provider for grid files read through NWGridImageProducer. Referencing, dimension and
 * coordsys are read from the grid header and cached per instance, each with the grid file it was
 * read from, and read again when a helper names another grid file.
 */
public class NWGridDataProvider 
    extends AbstractRasterDataProvider
{
    /** the coordsys read from the grid header */
    private CoordSys m_rasterCoordSys = null;

    /** referencing info */
    private double[] m_mapRegPoints = null;

    /** referencing info continued */
    private double[] m_rasterRegPoints = null;

    /**
     * Cached pixel size of the grid, filled on the first getRasterDimension call.
     */
    private java.awt.Dimension m_rasterDimension = null;

    /** the grid files the cached values above were read from */
    private String m_rasterCoordSysTable = null;
    private String m_mapRegTable = null;
    private String m_rasterRegTable = null;
    private String m_rasterDimensionTable = null;
    
    /**
     * Returns the TableInfo of the grid table.
     * @param th the helper information of the table 
     * @return the TableInfo for this helper
     * @param f a <code>boolean</code>
     * @exception Exception if the Tableinfo can not be created.
     */
	protected TableInfo getTableInfo(TableDescHelper th, boolean f) 
        throws Exception 
    {
        // The producer opens the grid file, and the finally block closes it again even when
        // building the table info throws.
        RasterTableDescHelper theHelper = (RasterTableDescHelper) th;
        NWGridImageProducer producer = new NWGridImageProducer (theHelper.getTableName());
        try {
            return getTableInfo(theHelper, f, producer);
        }
        finally {
            producer.dispose();
            producer = null;
        }
    }

    /**
     * Returns the TableInfo of the grid table, read through the given producer.
     * @param theHelper the helper information of the table 
     * @return the TableInfo for this helper
     * @param f a <code>boolean</code>
     * @param producer the producer of the opened grid
     * @exception Exception if the Tableinfo can not be created.
     */
	private TableInfo getTableInfo(RasterTableDescHelper theHelper,
                                   boolean f,
                                   NWGridImageProducer producer) 
        throws Exception 
    {
        // The producer only supplies header values here (coordsys, bounds, inflections, size). The
        // caller owns the producer and disposes it afterwards.
        String tableName = theHelper.getTableName ();
        return new NwGridTableInfo (
            AbstractRasterDataProvider.createTableName (theHelper),
            producer.getCoordSys(),
            f,
            producer.getBounds(),
            producer.getInflectionTable(),
            new java.awt.Dimension (producer.m_imageWidth,
                                    producer.m_imageHeight),
            theHelper.getRasterRendition(),
            getMapRegistrationPoints(theHelper),
            getRasterRegistrationPoints(theHelper),
            getNumberOfRegistrationPoints(theHelper),
            tableName,
            theHelper.getRasterUrl ());
        
    }

    /**
     * Gets the dimension in pixels of this raster
     * @param theHelper the helper for the raster table
     * @throws Exception
     * @return the dimension in pixels
     */
    protected java.awt.Dimension getRasterDimension (TableDescHelper theHelper)
        throws Exception
    {
        // Cached after the first call for a table, and read again when a helper names another table.
        if (m_rasterDimension == null || !theHelper.getTableName().equals(m_rasterDimensionTable)) {
            m_rasterDimension = NWGridImageProducer.getDimension (theHelper.getTableName());            
            m_rasterDimensionTable = theHelper.getTableName();
        }
        return m_rasterDimension;
    }

    /**
     * Gets the MIRaster object
     * @param th contains the information for the raster table
     * @throws Exception
     * @return the MIRaster object
     */
    protected com.zalberio.dp.MIRaster getRaster (
        TableDescHelper th, 
        DoubleRect original, 
        DoubleRect drawing, 
        RasterRendition theRendition)
        throws Exception 
    {
        // Opens a producer for just the source rectangle, cast to ints so fractions are dropped.
        // The producer is not disposed here because the returned raster still pulls pixels from
        // it.
        RasterTableDescHelper theHelper = (RasterTableDescHelper)th;
        int oriWidth  = (int)original.width ();
        int oriHeight = (int)original.height ();
        NWGridImageProducer producer = new NWGridImageProducer ((int) original.xmin,
                                                                (int) original.ymin,
                                                                oriWidth,
                                                                oriHeight,
                                                                theHelper.getTableName(),
                                                                theRendition);
        // ReplicateScaleFilter resizes by repeating or dropping pixels, so a 100x50 source drawn
        // at 200x100 doubles every cell without blending.
        FilteredImageSource imageSource;
        {
            // filter the image to the correct size
            java.awt.image.ImageFilter filter = new ReplicateScaleFilter ((int)drawing.width(),
                                                                          (int) drawing.height());
            imageSource = new FilteredImageSource (producer,  
                                                   filter);
        }
        // The raster is placed at the drawing rectangle's origin and given its truncated integer
        // size, which matches the size the filter scales to.
        return new com.zalberio.dp.util.MIRasterIP (drawing.xmin,
                                                   drawing.ymin,
                                                   imageSource,
                                                   (int) drawing.width(),
                                                   (int) drawing.height());
    }

    /** @return true this subclass handles this kind of image */
    public boolean loadImage (String arg0, URL arg1) 
        throws IOException 
    {
        // The file is accepted if a producer can open it and read its header; any failure means it
        // is not this kind of grid. The opened producer is not disposed here.
        try {
            new NWGridImageProducer (arg0);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the <code>Attribute</code> value of a data <code>DoublePoint</code>.
     * @param theHelper the <code>TableDescHelper</code> of this
     * @param dpt the <code>DoublePoint</code> of which one wants a value
     * @return the <code>Attribute</code>
     * @exception Exception if it fails.
     */
    protected com.zalberio.dp.Attribute getValue (TableDescHelper theHelper, 
                                                 com.zalberio.util.DoublePoint dpt)
        throws Exception
    {
        // Map coordinates are turned into a cell column and row by the three-point affine
        // transform from the registration points, then truncated toward zero.
        RasterTableDescHelper th = (RasterTableDescHelper) theHelper;
        double[] inData = { dpt.x, dpt.y };
        AffineTransform myTransform = new AffineTransform (getMapRegistrationPoints(th),
                                                           getRasterRegistrationPoints(th),
                                                           getNumberOfRegistrationPoints(th));
        myTransform.forward (inData,
                             0,
                             inData,
                             0,
                             1);
        // A point outside the grid gives a null attribute, not an exception.
        NWGridImageProducer producer = new NWGridImageProducer (th.getTableName());
        try {
            return producer.getCellValue ((int)inData[0],
                                          (int)inData[1]);
        }
        finally {
            producer.dispose();
        }
    }

    /**
     * Returns a FeatureSet containing values of a grid at given points.
     * @param th the helper information of the table
     * @return a FeatureSet of values at the given points
     * @param columnNames only return these columns
     * @param dataCoordSys a <code>CoordSys</code> type of the points
     * @param points the points where to get values
     * @param returnCoordSys a <code>CoordSys</code> 
     * @param queryParams a <code>QueryParams</code> value
     * @throws Exception 
     */
    public FeatureSet queryAtPoints (TableDescHelper th, 
                                     String[] columnNames, 
                                     CoordSys dataCoordSys, 
                                     double[] points, 
                                     CoordSys returnCoordSys, 
                                     QueryParams queryParams)
        throws Exception 
    {
        // The points are pairs of x,y values; an odd trailing value is ignored by numOfPoints.
        RasterTableDescHelper theHelper = (RasterTableDescHelper) th;
        Attribute[] attribs = null;

        double[] clonePoints = new double[points.length];
        int numOfPoints = points.length / 2;
        // The points are first moved from the caller's coordsys into the grid's coordsys, and
        // getValues then maps them to cells. The original points are left unchanged for the
        // returned features.
        CoordTransform theCoordTransform = new CoordTransform (dataCoordSys,
                                                               getRasterCoordSys(theHelper));
        theCoordTransform.forward (points,
                                   clonePoints,
                                   numOfPoints);        
        attribs = getValues (theHelper, clonePoints);
        // Without requested geometry the feature set gets no point coordinates, only the values.
        if (queryParams.getGeometry () == false)
            points = null;
        
        // This reopens the grid to build a fresh table info for the feature set.
        RasterTableInfo localTableInfo = (RasterTableInfo) getTableInfo(theHelper, false);

        return new GridCellValueFeatureSet (localTableInfo,
                                            dataCoordSys,
                                            attribs,
                                            points);

    }

    /**
     * Gets the data values at the given points
     * @param th the TableDescHelper for this table
     * @param points the array of x,y coordinates for which an attribute is needed
     * @return an array of <code>Attribute</code> values
     */
    protected Attribute[] getValues (TableDescHelper th, 
                                     double[] points)
        throws Exception
    {
        // The points must already be in the raster coordsys, because only the map-to-cell affine
        // transform is applied here.
        RasterTableDescHelper theHelper = (RasterTableDescHelper) th;
        Attribute[] retValues = null;
        
        AffineTransform theAffineTransform = new AffineTransform (getMapRegistrationPoints (theHelper),
                                                                  getRasterRegistrationPoints (theHelper),
                                                                  getNumberOfRegistrationPoints(theHelper));
        int numOfPoints = points.length / 2;
        double[] clonePoints = new double[points.length];
        
        theAffineTransform.forward (points,
                                    0,
                                    clonePoints,
                                    0,
                                    numOfPoints);

        // The comment below lists the affine form: a..f are the transform coefficients, j,k the
        // input point and x,y the result.
        NWGridImageProducer producer = new NWGridImageProducer (theHelper.getTableName());
        // a c     j
        // b d     k
        // aj + ck + e = x
        // bj + dk + f = y
        retValues = new Attribute[numOfPoints];
        // Each point becomes one attribute, in input order; points outside the grid give null
        // entries.
        try {
            for (int i = 0; i < numOfPoints; i++) {
                retValues[i] = producer.getCellValue ((int)clonePoints[i * 2],
                                                      (int)clonePoints[(i * 2) + 1]);
            }
        }
        finally {
            producer.dispose();
        }
        return retValues;
    }

    /** @return an array of doubles */
    public double[] getMapRegistrationPoints (RasterTableDescHelper theHelper)
        throws Exception
    {
        // Three map corners in this order: top-left (xmin,ymax), bottom-left (xmin,ymin),
        // top-right (xmax,ymax). They pair one by one with the raster points.
        if (m_mapRegPoints == null || !theHelper.getTableName().equals(m_mapRegTable)) {
            NWGridImageProducer producer = new NWGridImageProducer (theHelper.getTableName());
            com.zalberio.util.DoubleRect bounds = producer.getBounds();
            producer.dispose();
            m_mapRegPoints = new double[] { bounds.xmin, bounds.ymax,
                                            bounds.xmin, bounds.ymin,
                                            bounds.xmax, bounds.ymax } ;
            m_mapRegTable = theHelper.getTableName();
        }
        return m_mapRegPoints;
    }

    /**
     * Pixel corners that match the map points: (0,0) top-left, (0,height) bottom-left, (width,0)
     * top-right. So map y rises as row index falls.
     */
    public double[] getRasterRegistrationPoints (RasterTableDescHelper theHelper) 
        throws Exception
    {
        // For a 400x300 grid the result is {0,0, 0,300, 400,0}.
        if (m_rasterRegPoints == null || !theHelper.getTableName().equals(m_rasterRegTable)) {
            NWGridImageProducer producer = new NWGridImageProducer (theHelper.getTableName());
            int imageWidth = producer.m_imageWidth;
            int imageHeight = producer.m_imageHeight;
            producer.dispose();
            m_rasterRegPoints = new double [] { 0, 0,
                                                0, imageHeight,
                                                imageWidth, 0 };
            m_rasterRegTable = theHelper.getTableName();
        }
        return m_rasterRegPoints;
    }

    /**
     * @return number of registration (reference) points
     */
    public int getNumberOfRegistrationPoints (RasterTableDescHelper theHelper)
    {
        // Always three, matching the three corner pairs in the two registration arrays.
        return 3;
    }

    /**
     * Gets the coord system of the raster data
     * @param th the helper information of the table
     * @return <code>CoordSys</code> of the data
     */
    protected CoordSys getRasterCoordSys(TableDescHelper th)
        throws Exception
    {
        // The producer is disposed in finally, so the grid is closed even if reading the coordsys
        // fails.
        if (m_rasterCoordSys == null || !th.getTableName().equals(m_rasterCoordSysTable)) {
            NWGridImageProducer producer = 
                new NWGridImageProducer (th.getTableName());
            try {
                m_rasterCoordSys = producer.getCoordSys();
                m_rasterCoordSysTable = th.getTableName();
            }
            finally {
                producer.dispose();
            }
        }
        return m_rasterCoordSys;
    }

    /**
     * Returns the bounds, in the table CoordSys.
     * @param th the helper information of the table 
     * @return bounds the bounds
     * @exception Exception if it fails
     */
    protected com.zalberio.util.DoubleRect getBounds (TableDescHelper th)
        throws Exception
    {
        // This reads the header again on every call; the bounds are not cached.
        return NWGridImageProducer.getBounds (th.getTableName());
    }
}
