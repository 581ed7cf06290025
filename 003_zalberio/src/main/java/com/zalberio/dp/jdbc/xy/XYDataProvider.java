/*
 * Answers rectangle and region searches on XY tables through JDBC. queryInRect opens a connection,
 * resolves the table info, binds the rectangle's four limits into a range test on the x and y
 * columns, and passes the connection and result set to a JdbcFeatureSet. Query layers instead run
 * their stored SQL through executeQuery. queryInRegion reuses queryInRect on the region's bounds
 * and wraps the result in a RegionFilterFeatureSet unless the search is mbr. Binding geometry for
 * writes is refused.
 */
package com.zalberio.dp.jdbc.xy;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.RegionFilterFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Data provider for tables of any JDBC database whose point locations are stored in an x and a
 * y column (XY layers). Rectangle searches compare the two columns with the rectangle in the
 * table's coordinate system; region searches filter the points of the region's bounds.
 */
public class XYDataProvider extends DBLayerDataProvider
{
  public XYDataProvider(String url, Properties properties, String driverClass) throws Exception
  {
    super(url, properties, driverClass);
  }

  protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper dbDesc, Connection con) throws SQLException, Exception
  {
    return new DBLayerTableInfo(dbDesc, con);
  }

  public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] attribs, CoordSys destCS,
                                DoubleRect envelope, QueryParams params) throws Exception
  {
    // A null params becomes the defaults: geometry, renditions and raster, with an mbr search.
    if (params == null)
    {
      params = new QueryParams();
    }
    Connection con = openConnection();
    try
    {
      DBLayerTableInfo info = resolveTableInfo((DBTableDescHelper) tableDescHelper, con);
      // Query layers run their stored SQL as is, so the rectangle is ignored.
      if (info.isQueryLayer())
      {
        return executeQuery(info.getQueryString(), info, destCS, con, params);
      }

      // the rectangle is compared with the stored coordinates, so it goes into the table's system
      DoubleRect tableRect = envelope;
      // If either system is null, or both are equal, the rectangle is used unchanged. Otherwise
      // forward is applied to a new DoubleRect built from envelope rather than to envelope itself.
      if (info.getCoordSys() != null && destCS != null && !info.getCoordSys().equals(destCS))
      {
        tableRect = new DoubleRect(envelope);
        new CoordTransform(destCS, info.getCoordSys()).forward(tableRect);
      }

      String q = info.getQuoteChar();
      String x = q + info.getXColumn() + q;
      String y = q + info.getYColumn() + q;
      StringBuffer sql = new StringBuffer();
      sql.append(SelectClauseBuilder.getSelectClause(attribs, info, params));
      sql.append(" FROM ").append(info.getQuotedOwnerTableName());
      // The bounds are inclusive: with xmin 0 and xmax 10, a point at x = 10 is returned.
      sql.append(" WHERE ").append(x).append(" >= ? AND ").append(x).append(" <= ?");
      sql.append(" AND ").append(y).append(" >= ? AND ").append(y).append(" <= ?");

      if (Logger.getLog().isDebugEnabled())
      {
        Logger.getLog().debug("Executing query: " + sql);
      }
      PreparedStatement ps = con.prepareStatement(sql.toString());
      // The parameters follow the placeholder order (x min, x max, y min, y max), not DoubleRect's
      // field order.
      ps.setDouble(1, tableRect.xmin);
      ps.setDouble(2, tableRect.xmax);
      ps.setDouble(3, tableRect.ymin);
      ps.setDouble(4, tableRect.ymax);
      ResultSet rs;
      // If the query fails, the statement is closed here and the outer catch then closes the
      // connection.
      try
      {
        rs = ps.executeQuery();
      }
      catch (SQLException e)
      {
        ps.close();
        throw e;
      }
      // On success the connection and result set go to the feature set; nothing here closes them.
      return new JdbcFeatureSet(con, rs, info, destCS, null, params);
    }
    catch (Exception e)
    {
      // Any failure, including one from resolveTableInfo or a query layer, closes the connection
      // before it is rethrown.
      closeConnection(con);
      throw e;
    }
  }

  public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] attribs, CoordSys destCS,
                                  Geometry region, QueryParams params) throws Exception
  {
    if (params == null)
    {
      params = new QueryParams();
    }
    // the points in the region's bounds, with their geometry for the region test
    QueryParams rectParams = new QueryParams(params);
    rectParams.setGeometry(true);
    // Only the bounds test runs in SQL; for query layers this returns the stored query's rows.
    FeatureSet results = queryInRect(tableDescHelper, attribs, destCS, region.getBounds(), rectParams);
    // An mbr search keeps every point in the region's bounds, even one outside the region. Other
    // types are filtered by the region using the caller's own params.
    if (params.getSearchType() != SearchType.mbr)
    {
      results = new RegionFilterFeatureSet(results, params, region);
    }
    return results;
  }

  protected FeatureSet executeQuery(String sSQL, DBLayerTableInfo tableInfo, CoordSys destCS,
                                    Connection con, QueryParams params) throws SQLException, Exception
  {
    if (Logger.getLog().isDebugEnabled())
    {
      Logger.getLog().debug("Executing query: " + sSQL);
    }
    // There is nothing to bind, so a plain Statement is used. On failure the statement is closed
    // and queryInRect's catch closes the connection.
    Statement st = con.createStatement();
    ResultSet rs;
    try
    {
      rs = st.executeQuery(sSQL);
    }
    catch (SQLException e)
    {
      st.close();
      throw e;
    }
    return new JdbcFeatureSet(con, rs, tableInfo, destCS, null, params);
  }

  /**
   * XY tables have no geometry column: their points are the x and y attribute columns.
   */
  protected void setGeometryParameter(PreparedStatement ps, int desc, Geometry geo) throws SQLException, Exception
  {
    // This always throws, so any write that binds a geometry through this provider fails.
    throw new UnsupportedOperationException("XY tables store their points in the x and y columns, not in a geometry column");
  }
}
