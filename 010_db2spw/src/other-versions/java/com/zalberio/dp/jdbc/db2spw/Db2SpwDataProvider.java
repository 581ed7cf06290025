package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerClippedFeatureSet;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBSelectClauseFactory;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.soa.hg.HGAdapter;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
* A DataProvider for DB2 tables created with the SpatialWare product.
*/
public
class Db2SpwDataProvider extends DBLayerDataProvider
{
  private static final Log
      LOG = MXJLog.getLog("com.zalberio.dp.jdbc.db2spw.Db2SpwDataProvider");

  private static final Db2SpwGeometryReader
      GEOMETRY_READER = new Db2SpwGeometryReader();

  private static boolean m_bAutoCommit;

  public
  Db2SpwDataProvider(String url, Properties props, String filterProvider)
              throws Exception
  {
    super(url, props, filterProvider);
  }
 

  /**
  * Binds a feature into a PreparedStatement.
  */
  protected
  void bindGeometry(PreparedStatement stmt, int col, Geometry geometry)
    throws SQLException, Exception
  {
    byte[] bytes = HGAdapter.createHGBlob(geometry);
    stmt.setBytes(col, bytes);
  }

  /**
  * This method should execute the given query and return a suitable FeatureSet.
  */
  protected
  FeatureSet executeQuery(String query, DBLayerTableInfo ti, CoordSys cs,
                          Connection conn, QueryParams qp)
    throws SQLException, Exception
  {
    Statement stmt = createStatement(conn, ti.getCoordSys());
    ResultSet rs = null;

    try
    {
      rs = executeQuery(stmt, query);
      // On success, the statement and its open session belong to the returned feature set; only
      // the failure path below closes them here.
      return new Db2SpwLayerFeatureSet(conn, rs, ti, cs, GEOMETRY_READER, qp);
    }
    catch(Exception e)
    {
      // Closing the session is best effort: its error is dropped so that the original exception is
      // the one rethrown.
      try { execute(stmt, "values(SW2_Close_Session())"); }catch (Exception ex) {}
      try { stmt.close(); } catch (Exception ex) {}
      stmt = null;
      throw e;
    }
  }

  protected ArrayList
  getExcludedColumns(DBLayerTableInfo ti, Statement stmt)
    throws SQLException
  {
    // No columns are excluded for this provider; a new list is returned on every call.
    return new ArrayList();
  }
  
  private static final void
  unlockTable(Connection conn)
    throws SQLException
  {
    try {
        // Committing ends the transaction begun in lockTable, which releases the share lock on the
        // r-tree table.
        conn.commit();
        LOG.debug("table unlocked");
    }finally{
        try {
            // Restoring auto-commit runs in finally so the connection gets its earlier mode back
            // even if the commit fails; a failure here is ignored so the commit's exception, if
            // any, propagates.
            conn.setAutoCommit(m_bAutoCommit);
        }catch (Exception e){}
        if(LOG.isDebugEnabled())
        {
          LOG.debug("AutoCommit: " + m_bAutoCommit);
        }

    }
  }

  private
  Statement createStatement(Connection conn, CoordSys cs)
    throws Exception
  {
    Statement stmt = conn.createStatement();
    LOG.debug("statement created");

    // schema holding the SpatialWare functions
    String sPath = "sw2sch";
    // The SpatialWare schema is put ahead of the current function path so unqualified calls such
    // as hg_box, st_overlaps and sw2_rtree resolve there.
    execute(stmt, "set current function path "  + sPath + ", "
                + "current function path");
    try 
    {
      // The session must be opened before the HG_ settings below, and every failure path closes it
      // again with SW2_Close_Session before closing the statement.
      execute(stmt, "values(sw2_open_session())");
      // sets the geometry encoding format to SPATIALWARE
      execute(stmt, "values(HG_SetGeoFormat('SPATIALWARE'))");
      String sProj = cs.toMapBasicString();
      // toMapBasicString returns a string led by the "CoordSys" keyword; the keyword and the
      // single character after it are removed. For example, "CoordSys Earth Projection 1, 104"
      // becomes "Earth Projection 1, 104".
      if(sProj.startsWith("CoordSys"))
      {
        sProj = sProj.substring("CoordSys".length() + 1);
      }
      // sets the projection info
      execute(stmt, "values(HG_SetProjection('" + sProj + "'))");
      return stmt;
    }
    catch(Exception e)
    {
      try { execute(stmt, "values(SW2_Close_Session())"); }catch (Exception ex) {}
      try { stmt.close(); } catch (Exception ex) {}
      stmt = null;
      LOG.debug("statement closed");
      throw e;
    }
  }


