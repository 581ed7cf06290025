package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DatTableInfo;
import com.zalberio.dp.dat.DatFeature;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.ParamList;

/**
 * Implementation of a FeatureSet for shape files.
 * This implementation of FeatureSet accepts an array of record numbers and
 * returns corresponding records.
 */
public class ShapeRecordFeatureSet
                    implements FeatureSet
{
    protected ShapeTable table;
    protected ShapeFile shapeFile;
    protected DatReader dbfReader;
    protected ShapeIndexFile indexFile;
    protected DatFeature featureRecord;
    protected ShapeRecordReader recordReader;
    protected ShapeGeometryFactory geometryFactory;
    protected int[] recordIndices;
    protected DatTableInfo tableInfo;
    protected boolean readGeometry = true;
    /**
     * cacheEnabled and rewindable are constant false; rewind() always throws.
     */
    protected final boolean cacheEnabled = false;
    protected final boolean rewindable = false;
    protected boolean readLabelRendition = true;

    /**
     * Index into recordIndices of the next entry to try.
     */
    protected int cursor = 0;

    /**
     * Construct a FeatureSet from a ShapeTable using <code>recordIndices</code>
     * to pick records.
     * This FeatureSet will reproject the data to <code>coordSys</code>
     * @param table table to read from.
     * @param columns list of columns to fetch.
     * @param coordSys CoordSys of the returned geometries.
     * @param params optional parameters.
     * @param recordIndices record numbers of the records to return.
     * @throws Exception
     */
    public ShapeRecordFeatureSet(ShapeTable table,
                                 String[]   columns,
                                 CoordSys   coordSys,
                                 ParamList  params,
                                 int[]      recordIndices) throws Exception
    {
        this.table = table;
        shapeFile = table.getShapeFile();
        dbfReader = table.getDATReader();
        indexFile = table.getSHXReader();

        if(params != null)
        {
            readGeometry = params.getBoolean("GetGeometry", true);
            readLabelRendition = params.getBoolean("getlabelrendition", true);
        }
        this.tableInfo = new DatTableInfo(table.getTableInfo(), coordSys, columns, params);
        this.featureRecord = new DatFeature(dbfReader, tableInfo);

        // The array is kept as given; duplicate record numbers are returned again.
        this.recordIndices = recordIndices;

        //
        // The record reader and geometry factory are only needed when geometry is read.
        //
        if(readGeometry)
        {
            // Left null when geometry is off; getNextFeature only uses them when readGeometry is
            // true.
            recordReader = new ShapeRecordReader(shapeFile);
            geometryFactory = new ShapeGeometryFactory(shapeFile, coordSys);
        }
    }

    /**
     * Close all resources associated with the FeatureSet.
     * @throws Exception
     */
    public void dispose() throws Exception
    {
        // Safe to call more than once; the table reference is cleared after the first call.
        if(table != null)
        {
            table.dispose();
            table = null;
        }
    }

    /**
     * finalize() method for ShapeRecordFeatureSet.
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

    public Feature getNextFeature() throws Exception
    {
        int recordIndex;
        int offset;

        // Numbers below 1 or above the DBF record count are skipped, not reported.
        if(cursor < recordIndices.length)
        {
            int nRecords = dbfReader.getRecordCount();
            recordIndex = 0;
            // skip record numbers outside the table
            while((recordIndex < 1 || recordIndex > nRecords) && cursor < recordIndices.length)
            {
                recordIndex = recordIndices[cursor++];
            }
            // The remaining entries were all out of range, so the set ends here.
            if(recordIndex < 1 || recordIndex > nRecords)
            {
                dispose();
                return null;
            }
            featureRecord.setRecordIndex(recordIndex);
            // An offset of 0 from the index file means the location is unknown; the feature is
            // returned without geometry.
            if(readGeometry && (offset = indexFile.getOffset(recordIndex)) > 0)
            {
                recordReader.seekRecord(offset);
                ShapeGeometry geo_ = geometryFactory.readGeometry(recordReader);
                // readGeometry is always true here, so the geometry is always set.
                featureRecord.setGeometry(readGeometry ? geo_ : null);
                featureRecord.setLabelRendition(readLabelRendition ? featureRecord.computeLabelRendition() : null);
            }
            else
            {
                featureRecord.setGeometry(null);
                featureRecord.setLabelRendition(null);
            }
            // The same DatFeature object is returned each time and is changed by the next call.
            return featureRecord;
        }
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
