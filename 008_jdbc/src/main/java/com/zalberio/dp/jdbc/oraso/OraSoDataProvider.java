/*
 * Runs spatial window queries against Oracle Spatial tables and turns each returned SDO_GEOMETRY
 * column into the library's Geometry objects. queryInRect and queryInRegion first resolve the
 * table info, then build a SELECT whose WHERE clause is a single MDSYS.SDO_RELATE or SDO_FILTER
 * call. Both hand the SQL to runGeometryQuery, and queryInRegion also passes the window geometry,
 * which is bound to the :1 placeholder. runGeometryQuery wraps the result set and connection in a
 * JdbcFeatureSet whose geometry reader decodes each STRUCT. On any failure the public query
 * methods close the connection and rethrow; on success it travels with the returned feature set.
 */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.soa.sdo.SDOGeometryObject;
import com.zalberio.dp.jdbc.soa.sdo.SDOGeometryConverter;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Data provider for Oracle Spatial.
 */

public class OraSoDataProvider extends DBLayerDataProvider
{

  // Geodetic extents
  private static final double maxLongitude = 179.99999;
  private static final double maxLatitude = 89.99999;
  private static final double minLongitude = -179.99999;
  private static final double minLatitude = -89.99999;
  private static final DoubleRect geodeticBounds =
     new DoubleRect( maxLongitude, maxLatitude, minLongitude, minLatitude);

  public OraSoDataProvider(String dburl, Properties props, String dbdriver) throws Exception
  {
    super(dburl, props, dbdriver);
  }

  protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper helper, Connection conn)
  throws java.sql.SQLException, Exception
  {
    return new OraSoTableInfo( (OraSoTableDescHelper) helper,  conn);
  }


  /**
   * For a query layer the stored query string is run as it is and rect is not applied. Otherwise
   * rect is moved from the map coordinate system into the table's before it is written into the
   * filter, so the ordinates in the SQL are always in table coordinates.
   */
  public FeatureSet queryInRect(TableDescHelper helper, String[] cols, CoordSys mapCS,
      DoubleRect rect, QueryParams params) throws Exception
  {
    Connection conn = openConnection();
    PreparedStatement statement = null;

    try
    {
      DBLayerTableInfo info = resolveTableInfo( (OraSoTableDescHelper) helper, conn);

      StringBuffer query = new StringBuffer();
      if (info.isQueryLayer())
        query.append(info.getQueryString());
      else
      {
        CoordTransform crdTxfrm = new CoordTransform(mapCS, info.getCoordSys());
        // The transform works on a copy, so the caller's rect keeps its map coordinates.
        DoubleRect tableRect = new DoubleRect(rect);
        crdTxfrm.forward(tableRect);

        query.append(SelectClauseBuilder.getSelectClause(cols, info, params));

        query.append(" FROM " + info.getQuotedOwnerTableName());

        query.append(" WHERE ");

        // Must be called right after " WHERE " and before the spatial column is written, because
        // it appends the opening "(MDSYS.SDO_RELATE(" or "(MDSYS.SDO_FILTER(" that the column and
        // window are arguments of.
        String spatialMask = buildOperatorClause(query, params);

        query.append(info.getQuoteChar()).append(info.getSpatialColumn()).append(info.getQuoteChar());
        query.append(",");

        // A version string such as "9.2.0" takes the legacy builder, which also handles geodetic
        // clipping; any other version, such as "10.2", takes the plain rectangle form.
        if ( info.getDBVersion().startsWith("9."))
          query.append( buildLegacyRectFilter( info, tableRect) );
        else
          query.append( buildRectFilter( info, tableRect) );

        query.append(", ");
        query.append("'QUERYTYPE=WINDOW");

        if (spatialMask != null)
          query.append(" MASK=").append(spatialMask);

        String spatialType = info.getSpatialType();
        if ( spatialType != null && ( spatialType.equals( "13.0") || spatialType.equals( "13") ) )
          query.append(" LAYER_GTYPE=POINT");

        // Closes both the operator call and the outer parenthesis. For search type 3 the clause
        // reads (MDSYS.SDO_RELATE("GEOM",<window>, 'QUERYTYPE=WINDOW MASK=ANYINTERACT')='TRUE'),
        // where GEOM is the spatial column and " is the quote character.
        query.append("')='TRUE')");
      }

      return executeQuery(query.toString(), info, mapCS, conn, params);

    }
    catch ( Exception e)
    {
      closeConnection( conn );
      throw( e);
    }

  }

  public FeatureSet queryInRegion(TableDescHelper helper, String[] cols, CoordSys mapCS,
      Geometry region, QueryParams params) throws Exception
  {
    return queryInRegion( helper, cols, mapCS, region, null, params);
  }

  /**
   * The region is sent as a bound SDO_GEOMETRY parameter rather than as SQL text.
   * filterExpression, if given, is ANDed after the spatial test as raw SQL. For a query layer,
   * region and filterExpression are not used at all.
   */
  public FeatureSet queryInRegion(TableDescHelper helper, String[] cols, CoordSys mapCS,
      Geometry region, String filterExpression, QueryParams params) throws Exception
  {
    Connection conn = openConnection();
    PreparedStatement statement = null;

    try
    {
      DBLayerTableInfo info = resolveTableInfo( (OraSoTableDescHelper) helper, conn);

      StringBuffer query = new StringBuffer();

      if (info.isQueryLayer())
      {
        return executeQuery(info.getQueryString(), info, mapCS, conn, params);
      }
      else
      {
        if ( region.getType() != Geometry.TYPE_REGION)
          throw new IllegalArgumentException( "The Geometry provided to queryInRegion() is not a region");

        VectorGeometry vectGeom;

        // When the coordinate systems differ, a new VectorGeometryImpl is built in the table's
        // system, so the geometry that is bound always matches the table's SRID.
        if ( info.getCoordSys().equals( region.getCoordSys()))
          vectGeom = (VectorGeometry) region;
        else
        {
          vectGeom = (VectorGeometry) new VectorGeometryImpl( (VectorGeometry) region, info.getCoordSys());
          region.rewind();
        }

        query.append(SelectClauseBuilder.getSelectClause(cols, info, params));
        query.append(" FROM " + info.getQuotedOwnerTableName());
        query.append(" WHERE ");

        String spatialMask = buildOperatorClause( query, params);
        query.append(info.getQuoteChar()).append(info.getSpatialColumn()).append(info.getQuoteChar());

        // :1 is filled in by runGeometryQuery through setGeometryParameter with index 1.
        query.append( ", :1,");

        query.append("'QUERYTYPE=WINDOW");

        if (spatialMask != null)
          query.append(" MASK=").append(spatialMask);

        String spatialType = info.getSpatialType();
        if ( spatialType != null && ( spatialType.equals( "13.0") || spatialType.equals( "13") ) )
          query.append(" LAYER_GTYPE=POINT");

        query.append("') = 'TRUE')");

        if ( filterExpression != null)
        {
          query.append(" AND ").append( filterExpression);
        }

        // Now run the query
        return runGeometryQuery( query.toString(), vectGeom, info, mapCS, conn, params);
      }
    }
    catch ( Exception e)
    {
      closeConnection( conn );
      throw( e);
    }

  }

  protected FeatureSet executeQuery(String query, DBLayerTableInfo table,
                                    CoordSys mapCS, Connection conn, QueryParams params) throws
      SQLException, Exception
  {
    return runGeometryQuery( query, null, table, mapCS, conn, params);
  }

  /**
   * A null queryGeom means the SQL has no parameters and runs through a plain Statement; otherwise
   * it is prepared and the geometry is bound first. On failure only the statements are closed, so
   * callers must close the connection themselves, as both query methods do.
   */
  private FeatureSet runGeometryQuery(String query, VectorGeometry queryGeom,
                                      DBLayerTableInfo table, CoordSys mapCS, Connection conn,
                                      QueryParams params) throws SQLException, Exception
  {
    ResultSet results = null;
    Statement statement = null;
    PreparedStatement pstatement = null;
    try
    {

      if (Logger.getLog().isDebugEnabled())
      {
        Logger.getLog().debug("Executing query: " + query);
      }

      if (queryGeom == null)
      {
        statement = conn.createStatement();
        results = statement.executeQuery(query);
      }
      else
      {
        // The query geometry is bound to the :1 parameter
        pstatement = conn.prepareStatement(query);
        setGeometryParameter(pstatement, 1, queryGeom);
        results = pstatement.executeQuery();
      }

      FeatureSet result = new JdbcFeatureSet(conn, results, table, mapCS,
                                             new GeometryReader()
      {
        // The reader returns null for an SQL NULL geometry. With no transform the geometry is
        // labelled with the table's coordinate system; with one, it is converted and labelled with
        // the transform's destination system.
        public Geometry readGeometry(ResultSet results, int columnIndex,
                                     DBLayerTableInfo table,
                                     CoordTransform crdxfrm) throws Exception
        {
          //read the object from the result Set
          Geometry result = null;
          oracle.sql.STRUCT sdoStruct = (oracle.sql.STRUCT) results.
              getObject(columnIndex);

          if (sdoStruct != null)
          {
            //convert it to an SDO geometry object
            SDOGeometryObject sdoGeom = SDOGeometryObject.load(sdoStruct);
            //convert the geometry to the Mapinfo Geometry object
            result = SDOGeometryConverter.sdoToMXTJGeometry(sdoGeom,
                crdxfrm == null ? table.getCoordSys() : crdxfrm.getDestCoordSys(),
                crdxfrm);
          }

          return result;
        }
      }, params);

      return result;
    }
    catch (Exception e)
    {
      if ( statement != null) statement.close();
      if ( pstatement != null) pstatement.close();
      if (Logger.getLog().isErrorEnabled())
      {
        Logger.getLog().error("Error executing query. ", e);
      }
      throw e;
    }
  }


  /**
   * Binds a geometry to a statement parameter as an Oracle SDO_GEOMETRY.
   * @param statement
   * @param upperBound index of the parameter to set
   * @param geom Geometry Object
   * @throws SQLException
   * @throws Exception
   */

  protected void setGeometryParameter(PreparedStatement statement, int upperBound,
                                      Geometry geom) throws SQLException, Exception
  {

    //Convert from mxtj geometry to an SDO geometry object

    SDOGeometryObject sdoGeom = SDOGeometryConverter.mxtjToSDOGeometry(geom);
    // The STRUCT is created on the statement's own connection, which is the connection the query
    // runs on.
    oracle.sql.STRUCT oraGeometry = SDOGeometryObject.store(sdoGeom,
        statement.getConnection());

    statement.setObject(upperBound, oraGeometry);
  }



  // start of oracle spatial specific code
  // Appends the operator for the search type to query and returns the Oracle Spatial mask for it,
  // or null for a plain filter.
  private String buildOperatorClause(StringBuffer query, QueryParams params) throws Exception
  {
    String spatialMask;
    int st = params.getSearchType().getValue();
    switch (st)
    {
      case 4:  // containment
        query.append("(MDSYS.SDO_RELATE(");
        spatialMask = "INSIDE+COVEREDBY";
        break;
      case 1:  // index filter only
        query.append("(MDSYS.SDO_FILTER(");
        spatialMask = null;
        break;
      case 2:
        throw new Exception("Oracle Spatial cannot do a Centroid search");

      case 3:  // any interaction
        query.append("(MDSYS.SDO_RELATE(");
        spatialMask = "ANYINTERACT";
        break;
      default:
        throw new Exception("Invalid search method: " + st);
    }

    return spatialMask;
  }


  /**
   * Builds the search rectangle geometry for 9.x databases. For geodetic
   * coordinate systems the rectangle is clipped to the geodetic bounds and
   * wrapped in SDO_CS.VIEWPORT_TRANSFORM.
  */

  private String buildLegacyRectFilter( DBLayerTableInfo info, DoubleRect searchRect) throws Exception
  {
    // With a geodetic table and search rect (-200,-10,10,10), the x range is clipped to -179.99999
    // before it is written. A rect lying wholly outside the bounds intersects to empty and is
    // rejected.
    DoubleRect searchRect2 = searchRect;

    boolean isOraGeodetic = OracleSRID.isGeodetic( info.getCoordSys());
    if ( isOraGeodetic)
    {
      if ( !geodeticBounds.contains( searchRect))
      {
        searchRect2 = geodeticBounds.intersection( searchRect);
        if ( searchRect2.isEmpty())
        {
          throw new Exception( "Invalid search rectangle (" + searchRect.xmin + ',' + searchRect.ymin + ','
                               + searchRect.xmax + ',' + searchRect.ymax + ") for Oracle geodetic coordinate system");
        }
      }
    }

    String geodeticSrId = null;
    int srid = OracleSRID.getSRIDFromCS(info.getCoordSys());
    String originalProj;
    // For geodetic tables the inner geometry carries SRID 0 and the real SRID goes to
    // VIEWPORT_TRANSFORM as its second argument. An SRID of 0 is written as SQL null in either
    // position.
    if (isOraGeodetic)
    {
      originalProj = "0";
      // the real srid is passed to the viewport transform
      geodeticSrId = srid == 0 ? "null" : String.valueOf(srid);
    }
    else
    {
      originalProj = srid == 0 ? "null" : String.valueOf(srid);
    }

    StringBuffer subquery = new StringBuffer();
    if (isOraGeodetic)
    {
      subquery.append("SDO_CS.VIEWPORT_TRANSFORM(");
    }
    // 2003 with element info (1,1003,3) describes an optimized rectangle given by two corner
    // points, xmin,ymin then xmax,ymax.
    subquery.append(
        "MDSYS.SDO_GEOMETRY").append("(").
        append(2003).append(",");//geometryType

    subquery.append(originalProj).append(",").
        append("null,");

    subquery.append(
        "MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),");//elemInfo

    subquery.append(
        "MDSYS.SDO_ORDINATE_ARRAY(").//ordinateArray;
        append(searchRect2.xmin).append(",").append(searchRect2.ymin).append(",").
        append(searchRect2.xmax).append(",").append(searchRect2.ymax);
    subquery.append(")");

    //Terminate the SDO_GEOMETRY parens
    subquery.append( ")" );

    if ( isOraGeodetic)
    {
      // Closes VIEWPORT_TRANSFORM after its SRID argument, giving
      // SDO_CS.VIEWPORT_TRANSFORM(MDSYS.SDO_GEOMETRY(2003,0,null,...), srid).
      subquery.append( ", " ).append( geodeticSrId).append(")");
    }

    return subquery.toString();
  }

  /**
   * Builds the same optimized-rectangle SDO_GEOMETRY as the legacy form, but with the table's own
   * SRID and with no geodetic clipping or viewport transform.
   */
  private String buildRectFilter( DBLayerTableInfo info, DoubleRect searchRect) throws Exception
  {
    double[] w = new double[4];
    // w receives the rectangle's four ordinates in the order they are written to the ordinate
    // array.
    searchRect.get( w, 2);

    int srid = OracleSRID.getSRIDFromCS(info.getCoordSys());

    StringBuffer sb = new StringBuffer();
    sb.append( "MDSYS.SDO_GEOMETRY").append( "(").append( 2003).append( ",");
    // An SRID of 0 from the lookup is written as SQL null, so the window has no coordinate system
    // set.
    if ( srid != 0)
      sb.append( srid);
    else
      sb.append( "null");
    sb.append( ",null,");
    // optimized rectangle: element type 1003, interpretation 3
    sb.append( "MDSYS.SDO_ELEM_INFO_ARRAY(1,");
    sb.append( "1003");

    sb.append( ",3");

    sb.append( "),");
    sb.append( "MDSYS.SDO_ORDINATE_ARRAY(");
    sb.append( w[0]).append( ",")
        .append( w[1]).append( ",")
        .append( w[2]).append( ",")
        .append( w[3]).append( ")");

    sb.append( ")");

    return sb.toString();
  }



}
