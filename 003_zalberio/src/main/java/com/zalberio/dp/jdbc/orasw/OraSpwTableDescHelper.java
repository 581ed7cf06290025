package com.zalberio.dp.jdbc.orasw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.RenditionType;

import java.io.Serializable;

/**
 * Every constructor passes 2 as the ninth argument to configureTable or configureQuery, so a new
 * constructor should pass the same value.
 */
public class OraSpwTableDescHelper extends DBTableDescHelper implements Serializable
{

  /**
   * Creates a Table Description helper for a datasource that uses a database table as the source.
   * @param tableName Name of the table
   * @param spatial  true for a spatially enabled table
   * @param idColumn the id column
   * @param geometryColumn name of the geometry column
   * @param rendition the rendition type of the table if spatial
   * @param coordSys the CoordSys of the table if spatial
   * @param columns null to pull all columns or an inclusive list of columns
   * @param whereClause the where clause
   */
  public OraSpwTableDescHelper(String tableName, boolean spatial, String idColumn, String geometryColumn,
                                RenditionType rendition, CoordSys coordSys, String[] columns, String whereClause) throws IllegalArgumentException
  {
    // This overload has no rendition column, so parseString stays null and the alternative
    // rendition is fixed to none.
    String parseString = null;
    // The rendition here is the jdbc RenditionType, while the overload below takes
    // com.zalberio.dp.RenditionType in the same argument position.
    configureTable(tableName, spatial, idColumn, geometryColumn, rendition, parseString, com.zalberio.dp.RenditionType.none, coordSys, 2, columns, whereClause );
  }
  
  /**
   * Creates a Table description helper for a datasource that uses a database table as the source.
   * @param tableName Name of the table
   * @param spatial  true for a spatially enabled table
   * @param idColumn the id column
   * @param geometryColumn name of the geometry column
   * @param renditionType the rendition type of the table if spatial
   * @param parseString the rendition column
   * @param altRenditiontype the alternative rendition type
   * @param coordSys the CoordSys of the table if spatial
   * @param columns null to pull all columns or an inclusive list of columns
   * @param whereClause the where clause
   */
  public OraSpwTableDescHelper(String tableName, boolean spatial, String idColumn, String geometryColumn,
                                com.zalberio.dp.RenditionType renditionType, String parseString, com.zalberio.dp.RenditionType altRenditiontype, CoordSys coordSys,
                                String[] columns, String whereClause) throws IllegalArgumentException
  {
    configureTable(tableName, spatial, idColumn, geometryColumn, renditionType, parseString, altRenditiontype, coordSys, 2, columns, whereClause);
  }
  
  
  /**
   * Creates a Table Description helper for a datasource that uses a query as the source.
   * @param query the query
   * @param columns a list of columns to pull back to the client
   * @param geometryColumn name of the geometry column, must not be null
   * @param idColumn the id column
   * @param renditionType the rendition type of the table
   * @param coordSys the CoordSys of the table
   */
  public OraSpwTableDescHelper(String query, String[] columns, String geometryColumn,
                                String idColumn, RenditionType renditionType, CoordSys coordSys) throws IllegalArgumentException
  {
    // A query source must name its geometry column. The check runs before configureQuery, so
    // nothing is configured when it fails. The message calls the parameter spatialColumn.
    if (geometryColumn == null)
    {
      throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
    }
    configureQuery(query, columns, geometryColumn, idColumn, renditionType, null, com.zalberio.dp.RenditionType.none, coordSys, 2);
  }
  
  /**
   * Creates a Table Description helper for a datasource that uses a query as the source.
   * @param query the query
   * @param columns a list of columns to pull back to the client
   * @param geometryColumn name of the geometry column, must not be null
   * @param idColumn the id column
   * @param renditionType the rendition type of the table
   * @param parseString the rendition column
   * @param altRenditionType the alternative rendition type
   * @param coordSys the CoordSys of the table
   */
  public OraSpwTableDescHelper(String query, String[] columns, String geometryColumn, String idColumn, 
                               com.zalberio.dp.RenditionType renditionType, String parseString, com.zalberio.dp.RenditionType altRenditionType,
                               CoordSys coordSys) throws IllegalArgumentException
  {
    // The same rule applies as in the query constructor above: reject a null geometry column
    // before anything is configured.
    if (geometryColumn == null)
    {
      throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
    }
    configureQuery(query, columns, geometryColumn, idColumn, renditionType, parseString, altRenditionType, coordSys, 2);
  }
  
  
  public OraSpwTableDescHelper()
  {
  }
  
  /**
   * Copying goes through the superclass copy constructor, which copies the shared state.
   */
  public OraSpwTableDescHelper(OraSpwTableDescHelper other)
  {
    super(other);
  }

  public DBTableDescHelper getCopy()
  {
    // Returns this subclass rather than a plain DBTableDescHelper, so copies keep their runtime
    // type.
    return new OraSpwTableDescHelper(this);
  }
  
}