  protected
  DBLayerTableInfo getDBLayerTableInfo(DBTableDescHelper tdh, Connection conn)
    throws Exception
  {
    return new Db2SpwLayerTableInfo((Db2SpwTableDescHelper)tdh, conn);
  }

  /**
  * Make a simple query which returns geometric features matching a rectangle.
  * @param   table   Describes the data source to be queried.
  * @param   cols    The table's column names to be read.
  * @param   cs      The CoordSys in which rBounds is given.
  * @param   rBounds The rectangular area to query.
  * @param   options Options for the search; its search type decides whether
  *       features must be entirely contained within the bounds, or whether
  *       to include features whose MBR intersects the bounds.
  * @return a FeatureSet.
  */
  public
  FeatureSet queryInRect(TableDescHelper table, String[] cols, CoordSys cs,
                         DoubleRect rBounds,
                         QueryParams options)
    throws Exception

  {
    boolean bUseRTree = false;
    Db2SpwLayerTableInfo layerTI = 
                        (Db2SpwLayerTableInfo) getTableInfo(table);
                        
    StringBuffer sbQuery;
    if(layerTI.isQueryLayer())
    {
      sbQuery = new StringBuffer(layerTI.getQueryString());
    }
    else
    {
      // The rectangle is copied before the transform because forward changes it in place, and the
      // caller's rBounds must stay unchanged.
      DoubleRect rTablesSys = rBounds;

      CoordSys csTableSp = layerTI.getCoordSys();
      if(!csTableSp.equivalent(cs))
      {
        // transform "rBounds" to table's coord sys
        rTablesSys = new DoubleRect(rBounds);
        CoordTransform ct = new CoordTransform(cs, csTableSp);
        ct.forward(rTablesSys); // in place
      }
  
      // The rectangle coordinates are written with Java's default double formatting, so very large
      // or very small values appear in exponent form, such as 1.0E7.
      String sRect = new StringBuffer() // used by "sw2_rtree" and the predicates
              .append("hg_box(")
              .append(rTablesSys.xmin)
              .append(", ")
              .append(rTablesSys.ymin)
              .append(", ")
              .append(rTablesSys.xmax)
              .append(", ")
              .append(rTablesSys.ymax)
              .append(")")
              .toString();  

      SearchType st = options.getSearchType();
    
      String sRTreeTable = layerTI.getRtreeTable();
  
      // sw2_rtree('SW2SCH','CITIES_RTREE',HG_BOX(-4.667,19.966,9.667,9.033))
      // returns a rowset of the ids selected by the r-tree index.
      String sTableOwner = layerTI.getTableOwner();
      String sTableName = layerTI.getTableName();
      String sGeomCol = layerTI.getSpatialColumn();                
  
      // The r-tree call is built before quoting is applied, so the owner name is passed to
      // sw2_rtree as a plain string literal, while the table and column names used in the FROM
      // clause get quoted.
      String sRContainingQ = new StringBuffer()
          .append("sw2_rtree('")
          .append(sTableOwner)
          .append("','")
          .append(sRTreeTable)
          .append("',")
          .append(sRect)
          .append(")")
          .toString();                 
  
      if(layerTI.isUseQuotes())
      {
        String sQ = layerTI.getQuoteChar();
        sTableOwner = new StringBuffer()
          .append(sQ)
          .append(sTableOwner)
          .append(sQ)
          .toString();
        sTableName = new StringBuffer()
          .append(sQ)
          .append(sTableName)
          .append(sQ)
          .toString();  
        sGeomCol = new StringBuffer()
          .append(sQ)
          .append(sGeomCol)
          .append(sQ)
          .toString();            
      }

      String sContainingPred;
      
      // With an r-tree table, the index rowset is joined on SW_MEMBER = id, so the predicate is
      // only tested on candidate rows. Without one, the predicate is applied to the whole table.
      if(sRTreeTable != null)
      {
        bUseRTree = true;      
        if(st == SearchType.entire)
        {
          // identifies rows which fall entirely within the selection rect
          sContainingPred = new StringBuffer()
              .append("st_contained_by(a.")
              .append(sGeomCol)
              .toString();
        }
        else if(st == SearchType.mbr)
        {
          // identifies rows which overlap the selection rect
          sContainingPred = new StringBuffer()
              .append("st_overlaps(a.")
              .append(sGeomCol)
              .toString();
        }
        else if(st == SearchType.partial)
        {
          // identifies rows which overlap the selection rect
          sContainingPred = new StringBuffer()
              .append("st_overlaps(a.")
              .append(sGeomCol)
              .toString();
        }
        else
        {
          throw new RuntimeException("Unknown SearchType: " + st);
        }
  
        sbQuery = new StringBuffer(); // finishes below
        sbQuery.append(DBSelectClauseFactory.getSelectClause(cols, layerTI, options, "a"));
        sbQuery.append(" from ");
        sbQuery.append(sTableOwner);
        sbQuery.append('.');
        sbQuery.append(sTableName);
        sbQuery.append(" a, table(");
        sbQuery.append(sRContainingQ);
        sbQuery.append(") as b where ");
        // The predicate was left open after the column name; the comma, rectangle and closing
        // parenthesis added here complete its argument list.
        sbQuery.append(sContainingPred);
        sbQuery.append(',');
        sbQuery.append(sRect);
        sbQuery.append(")=sw2_true() and a.SW_MEMBER=b.id");
      }
      else
      {
        if(st == SearchType.entire)
        {
          // identifies rows which fall entirely within the selection rect
          sContainingPred = new StringBuffer()
              .append("st_contained_by(")
              .append(sGeomCol)
              .toString();
        }
        else if(st == SearchType.mbr)
        {
          // identifies rows which overlap the selection rect
          sContainingPred = new StringBuffer()
              .append("st_overlaps(")
              .append(sGeomCol)
              .toString();
        }
        else if(st == SearchType.partial)
        {
          // identifies rows which overlap the selection rect
          sContainingPred = new StringBuffer()
              .append("st_overlaps(")
              .append(sGeomCol)
              .toString();
        }
        else
        {
          throw new RuntimeException("Unknown SearchType: " + st);
        }
  
        sbQuery = new StringBuffer(DBSelectClauseFactory.getSelectClause(cols, layerTI, options));
        sbQuery.append(" from ");
        sbQuery.append(sTableOwner);
        sbQuery.append('.');
        sbQuery.append(sTableName);
        sbQuery.append(" where ");
        sbQuery.append(sContainingPred);
        sbQuery.append(',');
        sbQuery.append(sRect);
        sbQuery.append(")=sw2_true()");
      }
    }

    Connection conn = getConnection();

    try
    {
      // The r-tree table is only locked when the query reads it.
      if(bUseRTree)
      {
        lockTable(conn, layerTI);
      }
      
      FeatureSet fs = executeQuery(sbQuery.toString(), layerTI, cs, conn, options);

      if(bUseRTree)
      {
        // The lock is released right after executeQuery returns; the feature set may still be
        // reading rows.
        unlockTable(conn);
      }
      
      return fs;
    }
    catch(Throwable t)
    {
      if(bUseRTree)
      {
        unlockTable(conn);
      }
      
      returnConnection(conn);
      throw new Exception(t);
    }
  }                                 

