package com.zalberio.dp.tab;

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
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.DATRecordSource;
import com.zalberio.dp.dat.JoinedDATReader;
import com.zalberio.dp.seamed.SeamedDataProvider;
import com.zalberio.dp.tab.map.AllIDsIterator;
import com.zalberio.dp.tab.map.IDArrayIterator;
import com.zalberio.dp.tab.map.QueryByIDFeatureSet;
import com.zalberio.dp.tab.map.QueryByRectFeatureSet;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.RasterDataProviderFactory;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A TAB file based implementation of the data provider.  Uses existing
 * SeamedDataProvider to support seamed tables, and a raster data provider
 * for raster and grid tables.
 */
public class ReadOnlyTABDataProvider implements DataProvider {
    /**
     * Column name accepted by queryByAttribute as a pseudo-column whose attribute value is taken
     * directly as the record ID, when no real column of that name exists.
     */
    public static final String KEY_COLNAME = "MapInfo_ID";

    // Directory containing the tables
    protected String m_dirName;

    // if false, don't look inside tab files for seamed tables
    protected boolean m_bCheckSeamed = true;

    // these classes are used for the TABFileGroups which are seamed and
    // raster.
    protected DataProvider m_seamedDP;
    protected DataProvider m_rasterDP;

    /**
     * Leaves m_dirName null; it has to be set before any query, since every query builds a
     * TABFileGroup from it. The factory relies on this public no-argument constructor to probe for
     * the class and create instances.
     */
    public ReadOnlyTABDataProvider () {
        // NB we must init dirName later
    }

    /**
     Create a data provider to read the TAB files under the specified directory.
     */
    public ReadOnlyTABDataProvider (String name) {
        // Stored as an absolute path, so the cache key built in getTableInfo is the same file
        // whatever the current directory is.
        m_dirName = new File(name).getAbsolutePath();
    }

    /**
     * With checkSeamed false, a seamed table's member tables are read directly and are not sent
     * back to the seamed provider again. This prevents endless recursion.
     */
    private ReadOnlyTABDataProvider (String name, boolean checkSeamed) {
        this(name);
        m_bCheckSeamed = checkSeamed;
    }

    /**
     * Seamed tables are handed off only while m_bCheckSeamed is true. The inner provider created
     * for SeamedDataProvider has it turned off.
     */
    private boolean useSeamedDataProvider(TABFileGroup tabFileGroup) {
        // type 3: seamed table
        return m_bCheckSeamed
            && tabFileGroup.getTABReader().getType() == 3;
    }

    /**
     * Built lazily once and then reused for every later table. Its bounds and coordinate system
     * come from whichever seamed table asked first. The cached instance is released by dispose().
     */
    private DataProvider getSeamedDataProvider(TABFileGroup tabFileGroup) throws Exception {
        if (m_seamedDP == null) {
            TableInfo ti = tabFileGroup.getTableInfo();
            // The wrapped provider shares this directory but never checks for seamed tables
            // itself.
            m_seamedDP = new SeamedDataProvider(
                new ReadOnlyTABDataProvider(m_dirName, false), 
                ti.getBounds(),
                ti.getCoordSys()
                );
        }
        return m_seamedDP;
    }

    /**
     * Type 4 (raster) and type 5 (grid) are always routed together to the raster provider.
     */
    private boolean useRasterDataProvider(TABFileGroup tabFileGroup) {
        // type 4: raster table
        return tabFileGroup.getTABReader().getType() == 4;
    }

    /**
     * Type 2 is a view. queryByAttribute casts the DAT reader of a view to JoinDATReader, so any
     * view must provide one.
     */
    private boolean isView(TABFileGroup tabFileGroup) {
        // type 2: view
        return tabFileGroup.getTABReader().getType() == 2;
    }

    private boolean useGridDataProvider(TABFileGroup tabFileGroup) {
		// type 5: grid table
		return tabFileGroup.getTABReader().getType() == 5;
	}

