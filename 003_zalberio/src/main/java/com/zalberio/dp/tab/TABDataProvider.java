package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RasterHandlerFactory;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.nwgrid.NWGridDataProvider;
import com.zalberio.dp.seamed.SeamedDataProvider;
import com.zalberio.dp.tab.map.TABFeatureSet;
import com.zalberio.dp.tab.map.TABRecordSetByIds;
import com.zalberio.dp.util.ColumnStatisticsImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.GridFactory;
import com.zalberio.dp.util.GridTableInfoImpl;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;
import java.util.HashMap;
import java.util.Map;

/**
 * TABDataProvider:
 *   This class provides an implementation of the standard DataProvider interface
 *   to reading .TAB files.
 */
public class TABDataProvider implements DataProvider
{
  /**
   * Name of the synthetic key column that TABTable appends after the real columns.
   */
  public static final String KEY_COLNAME="MapInfo_ID";
  protected String directory;
  /**
   * Defaults to true; the private constructor turns it off so the nested provider does not
   * delegate back to seamed handling.
   */
  protected boolean useSeamed=true;
  protected DataProvider seamedProvider;
  protected DataProvider rasterProvider;
  protected DataProvider gridProvider;
  private final Map<String,DataProvider> rasterProviders=new HashMap<String,DataProvider>();
  private final Map<String,DataProvider> gridProviders=new HashMap<String,DataProvider>();

  /**
   * Default constructor
   */
  public TABDataProvider() {}

  /**
   * Constructor
   *
   * @param sourceDir - the String directory where the source tables live
   */
  public TABDataProvider(String sourceDir)
  {
    this.directory=sourceDir;
  }

  private TABDataProvider(String sourceDir, boolean seamed)
  {
    this.directory=sourceDir;
    this.useSeamed=seamed;
  }

  /**
   * Initializes the data provider
   *
   * @param param - ParamList the list of parameters used to initialize
   * these provider types (ie, directory name).
   */
  public void init(ParamList param) throws Exception
  {
    this.directory=param.getString("directory");
  }

  /**
   * Type 3 tables are delegated to SeamedDataProvider unless this instance is that nested
   * provider.
   */
  private boolean isSeamed(TABTable handler)
  {
    return useSeamed && handler.getTABReader().getType()==3;
  }

  private DataProvider getSeamedProvider() throws Exception
  {
    if (seamedProvider==null) {
      // The inner provider is built with seamed handling off, otherwise every seamed query would
      // recurse back into a seamed provider.
      seamedProvider=new SeamedDataProvider(new TABDataProvider(directory,false));
    }
    return seamedProvider;
  }

  private boolean isRaster(TABTable handler)
  {
    return handler.getTABReader().getType()==4;
  }

  /**
   * Created once per table name and cached, so later queries on the same raster table reuse its
   * handler.
   */
  private DataProvider getRasterProvider(ParamList param) throws Exception
  {
    rasterProvider = rasterProviders.get(param.getString("tablename"));
    if (rasterProvider==null) {
      rasterProvider = RasterHandlerFactory.createRasterHandler(param.getString("tablename"));
      if (rasterProvider==null)
        throw new Exception("No DataProvider found for "+param.getString("tablename"));
      rasterProviders.put(param.getString("tablename"), rasterProvider);
    }
    return rasterProvider;
  }

  private boolean isGrid(TABTable handler)
  {
    return handler.getTABReader().getType()==5;
  }

  /**
   * Cached like the raster provider; the NW grid branch still runs on each call because it edits
   * the caller's param list.
   */
  private DataProvider getGridProvider(ParamList param) throws Exception
  {
    String rasUrl = param.getString("tablename");
    String tabUrl = param.getString("tabfilename");
    gridProvider = gridProviders.get(rasUrl);
    if (gridProvider==null) {
      gridProvider = GridFactory.createGridHandler(rasUrl,tabUrl);
      if (gridProvider==null) throw new Exception("No DataProvider found for "+rasUrl);
      gridProviders.put(rasUrl, gridProvider);
    }
    // HACK for NW grid...
    if (gridProvider instanceof NWGridDataProvider) {
      // change the param list value, so TableInfo will have the real table path
      param.put("tablename",tabUrl);
    }
    return gridProvider;
  }

  /**
   * Method returns the TableInfo related to the given TableDescHelper, if possible.
   *
   * @param tdh - TableDescHelper that describes the TABTable to return TableInfo about
   * @return TableInfo if find table and method is supported, null o.w.
   */