  /**
  * Make a simple query which returns geometric features matching a region.
  * The query is made on the region's bounds, and unless the search type is
  * mbr the result is clipped to the region.
  * @param   table   Describes the data source to be queried.
  * @param   cols    The table's column names to be read.
  * @param   cs      The CoordSys in which g is given.
  * @param   g       The region to query.
  * @param   options Options for search, sort etc.
  * @return a FeatureSet.
  */
  public
  FeatureSet queryInRegion(TableDescHelper table, String[] cols, CoordSys cs,
                           Geometry g, QueryParams options)
    throws Exception
  {
    Db2SpwLayerTableInfo layerTI =
                        (Db2SpwLayerTableInfo) getTableInfo(table);
    Connection conn;                    
    if(layerTI.isQueryLayer())
    {
      conn = getConnection();
      try
      {
        // A query layer runs its stored query unchanged: the region, search type and clipping
        // below are not applied.
        return executeQuery(layerTI.getQueryString(), layerTI, cs, conn, options);
      }
      catch(Exception e)
      {
        try { returnConnection(conn); } catch(Exception ex) {}
        throw e;
      }
    }

    // only regions (geometry type 3) are supported
    int iType = g.getType();
    if(iType != Geometry.TYPE_REGION)
    {
      throw new IllegalArgumentException(
          "Geometry provided is not a region: " + iType
      );
    }

    QueryParams findRegionOpts = new QueryParams(options);
    // This doesn't make sense to do if SearchType is mbr...
    if(options.getSearchType() != SearchType.mbr)
      findRegionOpts.setGeometry(true);

    // the overlaps rule means that the geom is not analysed, so this might
    // return more features than needed.
    FeatureSet fs = queryInRect(table, cols, cs, g.getBounds(), findRegionOpts);

    // take intersections if needed
    SearchType st = options.getSearchType();

    if(st != SearchType.mbr)
    {
      fs = new DBLayerClippedFeatureSet(fs, options, g);
    }

    return fs;
  }