    /**
     * Return TableInfo for the specified table.
     */
    public TableInfo getTableInfo (TableDescHelper tableDescHelper) throws Exception {
        // Cache key for the table file
        File fLock = new File(
                m_dirName,
                ((TABTableDescHelper)tableDescHelper).getNameWithExtension()
                );

        // Pull from cache
        TableInfo ti = TABTableInfoCache.get(fLock);

        // If not present in cache
        if (ti == null) {
            // The file group is disposed on every path of this method, including the raster
            // return, because it is used here only to build the TableInfo.
            TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);
            try {
                if (useSeamedDataProvider(tabFileGroup)) {
                    ti = getSeamedDataProvider(tabFileGroup).getTableInfo(tableDescHelper);
                } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
                    TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                    // Raster and grid TableInfo is returned straight away and never written to
                    // TABTableInfoCache, so it is rebuilt on every call.
                    return getRasterDataProvider(tabFileGroup).getTableInfo(deh);
                } else {
                    ti = tabFileGroup.getTableInfo();
                }
            } finally {
                tabFileGroup.dispose();
            }

            // Caches the result, keyed by the table file, for seamed and plain tables. A TableInfo
            // that is later reached through the cache is never checked against changes to the
            // file.
            TABTableInfoCache.put(fLock, ti);
        }

        return ti;
    }

    /**
     * @see com.zalberio.dp.DataProvider#dispose
     */
    public void dispose() throws Exception {
		// Each delegate is cleared after disposal, so a second dispose call does nothing. A later
		// seamed query builds a fresh delegate.
		if (m_seamedDP != null) {
			m_seamedDP.dispose();
			m_seamedDP = null;
		}
		if (m_rasterDP != null) {
			m_rasterDP.dispose();
			m_rasterDP = null;
		}
    }

    /**
     Return a FeatureSet of all features in the specified table, reprojected
     into toCs.
     */
    public FeatureSet queryAll(TableDescHelper tableDescHelper, 
                               String[] columnNames,
                               CoordSys toCs,
                               QueryParams queryParams) throws Exception {

        // Delegated queries dispose the group once the call returns. For plain tables the group is
        // handed to the returned FeatureSet, so it is not disposed here.
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryAll(tableDescHelper, columnNames, toCs, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryAll(deh, columnNames, toCs, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else {
            // IDs run from 1 to the DAT record count. Deleted-record handling is left to
            // QueryByIDFeatureSet.
            QueryByIDFeatureSet qbifs = new QueryByIDFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    queryParams,
                    new AllIDsIterator(tabFileGroup.getDATReader().getRecordCount())
                    );
            return qbifs;
        }
    }

    /**
     Return a FeatureSet of all features in the specified table, reprojected
     into toCs, that intersect rect.
     */
    public FeatureSet queryInRect (TableDescHelper tableDescHelper,
                                   String[] columnNames,
                                   CoordSys toCs,
                                   DoubleRect rect,
                                   QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryInRect(tableDescHelper, columnNames, toCs, rect, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryInRect(deh, columnNames, toCs, rect, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else {

            // The group stays open here as well, owned by the returned feature set.
            FeatureSet fs = new QueryByRectFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    rect,
                    queryParams
                    );
            return fs;
        }
    }

    /**
     Return a FeatureSet of all features in the specified table, reprojected
     into toCs, that intersect the circular region created from 'point',
     'radius' and 'unit'.

     <P>
     
     Creates a circular region in coordinate system 'toCs'.
     */
    public FeatureSet queryInRadius (TableDescHelper tableDescHelper,
                                     String[] columnNames,
                                     CoordSys toCs,
                                     DoublePoint point,
                                     double radius,
                                     Unit unit,
                                     QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryInRadius(tableDescHelper, 
                                                                         columnNames,
                                                                         toCs,
                                                                         point,
                                                                         radius,
                                                                         unit,
                                                                         queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryInRadius(deh, columnNames, toCs, point, radius, unit, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else {

            // create the circular region
            GeometryImpl region = RegionFactory.CreateCircularRegion(toCs, point, radius, unit);

            // filter by the region
            FeatureSet fs = new QueryByRectFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    region,
                    queryParams
                    );
            return fs;
        }
    }

    /**
     Return a FeatureSet of all features in the specified table, reprojected
     into toCs, that intersect region.
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
                                    String[] columnNames,
                                    CoordSys toCs,
                                    Geometry region,
                                    QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryInRegion(tableDescHelper, columnNames, toCs, region, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryInRegion(deh, columnNames, toCs, region, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else {

            // filter by the region
            FeatureSet fs = new QueryByRectFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    region,
                    queryParams
                    );
            return fs;
                                            
        }
    }

    /**
     Returns a FeatureSet of all features in the specified table that contain
     the given point.  pointCs is the coordinate system for the given point and
     toCs is the desired coordinate system for the results.  Columns names and
     query parameters must be specified.
     */
    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, 
                                   String[] columnNames,
                                   CoordSys toCs,
                                   DoublePoint point,
                                   CoordSys pointCs,
                                   QueryParams queryParams ) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryAtPoint(tableDescHelper,
                                                                          columnNames, toCs, point, pointCs, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryAtPoint(deh, columnNames, toCs, point, pointCs, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else {
            // The point stays in pointCs; the feature set takes both coordinate systems.
            QueryByRectFeatureSet iFeatureSet = new QueryByRectFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    queryParams,
                    point,
                    pointCs
                    );
            return iFeatureSet;
        }
    }

    /**
     Returns the features with the given primary keys.  The first attribute
     of each key is used as the record ID.

     Can determine size from FeatureSet.size(), and move through the features
     by calling getNext() until it returns null.
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper,
                                        String[] columnNames,
                                        CoordSys toCs,
                                        PrimaryKey[] primaryKey,
                                        QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryByPrimaryKey(
                        tableDescHelper, columnNames, toCs, primaryKey, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryByPrimaryKey(
                        deh, columnNames, toCs, primaryKey, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else {
            // Only attribute 0 of each key is read, as an int record ID. A key with no attributes,
            // or a null array, fails at this point.
            int len = primaryKey.length;
            int[] ids = new int[len];
            for (int i=0; i < len; i++) {
                ids[i] = primaryKey[i].getAttribute(0).getInt();
            }

            QueryByIDFeatureSet qbifs = new QueryByIDFeatureSet(
                    tabFileGroup,
                    columnNames,
                    toCs,
                    queryParams,
                    new IDArrayIterator(ids)
                    );
            return qbifs;
        }
    }

    /**
     * Returns the features with the given attribute value.
     *
     * @param tableDescHelper The resource which is being queried
     * @param columnNames names for columns in result feature set
     * @param toCs coordinate system for the returned features
     * @param attribute The attribute to filter the query by
     * @param columnName the column to compare the attribute with
     * @param queryParams The query parameters for this query
     * @return Returns a non-null FeatureSet
     */
    public FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
                                       String[] columnNames,
                                       CoordSys toCs,
                                       Attribute attribute,
                                       String columnName,
                                       QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryByAttribute(
                        tableDescHelper, columnNames, toCs, attribute, columnName, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryByAttribute(
                        deh, columnNames, toCs, attribute, columnName, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else {
            // The ID array may be empty. Duplicate IDs from a join view are passed through
            // unchanged.
            int[] ids = queryByAttribute(tabFileGroup, columnName, attribute);
            return new QueryByIDFeatureSet(
                tabFileGroup,
                columnNames,
                toCs,
                queryParams,
                new IDArrayIterator(ids)
            );
        }
    }

    /**
     * Uses the column index or the INDReader for an indexed column to
     * return an array of DATReader IDs that match the specified attribute.
     */
    private int[] queryByAttribute(TABFileGroup tabFileGroup, String columnName, Attribute attribute) throws Exception {
        // Returned IDs are DAT record numbers starting at 1. Callers such as queryByAttributes
        // sort this array, so it must never be null when it leaves this method.
        int[] ids = null;
        if (isView(tabFileGroup)) {

            // For a view, the column index comes from the combined TableInfo and is used against
            // the JoinDATReader's columns.
            int colNum = tabFileGroup.getTableInfo().getColumnIndex(columnName);
            ColumnInfo columnInfo = tabFileGroup.getDATReader().getColumnInfo(colNum);

            JoinedDATReader join = (JoinedDATReader)tabFileGroup.getDATReader();
            Attribute a = attribute;

            // the column can be in the joined table or in the geotable.
            // For the joined table, collect the matching join keys and
            // search the geotable for them.
            if (join.isInJoinTable(join.getColumnIndex(columnName))) {
                // A set, so each join key value is looked up in the geotable only once, however
                // many joined rows share it.
                HashSet aMatchingThird = new HashSet();

                int[] matchingIDsDat = join.getJoinTableINDReader().queryByAttribute(attribute, columnInfo);

                DATRecordSource datReader = join.getJoinTableDATReader();
                int joinIndex = join.getJoinTableJoinIndex();
                for (int i=0; i < matchingIDsDat.length; i++) {
                    // Rows deleted from the joined table are skipped, so their keys cannot pull in
                    // geotable rows.
                    if (!datReader.isDeleted(matchingIDsDat[i])) {
                        aMatchingThird.add(datReader.getValue(matchingIDsDat[i], joinIndex, null));
                    }
                }

                // now for each join value, collect its own id list
                // and join them together.
                datReader = join.getGeoTableDATReader();
                // The join key value is matched against the geotable's own join column and index.
                ColumnInfo colInfo = datReader.getColumnInfo(join.getGeoTableJoinIndex());

                ArrayList idLists = new ArrayList();
                int size = 0;
                for (Iterator it1 = aMatchingThird.iterator(); it1.hasNext(); ) {
                    int[] iids = tabFileGroup.getINDReader().queryByAttribute((Attribute)it1.next(), colInfo);
                    idLists.add(iids);
                    size += iids.length;
                }

                // Two passes: the first sums the lengths so the result can be allocated once, and
                // the second concatenates the lists. The output is not sorted. If a geotable row
                // matched two keys it would appear twice.
                ids = new int[size];
                int pos = 0;
                for (Iterator it1 = idLists.iterator(); it1.hasNext(); ) {
                    int[] sl = (int[])it1.next();
                    System.arraycopy(sl, 0, ids, pos, sl.length);
                    pos += sl.length;
                }

            } else {
                // Use the ColumnIndex of the joined datReader
                ids = tabFileGroup.getINDReader().queryByAttribute(a, columnInfo);
            }

        } else {

            // The column name can be the key, in which case the attribute is the id. The index is
            // that of the DAT columns, which keep the Time and DateTime columns the TableInfo omits.
            int colNum = 0;
            while (colNum < tabFileGroup.getDATReader().getColumnInfoCount()
                    && !tabFileGroup.getDATReader().getColumnInfo(colNum).getName().equalsIgnoreCase(columnName))
                colNum++;

            // Column positions past the real DAT columns can only be the MapInfo_ID pseudo-column;
            // any other name is rejected with an exception.
            if (colNum < tabFileGroup.getDATReader().getColumnInfoCount()) {

                int indNum = tabFileGroup.getTABReader().getColumnInfos()[colNum].getIndexNum();

                // An index number of zero or below means the column has no .ind index.
                if (indNum <= 0) {

                    // If this column isn't indexed, then resort to brute force search
                    DATRecordSource datReader = tabFileGroup.getDATReader();
                    List matchingIDs = new ArrayList();

                    Attribute tileColVal = new Attribute();
                    Attribute a = attribute;

                    // Linear scan over record IDs 1 to the record count inclusive, skipping
                    // deleted records. The Attribute is reused between reads to avoid allocating
                    // one per row.
                    for (int id = 1; id <= datReader.getRecordCount(); id++) {
                        if (!datReader.isDeleted(id)) {
                            datReader.getValue(id, colNum, tileColVal);
                            if (a.compare(tileColVal) == 0) {
                                matchingIDs.add(new Integer(id));
                            }
                        }
                    }
                    ids = new int[matchingIDs.size()];

                    for (int j = 0; j < matchingIDs.size(); j++) {
                        ids[j] = ((Integer)matchingIDs.get(j)).intValue();
                    }


                } else {
                    // Use the ColumnIndex
                    ColumnInfo columnInfo = tabFileGroup.getDATReader().getColumnInfo(colNum);
                    ids = tabFileGroup.getINDReader().queryByAttribute(attribute, columnInfo);
                }
            } else { 
                if (KEY_COLNAME.equals(columnName)) {
                    // A single ID is returned without checking the record's range or whether it is
                    // deleted.
                    ids = new int[] {attribute.getInt()};
                } else {
                    throw new IllegalArgumentException("Unable to find column: "+columnName);
                }
            }
        }
        return ids;
    }

    /**
     * Returns the features with the given list of attribute values.
     *
     * @param tableDescHelper this tableDescHelper is for the geometry table
     * @param toCs coordinate system for the returned features
     * @param columnNames names for columns in result feature set
     * @param searchColumnNames list of the column names the attributes are compared with
     * @param operators the operators order must match searchColumnNames
     * @param attributes List of attributes to query by
     * @param queryParams params for the query, such as bounding rectangle, buffer etc.
     * @return FeatureSet of all geometries matching the context
     */
    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys toCs, List columnNames, List searchColumnNames, List operators, List attributes, QueryParams queryParams) throws Exception {
        int i, j, k;

        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryByAttributes(
                        tableDescHelper, toCs, columnNames, searchColumnNames, operators, attributes, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryByAttributes(
                        deh, toCs, columnNames, searchColumnNames, operators, attributes, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else {

            // Called only for its side effect of loading the table info before column lookups; the
            // return value is unused.
            tabFileGroup.getTableInfo();

            // For each attribute tuple, query the IDs matching each column,
            // sort the id lists by length, and keep the IDs of the shortest
            // list that occur in all the other lists.
            HashSet interResult = new HashSet();
            // Each tuple is ANDed across its columns, and the tuples are ORed together through the
            // shared HashSet, which also removes duplicate IDs. tuple.get(j) must line up with
            // searchColumnNames entry j. The operators list is ignored, so every comparison is
            // equality.
            for (i = 0; i < attributes.size(); i++) {
                AttTuple tuple = (AttTuple) attributes.get(i);
                List indexResults = new ArrayList(); // this will hold a sorted list of array IDs (int)
                for (j = 0; j < searchColumnNames.size(); j++) {
                    String colName = (String) searchColumnNames.get(j);
                    int[] array = queryByAttribute(tabFileGroup, colName, tuple.get(j));
                    // Sorting is required for the binarySearch below. It sorts the array returned
                    // by queryByAttribute in place.
                    Arrays.sort(array);
                    int index = 0;
                    boolean inserted = true;
                    // Insertion sort by length, shortest first. Example: lengths 5 then 2 then 9
                    // give the order 2, 5, 9. Each candidate then comes from the smallest list.
                    while ((index < indexResults.size()) && inserted) {
                        int[] ai = (int[])  indexResults.get(index);
                        if (array.length <= ai.length) {
                            inserted = false;
                        } else index++;
                    }
                    indexResults.add(index, array); // with this sorted list, we can determine the intersection
                }
                // If searchColumnNames is empty, indexResults has no entries and this get throws.
                int fspecIDs[] = (int[])indexResults.get(0);


                for (k = 0; k < fspecIDs.length; k++) {
                    int curId = fspecIDs[k];
                    // binary search curId in rest of the int[] of indexResults
                    boolean matchForAll = true;
                    for (int l = 1; (l < indexResults.size()) && matchForAll; l++) {
                        int[] cmpArray = (int[]) indexResults.get(l);
                        if (Arrays.binarySearch(cmpArray, curId) < 0)
                            matchForAll = false;
                    }
                    if (matchForAll) {
                        interResult.add(new Integer(curId));
                    }
                }
            }


            // The order of the resulting IDs follows HashSet iteration, not record order.
            int[] curIDs = new int[interResult.size()];
            Iterator it = interResult.iterator();
            int cc = -1;
            while (it.hasNext()) {
                cc++;
                curIDs[cc] = ((Integer)it.next()).intValue();
            }


            QueryByIDFeatureSet qbifs =
                new QueryByIDFeatureSet(tabFileGroup,
                                        (String[]) columnNames.toArray(new String[0]),
                                        toCs,
                                        queryParams,
                                        new IDArrayIterator(curIDs)
                                        );

            return qbifs;
        }
    }

    /**
     Retrieves column statistics (mean, standard deviation and quartiles) for a
     specified column.   This implementation uses a BruteForceColumnStatistics
     object for TAB tables.

     @param tableDescHelper The resource which is being queried
     @param queryParams The query parameters for this query
     @return Returns a non-null ColumnStatistics object
     @param columnName the name of column to query
     @throws Exception
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper,
            String columnName,
            QueryParams queryParams) throws Exception {
        TABFileGroup tabFileGroup = new TABFileGroup(m_dirName, tableDescHelper);

        if (useSeamedDataProvider(tabFileGroup)) {
            try {
                return getSeamedDataProvider(tabFileGroup).queryForColumnStatistics(tableDescHelper, columnName, queryParams);
            } finally {
                tabFileGroup.dispose();
            }
        } else if (useRasterDataProvider(tabFileGroup) || useGridDataProvider(tabFileGroup) ) {
            try {
                TableDescHelper deh = getRasterTableDescHelper(tabFileGroup);
                return getRasterDataProvider(tabFileGroup).queryForColumnStatistics(
                        deh, columnName, queryParams
                    );
            } finally {
                tabFileGroup.dispose();
            }
        } else {

            // Brute-force statistics reopen the table through this provider, so the group is
            // released at once.
            tabFileGroup.dispose();
            return new BruteForceColumnStatistics(this, tableDescHelper, columnName, queryParams);
        }
    }

    /**
     * Retrieves the directory name of the files that this dataprovider queries or manipulates
     *
     * @return The directory name; may be null
     */
    public String getDirName () {
        return m_dirName;
    }

    // get table information for rastertable
    private TableDescHelper getRasterTableDescHelper (TABFileGroup tabFileGroup) {
        String tabName = tabFileGroup.getTabFilename();
        String pathName = tabFileGroup.getRasterURL();
        RasterRendition tabRastTab = tabFileGroup.getRasterRendition();
        CoordSys cs = tabFileGroup.getCoordSys();
        TableDescHelper deh = new RasterTableDescHelper(tabName, pathName, cs, tabRastTab,
                                                        tabFileGroup.getMapRegistrationPoints(),
                                                        tabFileGroup.getRasterRegistrationPoints(),
                                                        tabFileGroup.getNumberOfRegistrationPoints(),
                                                        true);
        return deh;
    }

    /**
     * The raster URL string must be a valid URL form, or the URL constructor throws
     * MalformedURLException. The provider is chosen by the TAB file name's suffix, and a new one
     * is created on each call rather than stored in m_rasterDP.
     */
    private DataProvider getRasterDataProvider (TABFileGroup tabFileGroup) throws Exception {
        URL url = new URL (tabFileGroup.getRasterURL());

        return RasterDataProviderFactory.getRasterDataProviderBySuffix(tabFileGroup.getTabFilename(), 
                                                                       url);
    }
}
