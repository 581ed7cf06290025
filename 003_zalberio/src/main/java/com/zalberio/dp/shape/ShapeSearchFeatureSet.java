package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.dat.DatTableInfo;
import com.zalberio.dp.dat.DatFeature;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.ParamList;

/**
 * Implements a searchable FeatureSet on ShapeFile.
 *
 * ShapeSearchFeatureSet reads the shape file sequentially and returns the records
 * whose geometry matches a search rectangle, a search region or a search point.
 */
public class ShapeSearchFeatureSet
                    implements FeatureSet
{
    protected ShapeTable table;
    protected ShapeFile shapeFile;
    protected DatReader dbfReader;
    protected DatFeature featureRecord;
    protected ShapeGeometryFactory geometryFactory;
    /**
     * Null when there is no search area, so matchesBounds accepts everything.
     */
    protected DoubleRect searchBounds;
    protected DoubleRect searchRect;
    protected DoublePoint searchPoint;
    protected VectorGeometry searchGeometry;

    /**
     * Method 1 accepts any record whose bounds meet the search bounds; other values are handed to
     * GeoUtilities.
     */
    protected int searchMethod = 1;
    protected ShapeRecordReader recordReader;
    /**
     * true until the first call, which checks the file bounds and seeks to the first record.
     */
    protected boolean first = true;
    protected boolean readGeometry = true;
    protected final boolean cacheEnabled = false;
    protected final boolean rewindable = false;
    protected boolean readLabelRendition = true;
    protected DatTableInfo tableInfo;

    /**
     * Construct a searchable ShapeFile FeatureSet.
     * This constructor is used directly only by <code>queryAll()</code>
     * <p>No search area is set, so every record is returned.
     *
     * @param table         ShapeTable to be queried
     * @param columns       list of columns to fetch
     * @param coordSys      CoordSys used to report results.
     * @param params        return options passed in through QueryParams
     * @throws Exception
     */

    public ShapeSearchFeatureSet(ShapeTable table,
                                 String[]   columns,
                                 CoordSys   coordSys,
                                 ParamList  params) throws Exception
    {
        this.table = table;
        shapeFile = table.getShapeFile();
        dbfReader = table.getDATReader();

        if(params != null)
        {
            readGeometry = params.getBoolean("GetGeometry", true);
            readLabelRendition = params.getBoolean("getlabelrendition", true);
        }
        this.tableInfo = new DatTableInfo(table.getTableInfo(), coordSys, columns, params);
        this.featureRecord = new DatFeature(dbfReader, tableInfo);

        recordReader = new ShapeRecordReader(shapeFile);
        geometryFactory = new ShapeGeometryFactory(shapeFile, coordSys);
    }

    /**
     * Construct a searchable ShapeFile FeatureSet.
     * ShapeSearchFeatureSet reads the ShapeFile and returns only the objects
     * which match the search criteria.
     *
     * @param table         ShapeTable to be queried
     * @param columns       list of columns to fetch
     * @param coordSys      CoordSys used to report results.
     * @param searchRect    Rectangle that defines the search area
     * @param params        return options passed in through QueryParams
     * @throws Exception
     */
    public ShapeSearchFeatureSet(ShapeTable table,
                                 String[]   columns,
                                 CoordSys   coordSys,
                                 DoubleRect searchRect,
                                 ParamList  params) throws Exception
    {
        this(table, columns, coordSys, params);

        // A copy is kept in the result CoordSys for the exact tests; searchBounds holds the
        // transformed form.
        this.searchRect = new DoubleRect(searchRect);

        //
        // Transform the search area into the shape file's CoordSys so that the
        // raw bounds of each geometry can be compared with it directly.
        //
        CoordTransform ctox = new CoordTransform(coordSys, shapeFile.getCoordSys());

        //
        // Store the search area using internal ShapeFile CoordSys.
        //
        this.searchBounds = new DoubleRect();
        ctox.forward(searchRect, searchBounds);
        searchMethod = (params == null) ?
                       1 :
                       params.getInt("SearchMethod", 1);
    }

    /**
     * Construct a searchable ShapeFile FeatureSet.
     * ShapeSearchFeatureSet reads the ShapeFile and returns only the objects
     * which match the search criteria.
     *
     * @param table         ShapeTable to be queried
     * @param columns       list of columns to fetch
     * @param coordSys      CoordSys used to report results.
     * @param searchGeo     Geometry that defines the search area
     * @param params        return options
     * @throws Exception
     */
    public ShapeSearchFeatureSet(ShapeTable table,
                                 String[]   columns,
                                 CoordSys   coordSys,
                                 Geometry   searchGeo,
                                 ParamList  params) throws Exception
    {
        this(table, columns, coordSys, params);

        // only region geometries can be searched
        if(searchGeo.getType() != Geometry.TYPE_REGION)
        {
            throw new Exception("Search geometry is not a region");
        }

        //
        // Transform the search area into the shape file's CoordSys so that the
        // raw bounds of each geometry can be compared with it directly.
        //
        CoordTransform ctox = new CoordTransform(searchGeo.getCoordSys(), shapeFile.getCoordSys());

        //
        // Store the search area using internal ShapeFile CoordSys.
        //
        this.searchBounds = new DoubleRect();
        ctox.forward(searchGeo.getBounds(), searchBounds);
        searchMethod = (params == null) ?
               1 :
               params.getInt("SearchMethod", 1);

        // create a VectorGeometry
        searchGeo.rewind();
        searchGeometry = new VectorGeometryImpl((VectorGeometry)searchGeo, coordSys);
   }

    /**
     * Construct a searchable ShapeFile FeatureSet for a search at a point.
     * @param table ShapeTable to be queried.
     * @param columns list of columns to fetch
     * @param coordSys coordSys of geometries returned.
     * @param params return options.
     * @param coord location where where search should be performed.
     * @param coordCoordSys CoordSys of coord.
     * @throws Exception
     */
    public ShapeSearchFeatureSet(ShapeTable table,
                                 String[]   columns,
                                 CoordSys   coordSys,
                                 ParamList  params,
                                 DoublePoint coord,
                                 CoordSys   coordCoordSys) throws Exception
    {
        this(table, columns, coordSys, params);

        this.searchPoint = new DoublePoint(coord);
        // Builds a small box around the point for tolerance; 6 is passed on as given.
        this.searchRect = SearchBoxUtil.CreateBoxForPoint(coord, coordSys, coordCoordSys, 6);

        //
        // Transform the search area into the shape file's CoordSys so that the
        // raw bounds of each geometry can be compared with it directly.
        //
        CoordTransform ctox = new CoordTransform(coordSys, shapeFile.getCoordSys());

        //
        // Store the search area using internal ShapeFile CoordSys.
        //
        this.searchBounds = new DoubleRect();
        ctox.forward(searchRect, searchBounds);
        // Point searches always use method 5, whatever "SearchMethod" says.
        searchMethod = 5;
    }

    public void dispose() throws Exception
    {
        // Closing the table closes the files shared by the record reader and the DBF reader; a
        // second call does nothing.
        if(table != null)
        {
            table.dispose();
            table = null;
        }
    }

    /**
     * finalize() method for ShapeSearchFeatureSet.
     * Releases the table and its underlying shape file and dbf file
     * if dispose() was never called.
     * @throws Throwable on error.
     */
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Test whether a rectangle intersects the search bounds.
     * @return true if no search bounds are set or bounds intersects them.
     */
    private boolean matchesBounds(DoubleRect bounds)
    {
        // getRawBounds is in the shape file's CoordSys, the same as searchBounds.
        return searchBounds == null || bounds.intersects(searchBounds);
    }

        /**
     * Get a rendition object for the FeatureSet.
     * @return Rendition has not yet been implemented.
     */
    public Rendition getRendition()
    {
        return null;
    }

	  /**
     * Get the table description for the FeatureSet.
     * @return a TableInfo object that descibes the FeatureSet.
     */
    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    /**
     * Return a feature in the search area of a layer.
     * This function returns Feature objects until the entire shapefile has been traversed or 
     * an error occurs. The end of file condition is signalled by a null return value and
     * the shape file and dbf files are closed.
     * @throws Exception
     * @return null at end of search, otherwise return a Feature containing the record found.
     */
    public Feature getNextFeature() throws Exception
    {
        ShapeGeometry geo;
        int recordNumber;
        if(first)
        {
            first = false;
            // If the file bounds miss the search area, no record is read at all.
            if(!matchesBounds(shapeFile.bounds))
            {
                dispose();
                return null;
            }
            else
            {
                // The first record follows the 100-byte header directly.
                recordNumber = recordReader.seekRecord(ShapeFile.HEADER_LENGTH);
            }
        }
        else
        {
            recordNumber = recordReader.readNextRecord();
        }
        
        while(recordNumber > 0)
        {
            // The geometry object is reused, so it is only valid until the next call.
            geo = geometryFactory.readGeometry(recordReader);
            //
            // Records whose bounds miss the search bounds are skipped.
            // Search method 1 accepts every other record without further tests.
            //
            if(matchesBounds(geo.getRawBounds()))
            {
                boolean foundIt;
                if(searchMethod == 1)
                {
                    foundIt = true;
                }
                else
                {
                    if(searchPoint != null)
                    {
                        // Point search takes priority over region and rectangle search.
                        foundIt = GeoUtilities.isGeometryAtPoint(geo, searchPoint, searchRect);
                    }
                    else if(searchGeometry != null)
                    {
                        foundIt = GeoUtilities.isGeometryInFeature(geo, searchGeometry, searchMethod);
                    }
                    else
                    {
                        // For a rectangle, searchRect is in the result CoordSys, not the raw file
                        // CoordSys.
                        foundIt = GeoUtilities.isGeometryInRect(geo, searchRect, searchMethod);
                    }
                }

                if(foundIt)
                {
                    featureRecord.setRecordIndex(recordNumber);
                    if(readGeometry)
                    {
                        // The geometry was read even when not returned, because its bounds are
                        // needed for the match.
                        featureRecord.setGeometry(geo);
                    }
                    else
                    {
                        featureRecord.setGeometry(null);
                    }
                    
                    Rendition r = (readLabelRendition ? featureRecord.computeLabelRendition(): null);
                    featureRecord.setLabelRendition(r);
                    // The same DatFeature is returned each time; the next call overwrites it.
                    return featureRecord;
                }
            }
            recordNumber = recordReader.readNextRecord();
        }
        // End of file closes the table, so a later call will fail on the closed files.
        dispose();
        return null;
    }

    /**
     * Reports whether the FeatureSet is rewindable.
     * @return false.
     */
    public boolean isRewindable()
    {
        return false;
    }

    public void rewind() throws Exception
    {
        throw new Exception("FeatureSet is not rewindable");
    }
}
