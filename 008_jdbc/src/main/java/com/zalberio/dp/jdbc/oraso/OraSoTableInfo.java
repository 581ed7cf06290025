/*
 * Holds table information for an Oracle Spatial layer, filled in by the base class using the
 * connection. Two Oracle-specific steps run against the database: reading the Spatial version,
 * and, for table layers only, checking the client coordinate system against the SRID in
 * ALL_SDO_GEOM_METADATA, which throws on a mismatch.
 */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.jdbc.DBLayerTableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Table information for Oracle Spatial layers; checks the client coordinate
 * system against the SRID in the spatial metadata.
 */
class OraSoTableInfo extends DBLayerTableInfo
{

  public OraSoTableInfo( OraSoTableDescHelper helper,
                         java.sql.Connection conn) throws Exception
  {
    super( helper, conn);

    if ( helper.isTableLayer())
    {
      // Ask server to check the coordinate system of this table
      validateSrid( helper, conn);
    }
  }

  /**
   * Assumes the query returns one row; the trimmed string is stored in the holder's version field.
   */
  protected void loadDbVersion(DBLayerTableInfo.LayerData holder, Connection conn)
      throws Exception
  {
    Statement statement = null;
    ResultSet results = null;
    try
    {
      // ask oracle spatial which version of the catalogue is in use
      statement = conn.createStatement();
      results = statement.executeQuery("SELECT SDO_ADMIN.SDO_VERSION FROM DUAL");
      results.next();
      holder.m_dbVersion = results.getString(1).trim();
    }

    finally
    {
      if (statement != null)
      {
        statement.close();
      }
    }
  }

  /**
   * A null client coordinate system skips the check. If no metadata row is found, or the SRID
   * column is SQL NULL (which getInt reads as 0), the table is accepted without comparison.
   */
  private void validateSrid( OraSoTableDescHelper helper, Connection conn) throws Exception
  {
    CoordSys csClient = helper.getCoordSys();
    if ( csClient == null)
      return;

    PreparedStatement statement = null;
    int mdSrid = 0;
    StringBuffer query = new StringBuffer();
    query.append("select SRID from ALL_SDO_GEOM_METADATA where ");
    // upper() on each bound value lets callers pass names in any case, to match the upper-case
    // names the metadata view stores.
    query.append("TABLE_NAME = upper(?) and ");
    query.append("OWNER = upper(?) and ");
    query.append("COLUMN_NAME = upper(?)");

    try
    {
      statement = conn.prepareStatement(query.toString());
      statement.setString(1, getTableName());
      statement.setString(2, getTableOwner());
      statement.setString(3, getSpatialColumn());
      ResultSet results = statement.executeQuery();
      if ( results.next())
        mdSrid = results.getInt(1);
    }
    catch ( SQLException e)
    {
      // The SQLException is rewrapped with the query text and SQLState, so the message shows which
      // metadata lookup failed.
      throw new Exception( "Invalid metadata query: " + query.toString() +
                         " \nSQLState:" + e.getSQLState() + " Message:" + e.getMessage());
    }
    finally
    {
      if (statement != null)
      {
        statement.close();
      }
    }

    if ( mdSrid != 0) // Not the same as null
    {
      int clientSrid = OracleSRID.getSRIDFromCS(csClient);
      // SRIDs are compared for equivalence rather than exact equality, so two different ids that
      // OracleSRID counts as the same system are accepted.
      if (! OracleSRID.areSRIDsEquivalent( mdSrid, clientSrid))
      {
        throw new Exception( "Invalid coordinate system: the coordinate system given for " + getTableName() + " has SRID == " + clientSrid +
                           " but the database table ALL_SDO_GEOM_METADATA has SRID == " + mdSrid);
      }

    }
  }

}
