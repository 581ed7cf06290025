/*
 * Extends the generic layer table info with the Spatial Extender spatial reference id, geometry
 * column type and coordinate system type. For a table layer, the constructor reads the SRS id and
 * column type from DB2GSE.ST_GEOMETRY_COLUMNS and then checks that SRS id against the one found
 * for the layer's coordinate system. For any other table, it derives the column type from the
 * spatial type code and takes the SRS id and coordinate system type from the spatial reference
 * catalog. Both paths find that catalog entry with executeCatalogQuery, which builds the lookup
 * from the coordinate system's "organization:id" name.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2SELayerTableInfo extends DBLayerTableInfo {

  /**
   * Remains 0 when no metadata or catalog row is found.
   */
  private int m_srsId = 0;
  private String m_geometryColumnType = null;
  private String m_coordsysType = null;

  /**
   * Spatial type codes that getSpatialColumnType maps to ST_ type names.
   */
  private final static String POINTS ="15.0";
  private final static String LINES ="15.1";
  private final static String POLYGONS ="15.2";
  private final static String MIXED ="15.3";
  private final static String MULTI_POINTS ="15.4";
  private final static String MULTI_LINES ="15.5";
  private final static String MULTI_POLYGONS ="15.6";

  public DB2SELayerTableInfo(final DB2SETableDescHelper tdh, final Connection conn) throws Exception {
    super(tdh, conn);

    // see if we are a table layer or just a table;
    // this will affect how we get the detail on geometry type and srs_id
    if(tdh.isTableLayer()) {
      // Must run before checkTableSRSID, which compares the catalog SRS id against the m_srsId set
      // here.
      retrieveColumnMetaData(conn);
      checkTableSRSID(tdh, conn);
    } else {
      getSpatialColumnType();
      retrieveCoordsysDetails(tdh, conn);
    }
  }

  private void retrieveColumnMetaData( final Connection conn) throws Exception {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // When no owner is set, the schema defaults to the connected user's name from the database
    // metadata.
    final String owner = (getTableOwner() == null) ? conn.getMetaData().getUserName() : getTableOwner();

    // look up the srs id and geometry column type of the table;
    // if no owner was given, the current user is used
    StringBuffer q = new StringBuffer("SELECT SRS_ID, TYPE_NAME FROM DB2GSE.ST_GEOMETRY_COLUMNS WHERE TABLE_NAME = UPPER(CAST(? AS VARCHAR(128)))");
    q.append(" AND ");
    q.append("TABLE_SCHEMA = UPPER(CAST(? AS VARCHAR(128)))");
    q.append(" AND ");
    q.append("COLUMN_NAME = UPPER(CAST(? AS VARCHAR(128)))");

    try {
      stmt = conn.prepareStatement(q.toString());
      // Each bound value is upper-cased in SQL, so names given in any case match the catalog
      // entries.
      stmt.setString(1, getTableName());
      stmt.setString(2, owner);
      stmt.setString(3, getSpatialColumn());
      rs = stmt.executeQuery();

      // Only the first row is used; if there is none, m_srsId stays 0 and the column type stays
      // null.
      if(rs.next()) {
        m_srsId = rs.getInt(1);
        m_geometryColumnType = rs.getString(2);
      }
    } catch (final Exception sqle) {
      // Any failure, including a SQL error, is rethrown as a plain Exception that carries the
      // query text.
      throw new Exception("Invalid metadata query: " + q.toString() + " \nMessage:" + sqle.getMessage());
    } finally {
      if( stmt != null ) {
        // Closing the statement also closes its ResultSet, as JDBC requires.
        stmt.close();
      }
    }

  }

  private void checkTableSRSID(final DB2SETableDescHelper tdh, final Connection conn) throws Exception
  {

    Statement stmt = null;
    ResultSet rs = null;

    int srsId = 0;
    try {
      stmt = conn.createStatement();
      // Only the first row is read.
      rs = executeCatalogQuery(tdh, stmt);
      // rs is null when the coordinate system has no usable "organization:id" name, and then srsId
      // stays 0.
      if (rs != null && rs.next()) {
        srsId = rs.getInt(1);
        m_coordsysType = rs.getString(2);
      }
    } finally {
      if( stmt != null ) {
        stmt.close();
      }
    }
    // A catalog SRS id of 0 skips the check. Example: catalog id 4326 with m_srsId 0, because no
    // metadata row was found, throws; catalog id 4326 with m_srsId 4326 passes. m_coordsysType is
    // already set even when this throws.
    if (srsId != 0 && srsId != m_srsId) {
      throw new Exception("Invalid coordinate system: " +
          "the coordinate system given for " + getTableName() +
          " has SRS_ID == " + srsId +
          " but the database table DB2GSE.ST_GEOMETRY_COLUMNS has SRS_ID == " + m_srsId);
    }
  }

  public int getSrsId() {
    return m_srsId;
  }

  public String getGeometryColumnType() {
    return m_geometryColumnType;
  }

  /**
   * Returns true only for a coordinate system type equal to GEOGRAPHIC after trimming, ignoring
   * case; a null type gives false.
   */
  public boolean isGeodetic() {
    boolean isGeodetic = false;
    if(m_coordsysType != null ) {
      if (m_coordsysType.trim().equalsIgnoreCase("GEOGRAPHIC"))
      {
        isGeodetic = true;
      }
    }
    return isGeodetic;
  }

  //Get a spatial column type based on a Geometry type
  private void getSpatialColumnType()
  {
    // A null spatial type maps to ST_GEOMETRY, but an unrecognised non-null code leaves the column
    // type unchanged (null if nothing set it earlier).
    final String typ = super.getSpatialType();
    if ( typ != null)
    {
      final String spType = typ.trim();
      if(spType.equals(POINTS)) {
        m_geometryColumnType = "ST_POINT";
      } else if (spType.equals(LINES)) {
        m_geometryColumnType = "ST_LINESTRING";
      } else if (spType.equals(POLYGONS)) {
        m_geometryColumnType = "ST_POLYGON";
      } else if (spType.equals(MULTI_POINTS)) {
        m_geometryColumnType = "ST_MULTIPOINT";
      } else if (spType.equals(MULTI_LINES)) {
        m_geometryColumnType = "ST_MULTILINESTRING";
      } else if (spType.equals(MULTI_POLYGONS)) {
        m_geometryColumnType = "ST_MULTIPOLYGON";
      } else if (spType.equals(MIXED)) {
        m_geometryColumnType = "ST_GEOMETRY";
      }
    }
    else
    {
      m_geometryColumnType = "ST_GEOMETRY";
    }
  }

  private void retrieveCoordsysDetails( final DB2SETableDescHelper tdh, final Connection conn) throws Exception {
    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.createStatement();
      // Only the first row is read.
      rs = executeCatalogQuery(tdh, stmt);
      // As in checkTableSRSID, only the first row is read; with no row or no query, the SRS id
      // stays 0.
      if (rs != null && rs.next()) {
        m_srsId = rs.getInt(1);
        m_coordsysType = rs.getString(2);
      }
    } finally {
      if( stmt != null ) {
        stmt.close();
      }
    }
  }

  private ResultSet executeCatalogQuery(final DB2SETableDescHelper tdh, final Statement stmt) throws Exception {

    ResultSet rs = null;

    // get srs name from Coord Sys from table desc helper
    CoordSys coordsys = ((TableDescHelperImpl) tdh).getCoordSys();

    // Falls back to the coordinate system held by this table info when the helper has none.
    if(coordsys == null){
      coordsys = getCoordSys();
    }

    final String srsName = CoordSysXMLCreator.constructSrsName(coordsys);
    final int COLON = ':';
    // A name without a colon runs no query and returns null, which callers treat as "no SRS
    // found".
    if (srsName != null && srsName.length() != 0 && srsName.indexOf(COLON) != -1) {
      // Splits at the first colon. Example: "EPSG:4326" queries ORGANIZATION = UPPER('EPSG') AND
      // ORGANIZATION_COORDSYS_ID = 4326; the id is placed unquoted, as a number.
      final int idx = srsName.indexOf(COLON);
      // the string after COLON + 1 is the organisation coordsys id
      // the string up to COLON is the organisation
      final StringBuffer q =
          new StringBuffer("SELECT SRS_ID,COORDSYS_TYPE FROM DB2GSE.ST_SPATIAL_REFERENCE_SYSTEMS " +
          "WHERE ORGANIZATION = UPPER('");
      q.append(srsName.substring(0,idx));
      q.append("') AND ORGANIZATION_COORDSYS_ID = ");
      q.append(srsName.substring(idx+1));

      try {
        rs = stmt.executeQuery(q.toString());
      } catch (final SQLException sqle) {
        // Wraps the SQL error with the query text, SQLState and message.
        throw new Exception("Invalid metadata query: " + q.toString() + " \nSQLState:" + sqle.getSQLState()+" Message:" + sqle.getMessage());
      }
    }
    return rs;
  }


}
