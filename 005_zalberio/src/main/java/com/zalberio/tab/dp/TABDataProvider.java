package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProviderEX;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.tab.TABTableInfoCache;
import com.zalberio.dp.tab.map.MapFileHeaderCache;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.ClippedFeatureSet;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.MITable;
import com.zalberio.tab.RecordSet;
import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.UnsupportedTableException;
import com.zalberio.tab.UpdateableRecordSet;
import com.zalberio.tab.geom.TABGeometry;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.unit.Distance;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.XmlObjectType;
import com.zalberio.xmlprot.mxtj.XmlSerializer;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This data provider has read-write access to TAB data.
 */
public class TABDataProvider
    implements UpdateableDataProvider, DataProviderEX
{
  /** This column name has been reserved for the feature id. */
  public static final String KEY_COLUMN_NAME = "MapInfo_ID";

  private static final String MUTATED_TABRENDITION_MSG =
      "Renditions created from TABStyleFactory must remain unmodified in order "+
      "to be saved in a TAB file.";
  
  /** The table directory for this data provider */
  private String m_dirName = null;

  /** Constructs a new <code>TABDataProvider</code> */
  public TABDataProvider()
  {
    super();
  }
  
  /** Constructs a new <code>TABDataProvider</code> with the specified 
   * table directory.
   * @param dirName the name of the table directory
   */
  public TABDataProvider(String dirName)
  {
    super();
    this.m_dirName = dirName;
  }
  
  /** Disposes references held by this data provider. */
  public void dispose() throws Exception
  {
  }

  /** Opens an MITable with the given access mode, stripping any ".tab"
   * extension from the table name.
   */
  private MITable getMITable(TableDescHelper tdh, int access)
      throws Exception
  {
    MITable miTable = null;
    
    String tblName;
    // Everything from the first ".tab" onward, matched ignoring case, is cut off, so "Roads.TAB"
    // opens table "Roads".
    if (tdh.getTableName().toLowerCase().indexOf(".tab") != -1) {
      tblName = tdh.getTableName().substring(0,
          tdh.getTableName().toLowerCase().indexOf(".tab"));
    } else {
      tblName = tdh.getTableName();
    }
    
    miTable = MITable.open(m_dirName, tblName, access);
    
    return miTable;
  }

  /**
   * Provides a featureset of all entries in the table
   */
  public FeatureSet queryAll(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      QueryParams qp)
      throws Exception
  {
    // Queries open the table with access mode 1 and edits with mode 3; only tables of TAB type 1
    // are served here, other known types go to the read-only provider.
    MITable tab = getMITable(tdh, 1);
    
    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:
        // read/write
        RecordSet recordSet = tab.searchAll(qp.getGeometry());
        
        // The open table is handed to the feature set rather than disposed here, so the feature
        // set is responsible for releasing it.
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              coordSys,
              qp,
              tdh,
              null,
              null,
              null);
      
      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryAll(tdh, fields, coordSys, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryAll(tdh, fields, coordSys, qp);
      
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }
  }

  public FeatureSet queryInRect(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      DoubleRect rect,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    
    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:

        CoordTransform crspTrans = new CoordTransform(
            coordSys,
            tab.getCoordSys());
            
        DoubleRect xedRect = new DoubleRect();
        // The search rectangle is converted into the table's coordinate system, while the
        // untransformed rect is kept for the feature set.
        crspTrans.forward(rect, xedRect);
        
        RecordSet recordSet = tab.searchWithinRectangle(xedRect, SearchConstraint.INTERSECT);
              
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              coordSys,
              qp,
              tdh,
              null,
              null,
              rect);

      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryInRect(tdh, fields, coordSys, rect, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryInRect(tdh, fields, coordSys, rect, qp);
      
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }
  }

  public FeatureSet queryInRadius(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      DoublePoint centre,
      double radius,
      Unit radiusUnit,
      QueryParams qp)
      throws Exception
  {
    // make a region and call query in region
    Geometry region =  RegionFactory.CreateCircularRegion(coordSys, centre, radius, radiusUnit);
    return queryInRegion(tdh, fields, coordSys, region, qp);
  }
  
  /**
   * Queries data specified by tuples of attributes and attribute column names.
   * Both lists must be of size n where the attribute in the ith row
   * corresponds to the attribute column name in the ith row.
   * Not every attribute column need be specified in the lists nor in the
   * tuples. For specified column/attribute pair, the data returned must
   * consist only of records which match the data for each specified column
   * and the data in the specified tuple.
   * The result is clipped to the given query region.
   * @return FeatureSet Persistent reference to the data in the result set.
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public final FeatureSet queryInRegion(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      Geometry queryRegion,
      List searchColumnNames,
      List searchConstraintTypes,
      List tuples,
      QueryParams qp)
      throws Exception
  {
    List listFields = Arrays.asList(fields);
    
    FeatureSet fs = queryByAttributes(tdh, coordSys, listFields, 
        searchColumnNames, searchConstraintTypes, tuples, qp);
    
    // The attribute query does not clip; the result is wrapped so only features inside queryRegion
    // are returned.
    return new ClippedFeatureSet(fs, qp, queryRegion);

  }
  
  /**
   * Makes use of a general scripting language to specify a (set of) data 
   * constraints and a geometry to specify a region
   * @param tdh
   * @param fields
   * @param coordSys
   * @param queryRegion
   * @param scriptConstraint
   * @param qp
   * @return FeatureSet a featureset of matching features
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public FeatureSet queryInRegion(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      Geometry queryRegion,
      String scriptConstraint,
      QueryParams qp)
      throws Exception
  {
    throw new UnsupportedOperationException("Data Provider does not implement this method");
  }

  
  public FeatureSet queryInRegion(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      Geometry queryRegion,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    
    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:
        // read/write
        CoordTransform crspTrans = new CoordTransform(
            coordSys,
            tab.getCoordSys());
            
        // for the search we only need to use the bounding rectangle;
        // the region itself is passed on to the feature set
        DoubleRect rect = new DoubleRect();
        // Only the region's bounding box is used for the search; the exact region is passed on for
        // the feature set to apply.
        crspTrans.forward(queryRegion.getBounds(), rect);
        
        RecordSet recordSet = tab.searchWithinRectangle(rect, SearchConstraint.INTERSECT);
              
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              coordSys,
              qp,
              tdh,
              null,
              queryRegion,
              null);

      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryInRegion(tdh, fields, coordSys, queryRegion, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryInRegion(tdh, fields, coordSys, queryRegion, qp);
      
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }

  }
  
  public FeatureSet queryAtPoint(
      TableDescHelper tdh,
      String[] fields,
      CoordSys pointCoordSys,
      DoublePoint point,
      CoordSys boxCoordSys,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    
    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:
        // read/write
        CoordSys tableCoordSys = tab.getCoordSys();
        CoordTransform fltTrans = new CoordTransform(
            pointCoordSys,
            tableCoordSys);
        
        DoublePoint fltPoint = new DoublePoint();
        fltTrans.forward(point, fltPoint);
        
        // The pick box around the point is 6 pixels in the box coordinate system.
        int pixels = 6;
        
        DoubleRect fltRect = SearchBoxUtil.CreateBoxForPoint(fltPoint, tableCoordSys, boxCoordSys, pixels);
        
        RecordSet recordSet = tab.searchWithinRectangle(fltRect, SearchConstraint.INTERSECT);

        // The box is converted back into the point's coordinate system after the search, so the
        // feature set gets it in the same system as the point.
        fltTrans.inverse(fltRect);
        
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              pointCoordSys,
              qp,
              tdh,
              point,
              null,
              fltRect);
        
      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryAtPoint(tdh, fields, pointCoordSys, point, boxCoordSys, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryAtPoint(tdh, fields, pointCoordSys, point, boxCoordSys, qp);
        
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }
  }

  /**
   * Queries data by the specified primary key
   * @param tdh
   * @param fields
   * @param coordSys
   * @param queryKeys an array of primary keys to query
   * @param qp
   * @return FeatureSet a featureset of matching features
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public FeatureSet queryByPrimaryKey(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      PrimaryKey[] queryKeys,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    
    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:
        // read/write
        List rowIdList = new ArrayList();
        for (int jj=0; jj<queryKeys.length; jj++) {
          // Only the first attribute of each key is used, read as an int row id.
          rowIdList.add(new Integer(queryKeys[jj].getAttribute(0).getInt()));
        }
        RecordSet recordSet = tab.searchByRowIds(rowIdList);
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              coordSys,
              qp,
              tdh,
              null,
              null,
              null);

      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByPrimaryKey(tdh, fields, coordSys, queryKeys, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByPrimaryKey(tdh, fields, coordSys, queryKeys, qp);
        
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }
  }

  /**
   * Queries data by a single attribute on a single column. Optionally, the
   * provider may accept a querygeometry
   * @param tdh
   * @param fields
   * @param coordSys
   * @param attribute the attribute to query by
   * @param columnName the column in which to search for the attribute
   * @param qp
   * @return FeatureSet The featureset will contain all records where the attribute is equal
   * to the specific attribute value on the given column, within the query constraints if any.
   * @throws Exception all errors, warnings and messages go through exceptions
   * @see com.zalberio.dp.QueryParams#GEOMETRY
   */
  public FeatureSet queryByAttribute(
      TableDescHelper tdh,
      String[] fields,
      CoordSys coordSys,
      Attribute attribute,
      String columnName,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);

    TABMetaData metaData = tab.getMetaData();
    switch (metaData.getTABType()) {
      case 1:
        // read/write
        RecordSet recordSet;
        
        // A search on the reserved key column is done by row id instead of by attribute value.
        if (KEY_COLUMN_NAME.equals(columnName)) {
          List rowIdList = new ArrayList();
          rowIdList.add(new Integer(attribute.getInt()));
          recordSet = tab.searchByRowIds(rowIdList);
        } else {
          recordSet = tab.searchByAttribute(
              columnName,
              new Attribute[]{attribute},
              qp.getGeometry());
        }
        
        return new TABFeatureSet(
              recordSet,
              metaData,
              fields,
              tab,
              coordSys,
              qp,
              tdh,
              null,
              null,
              null);
        
      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByAttribute(tdh, fields, coordSys, attribute, columnName, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByAttribute(tdh, fields, coordSys, attribute, columnName, qp);
        
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
    }
  }

  /**
   * Queries data by tuples of attributes on the given search columns.
   */
  public FeatureSet queryByAttributes(
      TableDescHelper tdh,
      CoordSys coordSys,
      List fields,
      List searchColumnNames,
      List searchConstraintTypes,
      List tuples,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    TABMetaData metaData = tab.getMetaData();

    switch (metaData.getTABType()) {
      case 1:
        // read/write
        
        /*
         * Two tasks: build the list of columnnames and search attributes and
         * reformat the list of tuples. If the attribute is the key, it is
         * removed from the attribute search and matched by row id instead.
         */
        
        
        // first check for the key attribute...
        int keyIndex = searchColumnNames.indexOf(KEY_COLUMN_NAME);
        
        Map matchMap = new HashMap(); // if keyIndex != -1 records are checked by hand
        
        if (keyIndex != -1) {
          // The key name is taken out of the caller's list here and put back at the same index
          // after the search, so the caller sees the list unchanged if no exception is thrown in
          // between.
          searchColumnNames.remove(KEY_COLUMN_NAME);
          matchMap = new HashMap();
        }
        
        Attribute[][] attributeMatrix = new Attribute[tuples.size()][];
        
        for (int ii=0; ii<tuples.size(); ii++) {

          AttTuple jthTuple = (AttTuple)tuples.get(ii);
          
          // Each row of the matrix is one tuple minus the key column when the key was searched on,
          // so a tuple of 3 attributes with the key gives a row of 2.
          attributeMatrix[ii] = new Attribute[jthTuple.size()-((keyIndex != -1)? 1 : 0)];
          
          // jj walks the full tuple while kk only advances for non-key attributes, keeping the
          // matrix row aligned with searchColumnNames after the key was removed from it.
          for (int jj=0, kk = 0; jj<jthTuple.size(); jj++) {
            
            if(jj != keyIndex) {// add if not the key
              attributeMatrix[ii][kk++] = jthTuple.get(jj);
            } else {// otherwise construct identity map
              // The key value maps to its whole tuple so that the records returned by the
              // attribute search can be checked against the same tuple by row id below.
              matchMap.put(new Integer(jthTuple.get(jj).getInt()), jthTuple);
            }
          
          }
          
        }
        
        String[] scols = new String[0];
        RecordSet recordSet = tab.searchByAttributes(
            (String[])searchColumnNames.toArray(scols),
            attributeMatrix,
            qp.getGeometry());
        
        if(keyIndex != -1) {
          
          // Restoring the key at keyIndex makes tuple position kk line up with searchColumnNames
          // again for the per-record comparison below.
          searchColumnNames.add(keyIndex, KEY_COLUMN_NAME);
          
          List rowIds = new ArrayList();
  
          while (recordSet.hasNext()) {
            recordSet.nextRecord();
            AttTuple selectedTuple = (AttTuple)matchMap.get(new Integer(recordSet.getRowId()));
            
            if (selectedTuple != null) { // if tuple is selected
              
              boolean match = true; // do all attributes match? Prove that they do...
              // The loop stops at the first attribute that does not match, since match can only
              // become false.
              for (int kk = 0; kk < selectedTuple.size() && match; kk++) {
                if (kk != keyIndex) {
                  Attribute tabAtt = recordSet.getColumnValue((String)searchColumnNames.get(kk));
                  Attribute searchAtt = selectedTuple.get(kk);
                  
                  // special case for strings padded with extra spaces
                  String searchString = searchAtt.getString().trim();
                  String tabString = tabAtt.getString().trim();
                  
                  // Values are compared as trimmed text, ignoring case, so a padded value in the
                  // table still matches an unpadded search value.
                  match &= searchString.equalsIgnoreCase(tabString);
                }
              }
              
              if (match) {  // if all attributes are equal
                rowIds.add(new Integer(recordSet.getRowId()));
              }
            }
          }
          
          // The final record set holds only the rows that matched both the key and every other
          // attribute of the same tuple.
          recordSet = tab.searchByRowIds(rowIds);
        }
        String[] dummy = new String[0];

        return new TABFeatureSet(
              recordSet,
              metaData,
              (String[])fields.toArray(dummy),
              tab,
              coordSys,
              qp,
              tdh,
              null,
              null,
              null);
      case 2:
      case 4:
      case 5:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByAttributes(tdh, coordSys, fields, searchColumnNames, searchConstraintTypes, tuples, qp);
      
      case 3:
        // read-only will delegate
        tab.dispose();
        return (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryByAttributes(tdh, coordSys, fields, searchColumnNames, searchConstraintTypes, tuples, qp);
        
      default:
        tab.dispose();
        throw new UnsupportedTableException(metaData.getTABType());
      }
  }

  /************* ColumnStatistics *******************************************/
  /**
   * Returns a summary of an attribute column for histogram generation. The
   * optional query geometry is a constraint on the summary data being generated
   *
   */
  public ColumnStatistics queryForColumnStatistics(
      TableDescHelper tdh,
      String columnName,
      QueryParams qp)
      throws Exception
  {
    MITable tab = getMITable(tdh, 1);
    TABMetaData tmd = tab.getMetaData();
    ColumnStatistics cStats;

    // The finally block disposes the table on every path, including the delegate cases that
    // already disposed it, so dispose is called twice there.
    try {
      switch (tmd.getTABType()) {
      case 1:
          // read/write
        cStats = new BruteForceColumnStatistics(this, tdh, columnName, qp);
        break;
      case 2:
      case 4:
      case 5:
          // read-only will delegate
        tab.dispose();
        cStats = (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryForColumnStatistics(tdh, columnName, qp);
        break;
      case 3:
          // read-only will delegate
        tab.dispose();
        cStats = (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).queryForColumnStatistics(tdh, columnName, qp);
        break;
      default:
        tab.dispose();
        throw new UnsupportedTableException(tmd.getTABType());
      }
    }
    finally {
      tab.dispose();
    }
    return cStats;
  }

  /**
   * Returns a description of the table and its columns, using the
   * table info cache when an entry is present.
   *
   */
  public TableInfo getTableInfo(
      TableDescHelper tdh) throws Exception {

    TableInfo ti = null;

    // The cache key is the lower-cased directory plus table file name, so names differing only in
    // case share one entry.
    File file = new File(
        m_dirName.toLowerCase(),
        ((TABTableDescHelper)tdh).getNameWithExtension().toLowerCase());
    ti = TABTableInfoCache.get(file);

    if (ti == null) {

      MITable tab = getMITable(tdh, 1);

      TABMetaData tmd = tab.getMetaData();
      switch (tmd.getTABType()) {
        case 1:
          // read/write
          ti = MetaDataFactory.createTableInfo(tab);
          tab.dispose();
          break;
        case 2:
        case 4:
        case 5:
          // read-only will delegate
          tab.dispose();
          ti = (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).getTableInfo(tdh);
          break;
        case 3:
          // read-only will delegate
          ti = (new com.zalberio.dp.tab.ReadOnlyTABDataProvider(m_dirName)).getTableInfo(tdh);
          break;
        default:
          tab.dispose();
          throw new UnsupportedTableException(tmd.getTABType());
      }

      // The description is cached only after it was built; edits through this provider remove it
      // again in clearCaches.
      TABTableInfoCache.put(file, ti);
    }

    return ti;
  }

  /************ Modification methods ***************************/
  /**
   * Creates a table with the name and columns defined by TableInfo.
   *
   */
  public void createTable(TableInfo tableInfo)
      throws Exception
  {
    TABMetaData metaData = MetaDataFactory.createTABMetaData(tableInfo);

    // Without a directory the table is created in the current working directory, opened with
    // access mode 3.
    MITable.open(
        m_dirName != null? m_dirName : System.getProperty("user.dir"),
        tableInfo.getName(),
        3,
        metaData);
  }

  /**
   * Resolves the rendition of a feature to an unmodified TABRendition.
   */
  private static final TABRendition getRendition(Feature f)
      throws Exception
  {
    Rendition r = f.getRendition();

    if (r instanceof NamedRendition) {
       r = ((NamedRendition)r).getResolvedRendition();
    }

    if (!(r instanceof TABRendition)) {
       // Any rendition that does not resolve to a TABRendition is replaced by the default one
       // rather than rejected.
       r = TABRendition.getDefaultRendition();
    }

    TABRendition tr = (TABRendition)r;

    // A TABRendition that was changed after creation is rejected, since only unmodified renditions
    // can be saved to a TAB file.
    if (tr.isDirty()) {
       throw new IllegalStateException(MUTATED_TABRENDITION_MSG);
    }

    return tr;
  }

  /**
   * Add a feature to the table.
   *
   */
  public PrimaryKey addFeature(TableDescHelper tdh, Feature sf) throws Exception
  {
    MITable m = null;
    UpdateableRecordSet u = null;
    try
    {
      m = getMITable(tdh, 3);
      u = m.getUpdateableRecordSet();

      TABMetaData tmd = m.getMetaData();

      // for loop through input feature and table metadata tolerating differences
      for (int ii=0;
           ii< sf.getAttributeCount() && ii < tmd.getColumnCount(); ii++)
      {

        u.setColumnValue(
            tmd.getColumnMetaData(ii).getName(),
            new Attribute(sf.getAttribute(ii)));

      }

      // The label column is set after the positional copy, so it overrides any value the loop
      // wrote to the same column.
      addLabelRenditionColumn(tdh, sf, u);

      Geometry g = sf.getGeometry();
      TABGeometry tg = null;

      // Geometry of type 5 and a null geometry are both stored as a record with no geometry.
      if ((g != null) && (g.getType() != 5))
      {
        tg = GeometryFactory.getGeometry(g, getRendition(sf), m);
      }

      // we set the TABGeometry
      u.setGeometry(tg);

      // commit the insert
      u.insertRecord();

      // get the rowId of the newly inserted record
      int key = u.getRowId();

      // wrap the key in our return type
      PrimaryKey primaryKey =
          new PrimaryKey(new Attribute(key));

      return primaryKey;

    }
    finally {
      if (u != null) {
        u.dispose();
      }
      if (m != null) {
        m.dispose();
      }
      // Caches are cleared in finally so that even a failed insert does not leave a cached
      // description or map header from before the attempt.
      clearCaches(tdh);
    }
  }

  /**
   * Adds a feature to the table; the character set flag is ignored.
   *
   * @param tdh
   * @param sf
   * @param characterSet instruction for character set encoding (ignored)
   * @return PrimaryKey the new key of the newly added feature
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public PrimaryKey addFeature(TableDescHelper tdh, Feature sf, boolean characterSet) throws Exception {
    return addFeature(tdh, sf);
  }

  /**
   * Replaces the fields of the record with the specifed primary key with those
   * of the specified feature.
   * The primary key returned is the primary key of the uploaded feature.
   * @param tdh
   * @param pk the primary key of the feature to "update"
   * @param sf the feature which will replace the record at the givene primary key
   * @return PrimaryKey the new key of the newly updated feature
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public PrimaryKey updateFeature(TableDescHelper tdh, PrimaryKey pk, Feature sf) throws Exception
  {
    MITable m = null;
    UpdateableRecordSet u = null;
    try {
      m = getMITable(tdh, 3);
      TABMetaData tmd = m.getMetaData();

      //should contain one record
      u = (UpdateableRecordSet)m.searchByRowIds(
          Collections.singletonList(new Integer(pk.getAttribute(0).getInt())));

      // The search by a single row id yields at most one record; none means the key is not in the
      // table.
      if (u.hasNext()) {
         u.nextRecord();
      } else {
         throw new TABException("Feature not found in table: " + pk.toString());
      }

      // for loop through input feature and table metadata tolerating differences
      // in column count
      for (int ii=0;
           ii < sf.getAttributeCount() && ii < tmd.getColumnCount(); ii++) {

        u.setColumnValue(
            tmd.getColumnMetaData(ii).getName(),
            new Attribute(sf.getAttribute(ii)));
      }

      addLabelRenditionColumn(tdh, sf, u);
      Geometry g = sf.getGeometry();
      TABGeometry tg = null;

      if ((g != null) && (g.getType() != 5)) {
        tg = GeometryFactory.getGeometry(g, getRendition(sf), m);
      }

      // we set the TABGeometry
      u.setGeometry(tg);

      // update this record
      u.updateRecord();
    }
    finally {
      if (u != null) {
        u.dispose();
      }
      if (m != null) {
        m.dispose();
      }
      clearCaches(tdh);
    }

    // The key is returned unchanged, because an update keeps the record's row id.
    return pk;
  }


  /**
   * Deletes the feature of the specifed primary key.
   * @param pk the primarey key of the feature to delete
   * @param tdh factory pattern helper object
   *
   * @throws Exception all errors, warnings and messages go through exceptions
   */
  public void deleteFeature(TableDescHelper tdh, PrimaryKey pk) throws Exception {
    MITable m = null;
    UpdateableRecordSet u = null;
    try {
      m = getMITable(tdh, 3);

      // this record will be deleted
      u = (UpdateableRecordSet)m.searchByRowIds(
          Collections.singletonList(new Integer(pk.getAttribute(0).getInt())));

      if (u.hasNext()) {
         u.nextRecord();
      } else {
         throw new TABException("Feature not found in table: " + pk.toString());
      }

      // delete the record
      u.deleteRecord();
    }
    finally {
      if(u != null) {
        u.dispose();
      }
      if(m != null) {
        m.dispose();
      }
      clearCaches(tdh);
    }
  }

  /**
   * Destroys the table, removing all accompanying files.
   *
   */
  public void destroyTable(TableDescHelper tdh) throws Exception
  {
    MITable m = getMITable(tdh, 3);
    // The table is deleted without being disposed here, and its cache entries are then cleared.
    m.delete();
    clearCaches(tdh);
  }


  private void clearCaches(TableDescHelper tdh)
  {
    // The cache key is lower-cased the same way as in getTableInfo, so both sides must keep
    // building it identically or stale entries survive an edit.
    File f = new File(m_dirName.toLowerCase(),
        ((TABTableDescHelper)tdh).getNameWithExtension().toLowerCase());
    TABTableInfoCache.remove(f);
    // The last three characters of the table path are replaced with "map", so "roads.tab" gives
    // "roads.map"; this assumes the name ends in a three-letter extension.
    File mapFile = new File(f.getPath().substring(
        0, (f.getPath().length() - 3)) + "map");
    MapFileHeaderCache.remove(mapFile);
  }


  private void addLabelRenditionColumn(
      TableDescHelper _tdh, Feature _sf, UpdateableRecordSet _u)
      throws Exception
  {
    TABTableDescHelper tdh = (TABTableDescHelper)_tdh;
    
    // serialize the label rendition in the specified format, if any;
    // by default, write the empty string to value the column
    String colName = tdh.getLabelRenditionColumn();
    RenditionType renderType = tdh.getLabelRenditionColumnType();

    if (renderType == RenditionType.mapbasic)
    {
      StringBuffer label = null;
      Rendition r = _sf.getLabelRendition();
      
      if (r instanceof TABRendition)
      {
        TABRendition tabRendition = (TABRendition) r;
        Font tabFont = tabRendition.getFont();
        if (tabFont == null)
        {
          // The null check on the font is done before any text is appended, so a mapbasic label is
          // either complete or the call fails before the column is written.
          throw new RuntimeException("Font object expected.");
        }
        FontPen tabFontPen = tabRendition.getFontPen();
        if (tabFontPen == null)
        {
          throw new RuntimeException("FontPen object expected.");
        }
        
        label = new StringBuffer("FONT(\"");
        
        label.append(tabFont.getName());
        label.append('"');
        
        label.append(',');
        
        // The style is a sum of bit flags: bold 1, italic 2, underline 4, shadow 32, halo 256, all
        // caps 512, double space 1024; bold italic underline gives 7.
        int fontStyle = 0;
        if (tabFontPen.isBold())
        {
          fontStyle ++;
        }
        if (tabFontPen.getItalics())
        {
          fontStyle += 2;
        }
        if (tabFontPen.getUnderline())
        {
          fontStyle += 4;
        }
        if (tabFontPen.hasDropShadow())
        {
          fontStyle += 32;
        }
        if (tabFontPen.hasHalo())
        {
          fontStyle += 256;
        }
        if (tabFontPen.isAllCaps())
        {
          fontStyle += 512;
        }
        if (tabFontPen.isDoubleSpace())
        {
          fontStyle += 1024;
        }
        
        label.append(Integer.toString(fontStyle));
        
        label.append(',');
        
        label.append(Integer.toString(tabFontPen.getPointSize()));
        
        label.append(',');
        
        // Masking with 0x00FFFFFF drops the alpha byte, so opaque red is written as 16711680
        // rather than a negative number.
        label.append(
             tabFontPen.getForegroundColor().getRGB() &
             0x00FFFFFF);

        Color bgColor = tabFontPen.getBackgroundColor();
        if (bgColor != null)
        {
          label.append(',');
          
          label.append(
              bgColor.getRGB() &
              0x00FFFFFF);
        }

        label.append(')');
      }
      else if (r instanceof Rendition)
      {
        String fontFamily = r.getString(Rendition.FONT_FAMILY);
        if (fontFamily == null)
        {
          throw new RuntimeException("Rendition.FONT_FAMILY missing.");
        }          
        label = new StringBuffer("FONT(\"");
        label.append(fontFamily);
        label.append('"');
        label.append(',');
        
        int fontStyle = 0;
        Number fontWeight = (Number) r.getValue(Rendition.FONT_WEIGHT);
        if (fontWeight != null)
        {
          // Only a weight of exactly 2.0 counts as bold; any other weight adds nothing to the
          // style.
          if (2.0F == fontWeight.floatValue())
          {
            fontStyle++;
          }
        }
        if (r.getValue(Rendition.FONT_STYLE)
            == Rendition.FontStyle.ITALIC)
        {
          fontStyle += 2;
        }
        
        Number textDecorations = (Number) r.getValue(Rendition.TEXT_DECORATIONS);
        if (textDecorations != null)
        {
          // Only the lowest bit of the text decorations is read, and it sets the underline flag 4.
          if ((textDecorations.intValue() & 0x01) != 0)
          {
            fontStyle += 4;
          }
        }
        
        Rendition.FilterEffects filterEffects = (Rendition.FilterEffects) r.getValue(Rendition.FILTER_EFFECTS);
        if (filterEffects != null)
        {
          if (filterEffects == Rendition.FilterEffects.HALO)
          {
            fontStyle += 256;
          }
        }

        label.append(Integer.toString(fontStyle));
        label.append(',');        
        Distance size = r.getDistance(Rendition.FONT_SIZE);
        if (size == null)
        {
          throw new RuntimeException("Rendition.FONT_SIZE missing.");
        }          
        // The font size is cut to a whole number, so 10.7 is written as 10.
        label.append(Integer.toString((int) size.getScalarValue()));
        label.append(',');
        java.awt.Color fgColor = r.getColor(Rendition.SYMBOL_FOREGROUND);
        if (fgColor == null)
        {
          throw new RuntimeException("Rendition.SYMBOL_FOREGROUND missing.");
        }
        // As in the TABRendition branch, the alpha byte is masked off, so an opaque colour is
        // not written as a negative number.
        label.append(Integer.toString(fgColor.getRGB() & 0x00FFFFFF));
        java.awt.Color bgColor = r.getColor(Rendition.SYMBOL_BACKGROUND);
        if (bgColor != null)
        {
          label.append(',');
          label.append(Integer.toString(bgColor.getRGB() & 0x00FFFFFF));
        }
        label.append(')');
      }
      
      // When the label rendition is neither kind, or is null, an empty string is still written so
      // the column always gets a value.
      if (label == null)
      {
        _u.setColumnValue(colName, new Attribute(""));
      }
      else
      {
        _u.setColumnValue(colName, new Attribute(label.toString()));
      }
    }
    else if (renderType == RenditionType.mapxtreme)
    {
      String label = XmlSerializer.createXmlString(XmlObjectType.VERSIONED_STYLE, _sf.getLabelRendition());
      _u.setColumnValue(colName, new Attribute(label));
    }
    else if ((renderType != RenditionType.none)
        && (renderType != RenditionType.determine))
    {
      // The none and determine types write nothing to the label column; any other type is
      // rejected.
      throw new IllegalArgumentException("Unknown RenditionType: "
          + renderType);
    } 
  }
}