  public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
  {
    String tableName = tdh.getTableName();
    TableInfo result;
    // Opening the table reads its files; each branch must dispose the handler once it is done with
    // it.
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
      result=getSeamedProvider().getTableInfo(tdh);
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        TableInfo info=dprov.getTableInfo(tdh2);
        // The delegate's info is copied so the name can be set to the caller's table name rather
        // than the raster URL.
        TableInfoImpl re = new TableInfoImpl(info); 
        re.setName(tableName);
        handler.dispose();
        return re;
      } else result=new TableInfoImpl(); 
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      TableInfo info=dprov.getTableInfo(tdh2);
      // The cast assumes every grid provider returns GridTableInfoImpl; any other type throws
      // ClassCastException.
      GridTableInfoImpl origInfo = (GridTableInfoImpl)info;
      TableInfoImpl re=new GridTableInfoImpl(origInfo);
      // HACK for NW grid...
      if (dprov instanceof NWGridDataProvider) {
        re.setName(param.getString("tabfilename"));
      } else {
        re.setName(tableName);
      }
      handler.dispose();
      return re;
    }
    else
      result=handler.getTableInfo();
    handler.dispose();

    return result;
  }

  /**
   * This method should be called when the DataProvider is no longer used so
   * it can cleanup.
   */
  public void dispose() throws Exception
  {
    if (seamedProvider!=null) {
      seamedProvider.dispose();
      seamedProvider=null;
    }
    for (DataProvider p : rasterProviders.values())
      p.dispose();
    rasterProviders.clear();
    rasterProvider=null;
    for (DataProvider p : gridProviders.values())
      p.dispose();
    gridProviders.clear();
    gridProvider=null;
  }

  /**
   * method that returns a featureset
   */
  public FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys returnCsys, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      // The handler is disposed before delegating because the delegate opens the table on its own.
      handler.dispose();
      return getSeamedProvider().queryAll(tdh,columns,returnCsys,qp);
    }
    else if (isRaster(handler)) {
      // The table description is read before disposal, since dispose clears tableInfo.
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryAll(tdh2,columns,returnCsys,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryAll(tdh2,columns,returnCsys,qp);
    }
    else
      return new TABFeatureSet(handler,columns,returnCsys,qp.getParamList());
  }

  /**
   * Interface method that returns a FeatureSet intersecting a DoubleRect
   *
   * @param tdh - The tableset from which to return the feature set
   * @param columns - The possible column names to add to feature
   * @param returnCsys - The coordinate system in which to return the geometry
   * @param bounds - The DoubleRect which represents the bounds of query
   * @param qp - QueryParams
   * @return FeatureSet - The result feature set
   */
  public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys returnCsys, DoubleRect bounds, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryInRect(tdh,columns,returnCsys,bounds,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryInRect(tdh2,columns,returnCsys,bounds,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryInRect(tdh2,columns,returnCsys,bounds,qp);
    }
    else
    {
      return new TABFeatureSet(handler,columns,returnCsys,bounds,qp.getParamList());
    }
  }

  /**
   * queryInRadius
   *
   * @param tdh - The tablename description
   * @param columns - The columns to fetch
   * @param returnCsys - The CoordSys in which to return data
   * @param center - The Point representing center of circle
   * @param radius - A double representing the radius of circle
   * @param unit - The Unit in which the radius is expressed.
   * @param qp - The QueryParams that specifies query
   * @return The result FeatureSet, if any.
   */
  public FeatureSet queryInRadius(TableDescHelper tdh, String[] columns, CoordSys returnCsys, DoublePoint center, double radius, Unit unit, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryInRadius(tdh,columns,returnCsys,center,radius,unit,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryInRadius(tdh2,columns,returnCsys,center,radius,unit,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryInRadius(tdh2,columns,returnCsys,center,radius,unit,qp);
    }
    else
    {
      // The radius query is run as a region query against a circle built in returnCsys.
      GeometryImpl g = RegionFactory.CreateCircularRegion(returnCsys,center,radius,unit);
      return new TABFeatureSet(handler,columns,returnCsys,g,qp.getParamList());
    }
  }

  /**
   * queryInRegion
   *
   * @param tdh - The tablename description
   * @param columns - The columns to fetch
   * @param returnCsys - The CoordSys in which to return data
   * @param region - The Geometry representing the query region.
   * @param qp - The QueryParams that specifies query
   * @return The result FeatureSet, if any.
   */
  public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys returnCsys, Geometry region, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryInRegion(tdh,columns,returnCsys,region,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryInRegion(tdh2,columns,returnCsys,region,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryInRegion(tdh2,columns,returnCsys,region,qp);
    }
    else
      return new TABFeatureSet(handler,columns,returnCsys,region,qp.getParamList());
  }

  /**
   * queryAtPoint
   *
   * @param tdh - The tablename description
   * @param columns - The columns to fetch
   * @param returnCsys - The CoordSys in which to return data
   * @param atPoint - The DoublePoint representing query point
   * @param pointCsys - The CoordSys expressing atPoint coordinates
   * @param qp - QueryParams
   * @return The result FeatureSet, if any.
   */
  public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns, CoordSys returnCsys, DoublePoint atPoint, CoordSys pointCsys, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryAtPoint(tdh,columns,returnCsys,atPoint,pointCsys,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryAtPoint(tdh2,columns,returnCsys,atPoint,pointCsys,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryAtPoint(tdh2,columns,returnCsys,atPoint,pointCsys,qp);
    }
    else
    {
      return new TABFeatureSet(handler,columns,returnCsys,qp.getParamList(),atPoint,pointCsys);
    }
  }

  /**
   * Method that returns a FeatureSet for a set of input primary keys
   *
   * @param tdh - The tablename description
   * @param columns - The columns to fetch
   * @param returnCsys - The CoordSys in which to return data
   * @param ids - The PrimaryKey array representing primary keys
   * @param qp - QueryParams
   * @return The result FeatureSet, if any.
   */
  public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns, CoordSys returnCsys, PrimaryKey[] ids, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryByPrimaryKey(tdh,columns,returnCsys,ids,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryByPrimaryKey(tdh2,columns,returnCsys,ids,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryByPrimaryKey(tdh2,columns,returnCsys,ids,qp);
    }
    else
    {
      // Each key's first attribute is read as an integer feature id; an empty array gives an empty
      // id list.
      int len = ids.length;
      int[] fids = new int[len];
      for (int i=0; i<len; i++)
      {
        fids[i] = ids[i].getAttribute(0).getInt();
      }
      return new TABRecordSetByIds(handler,columns,returnCsys,qp.getParamList(),fids);
    }

  }

  /**
   * queryByAttribute
   *
   * @param tdh - The tablename description
   * @param columns - The columns to fetch
   * @param returnCsys - The CoordSys in which to return data
   * @param idAttr - The Attribute we are looking for.
   * @param attrColName - The String name of the attribute
   * @param qp - QueryParams
   * @return The result FeatureSet, if any.
   *
   */
  public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns, CoordSys returnCsys, Attribute idAttr, String attrColName, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory,tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryByAttribute(tdh,columns,returnCsys,idAttr,attrColName,qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      FeatureSet fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryByAttribute(tdh2,columns,returnCsys,idAttr,attrColName,qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryByAttribute(tdh2,columns,returnCsys,idAttr,attrColName,qp);
    }
    else
    {

      // The column is looked up by name and then resolved through the index file, so it is assumed
      // to be indexed.
      int columnIndex = handler.getTableInfo().getColumnIndex(attrColName);
      ColumnInfo colInfo = handler.getDATReader().getColumnInfo(columnIndex);

      int[] ids = handler.getINDReader().queryByAttribute(idAttr, colInfo);
      return new TABRecordSetByIds(handler,columns,returnCsys,qp.getParamList(),ids);
    }
  }

  /**
   * queryForColumnStatistics
   *
   * @param tdh - The tablename description
   * @param column - The column to fetch
   * @param qp - QueryParams
   * @return The result ColumnStatistics, if any.
   */
  public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String column, QueryParams qp) throws Exception
  {
    TABTable handler=new TABTable(directory, tdh);
    if (isSeamed(handler))
    {
      handler.dispose();
      return getSeamedProvider().queryForColumnStatistics(tdh, column, qp);
    }
    else if (isRaster(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      ColumnStatistics fs=null;
      DataProvider dprov=getRasterProvider(param);
      if (dprov!=null) {
        TableDescHelper tdh2 = new TABTableDescHelper(param);
        fs = dprov.queryForColumnStatistics(tdh2, column, qp);
      }
      return fs;
    }
    else if (isGrid(handler)) {
      ParamList param=handler.getTableInfo().getTableDesc();
      handler.dispose();
      DataProvider dprov=getGridProvider(param);
      TableDescHelper tdh2 = new TABTableDescHelper(param);
      return dprov.queryForColumnStatistics(tdh2, column, qp);
    }
    else
    {
      // Statistics are computed through this provider itself, which reopens the table, so the
      // local handler is disposed first.
      handler.dispose();
      return new ColumnStatisticsImpl(this, directory, tdh, column, qp);
    }
  }

}  // class TABDataProvider