  private static final boolean
  execute(Statement stmt, String sQuery) throws SQLException
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("executing query: " + sQuery);
    }
    boolean bRslt = stmt.execute(sQuery);
    if(LOG.isDebugEnabled())
    {
      LOG.debug("result = " + bRslt);
    }
    return bRslt;
  }

  private static ResultSet
  executeQuery(Statement stmt, String sQuery) throws SQLException
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("executing query: " + sQuery);
    }
    return stmt.executeQuery(sQuery);
  }
  
  private static final void
  lockTable(Connection conn,
            Db2SpwLayerTableInfo layerTI)
    throws SQLException
  {
    String sQuote = layerTI.getQuoteChar();
    String sRtreeTable = layerTI.getRtreeTable();

    if(layerTI.isUseQuotes())
    {
      sRtreeTable = sQuote + sRtreeTable + sQuote;
    }
    String sOwner = layerTI.getTableOwner();
    if(sOwner != null)
    {
      if(layerTI.isUseQuotes())
      {
        sOwner = sQuote + sOwner + sQuote;
      }
      sRtreeTable = sOwner + "." + sRtreeTable;
    }
    // The saved auto-commit state is one static field shared by every instance and thread; a
    // second lockTable call before unlockTable overwrites the value the first one must restore.
    m_bAutoCommit = conn.getAutoCommit();
    LOG.debug("m_bAutoCommit = " + m_bAutoCommit);
    // Auto-commit is turned off so the share lock is held until unlockTable commits; with
    // auto-commit on, the lock would be released as soon as the lock statement finished.
    conn.setAutoCommit(false);
    LOG.debug("AutoCommit off");
    Statement stmt = null;

    try
    {
      stmt = conn.createStatement();
      execute(stmt, "lock table " + sRtreeTable + " in share mode");
      stmt.close();
    }
    catch(Exception e)
    {
      // a failed lock is not reported; the query goes on without it
      if (stmt != null)
      {
        stmt.close();
      }
    }
  }
}
