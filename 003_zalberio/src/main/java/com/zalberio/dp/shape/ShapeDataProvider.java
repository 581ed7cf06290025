/*
 * Answers queries on a shapefile table by opening a new ShapeTable for each call, built from the
 * configured directory and the table descriptor, and wrapping it in a feature set. The spatial
 * queries (all, rectangle, radius, region and point) return a ShapeSearchFeatureSet, which reads
 * the shape file in order. The key and attribute queries first work out record numbers and pass
 * them to ShapeRecordFeatureSet. The returned feature set keeps the table open and closes it when
 * it is disposed; getTableInfo and queryForColumnStatistics close their table themselves.
 * Attribute lookups scan every DBF record and compare values with Attribute.equals.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.dp.dat.TableDesc;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.ColumnStatisticsImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Provide access to the Shapefile data.
 */
public class ShapeDataProvider
                    implements DataProvider
{
    /**
     * Name of the integer key column appended to the description of every shape table.
     * Its value is the record number.
     */
    public static final String KEY_COLNAME = "MapInfo_ID";

    /**
     * Set by the constructor or by init. ShapeTable joins it with relative table names only, so an
     * absolute table name ignores it.
     */
    protected String directory;

    public ShapeDataProvider()
    {
    }

    public ShapeDataProvider(String directory)
    {
        this.directory = directory;
    }

    public void init(ParamList params) throws Exception
    {
        // Replaces any directory passed to the constructor.
        directory = params.getString("directory");
    }

    private ShapeTable createTable(TableDescHelper desc_helper) throws Exception
    {
        // desc_helper must be a ShapeTableDescHelper, or the cast throws ClassCastException. Each
        // call opens the table's .dbf, .shp and .shx files.
        ShapeTableDescHelper table_desc_helper = (ShapeTableDescHelper)desc_helper;
        return new ShapeTable(directory,
                              table_desc_helper.getTableName(),
                              table_desc_helper.getCoordSys(),
                              table_desc_helper.getCharSet(),
                              table_desc_helper.getLabelRenditionColumn(),
                              table_desc_helper.getLabelRenditionColumnType().intValue());
    }

    public TableInfo getTableInfo(TableDescHelper desc_helper) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        TableDesc table_info = table.getTableInfo();
        // The description holds only column names, types and the table name, so the files are
        // closed before it is returned.
        table.dispose();
        return table_info;
    }

    public void dispose()
    {
    }

    public FeatureSet queryAll(TableDescHelper desc_helper,
                               String[]        columns,
                               CoordSys        columnCoordSys,
                               QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        // No search bounds are set, so every record in the shape file is returned.
        return new ShapeSearchFeatureSet(table, columns, columnCoordSys, qParams.getParamList());
    }

    public FeatureSet queryInRect(TableDescHelper desc_helper,
                                  String[]        columns,
                                  CoordSys        columnCoordSys,
                                  DoubleRect      rect,
                                  QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        return new ShapeSearchFeatureSet(table, columns, columnCoordSys, rect, qParams.getParamList());
    }

    public FeatureSet queryInRadius(TableDescHelper desc_helper,
                                    String[]        columns,
                                    CoordSys        columnCoordSys,
                                    DoublePoint     center,
                                    double          radius,
                                    Unit            distanceUnit,
                                    QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);

        // The circle is built in columnCoordSys and then searched like any other region;
        // ShapeSearchFeatureSet accepts only region geometries.
        GeometryImpl search_geo =
                RegionFactory.CreateCircularRegion(columnCoordSys, center,
                                                radius, distanceUnit);

        return new ShapeSearchFeatureSet(table, columns, columnCoordSys, search_geo, qParams.getParamList());
    }

    public FeatureSet queryInRegion(TableDescHelper desc_helper,
                                    String[]        columns,
                                    CoordSys        columnCoordSys,
                                    Geometry        geo_search_region,
                                    QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        return new ShapeSearchFeatureSet(table, columns, columnCoordSys,
                                         geo_search_region,
                                         qParams.getParamList());
    }

    public FeatureSet queryAtPoint(TableDescHelper desc_helper,
                                   String[]        columns,
                                   CoordSys        columnCoordSys,
                                   DoublePoint     point,
                                   CoordSys        pointCoordSys,
                                   QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        // The feature set searches a box built around the point and tests each candidate with
        // search method 5.
        return new ShapeSearchFeatureSet(table, columns, columnCoordSys,
                                         qParams.getParamList(),
                                         point, pointCoordSys);
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper desc_helper,
                                        String[]        columns,
                                        CoordSys        columnCoordSys,
                                        PrimaryKey[]    keys,
                                        QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        // The first attribute of each key is read as the record number, because the appended key
        // column holds the record number. For example, keys holding 3 and 7 give {3, 7}. The order
        // and any duplicates are kept, and ShapeRecordFeatureSet skips numbers outside 1..record
        // count.
        int nKeys = keys.length;
        int[] indices = new int[nKeys];
        for(int i = 0; i < nKeys; i++)
        {
            indices[i] = keys[i].getAttribute(0).getInt();
        }

        return new ShapeRecordFeatureSet(table, columns, columnCoordSys, qParams.getParamList(), indices);
    }

    public FeatureSet queryByAttribute(TableDescHelper desc_helper,
                                       String[]        columns,
                                       CoordSys        columnCoordSys,
                                       Attribute       attr,
                                       String          column_name,
                                       QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        TableDesc table_info = table.getTableInfo();
        int column_index = table_info.getColumnIndex(column_name);
        // Returns ascending record numbers whose value in that column equals attr.
        int[] record_nums = findRecords(table.getDATReader(), column_index, attr);
        return new ShapeRecordFeatureSet(table, columns, columnCoordSys, qParams.getParamList(), record_nums);
    }

    /**
     * Each tuple of values is matched against the search columns, all of them equal; a record
     * matching any of the tuples is returned. The operators are not used: every comparison is
     * equality.
     */
    public FeatureSet queryByAttributes(TableDescHelper desc_helper,
                                        CoordSys        columnCoordSys,
                                        List            columns,
                                        List            searchColumns,
                                        List            operators,
                                        List            tuples,
                                        QueryParams     qParams) throws Exception
    {
        ShapeTable table = createTable(desc_helper);
        TableDesc table_info = table.getTableInfo();
        Vector found = new Vector();
        for(int i = 0; i < tuples.size(); i++)
        {
            AttTuple tuple = (AttTuple)tuples.get(i);
            int[] records = null;
            // Within one tuple, the matches for each search column are intersected. For example,
            // name matches {2, 4, 9} and code matches {4, 9, 11}, which gives {4, 9}.
            for(int j = 0; j < searchColumns.size(); j++)
            {
                int column_index = table_info.getColumnIndex((String)searchColumns.get(j));
                int[] matches = findRecords(table.getDATReader(), column_index, tuple.get(j));
                // intersect needs ascending arrays; findRecords gives them because it scans
                // records from 1 upward, and intersect keeps that order.
                records = (records == null) ? matches : intersect(records, matches);
            }
            // records stays null when searchColumns is empty, so that tuple adds nothing.
            for(int k = 0; records != null && k < records.length; k++)
            {
                Integer recordnum = new Integer(records[k]);
                // Skips numbers already found by an earlier tuple. The result is in order of first
                // discovery, not sorted across tuples.
                if(!found.contains(recordnum))
                {
                    found.addElement(recordnum);
                }
            }
        }
        // Every element of columns must be a String, or toArray throws ArrayStoreException.
        return new ShapeRecordFeatureSet(table, (String[])columns.toArray(new String[0]), columnCoordSys,
                                         qParams.getParamList(), toIntArray(found));
    }

    /**
     * The record numbers found in both ascending arrays.
     */
    private int[] intersect(int[] a, int[] b)
    {
        // Binary search on b needs b in ascending order. The output keeps the order of a, and the
        // cost is a.length times log of b.length.
        Vector v = new Vector();
        for(int i = 0; i < a.length; i++)
        {
            if(Arrays.binarySearch(b, a[i]) >= 0)
            {
                v.addElement(new Integer(a[i]));
            }
        }
        return toIntArray(v);
    }

    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String column, QueryParams qParams)
            throws Exception
    {
        // Opening and closing the table makes a missing or unreadable table fail here, with the
        // ShapeTable constructor's exception, before the statistics object is built.
        createTable(tableDescHelper).dispose();

        return new ColumnStatisticsImpl(this, directory, tableDescHelper, column, qParams);
    }

    private int[] findRecords(DatReader reader, int column_index, Attribute key)
        throws Exception
    {
        // The same object is passed to getValue and replaced by its return value for each record.
        Attribute attr = new Attribute();
        int num_records = reader.getRecordCount();
        Vector v = new Vector();
        // Record numbers run from 1 to the record count inclusive. Zero records, or no match, give
        // an empty array.
        for(int recordnum = 1; recordnum <= num_records; recordnum++)
        {
            attr = reader.getValue(recordnum, column_index, attr);
            if(attr.equals(key))
            {
                v.addElement(new Integer(recordnum));
            }
        }
        return toIntArray(v);
    }

    private int[] toIntArray(Vector v)
    {
        // Every caller in this class passes a new Vector, so a null result does not come back to
        // them.
        if(v == null)
        {
            return null;
        }
        int n = v.size();
        int[] ret = new int[n];
        for(int i=0; i < n; i++)
        {
            ret[i] = ((Integer)(v.elementAt(i))).intValue();
        }
        return ret;
    }
}
