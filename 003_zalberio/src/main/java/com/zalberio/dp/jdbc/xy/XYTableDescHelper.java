package com.zalberio.dp.jdbc.xy;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.util.ParamArray;

import java.io.Serializable;

/**
 * Point locations come from separate x and y columns, kept in m_pl under "xcolumn" and "ycolumn"
 * alongside what the superclass configures.
 */
public class XYTableDescHelper extends DBTableDescHelper implements Serializable
{

  /**
   * Creates a Table Description helper for a datasource that uses a database table as the source.
   * @param tableName Name of the table
   * @param whereClause the where clause
   * @param spatial  true for a spatially enabled table
   */
  public XYTableDescHelper(String tableName, String whereClause, boolean spatial)
  {
    // Selects the eleven-argument constructor through the com.zalberio.dp.RenditionType arguments.
    // No coordinate columns, key, rendition column or CoordSys are set.
    this(tableName, whereClause, spatial, null, null, null, RenditionType.none, null, RenditionType.none, null, null );
  }
  
  /**
   * Creates a Table Description helper for a datasource that uses a database table as the source.
   * @param tableName Name of the table
   * @param whereClause the where clause
   * @param spatial  true for a spatially enabled table
   * @param xColumn the column containing the x coordinate.
   * @param yColumn  the colum containing the y coordinate
   * @param idColumn the id column
   * @param rendition the rendition type of the table if spatial
   * @param columns null to pull all columns or an inclusive list of columns
   * @param coordSys the CoordSys of the table if spatial
   */
  public XYTableDescHelper(String tableName, String whereClause, boolean spatial, String xColumn,
                             String yColumn, String idColumn, com.zalberio.dp.jdbc.RenditionType rendition,
                             String[] columns, CoordSys coordSys)
  {
    configureTable(tableName, spatial, null, idColumn, rendition, null, RenditionType.none, coordSys, 2, columns, whereClause);
    // Both coordinate columns are optional for a table source. A missing one is simply not stored,
    // so its getter returns null.
    if (xColumn != null)
    {
      m_pl.put("xcolumn", xColumn);
    }
    if (yColumn != null)
    {
      m_pl.put("ycolumn", yColumn);
    }
  }

  /**
   * Creates a Table Description helper for a datasource that uses a database table as the source.
   * @param tableName Name of the table
   * @param whereClause the where clause
   * @param spatial  true for a spatially enabled table
   * @param xColumn the column containing the x coordinate.
   * @param yColumn  the colum containing the y coordinate
   * @param idColumn the id column
   * @param rendition the rendition type of the table if spatial
   * @param renditionStyle the rendition column
   * @param altRenditionType the alternative rendition type
   * @param columns null to pull all columns or an inclusive list of columns
   * @param coordSys the CoordSys of the table if spatial
   */
  public XYTableDescHelper(String tableName, String whereClause, boolean spatial, String xColumn,
                           String yColumn, String idColumn, RenditionType rendition, String renditionStyle, 
                           RenditionType altRenditionType, String[] columns,  CoordSys coordSys)
  {
    configureTable(tableName, spatial, null, idColumn, rendition, renditionStyle, altRenditionType, coordSys, 2, columns, whereClause);
    // The same optional storage as above applies; each column is put only after configureTable has
    // run.
    if (xColumn != null)
    {
      m_pl.put("xcolumn", xColumn);
    }
    if (yColumn != null)
    {
      m_pl.put("ycolumn", yColumn);
    }
  }
  
/**
   * Creates a Table Description helper for a datasource that uses a query as the source.
   * @param whereClause the query
   * @param columns null to pull all columns or an inclusive list of columns
   * @param xColumn the column containing the x coordinate, must not be null
   * @param yColumn  the colum containing the y coordinate, must not be null
   * @param key the id column
   * @param rendition the rendition type of the table if spatial
   * @param coordSys the CoordSys of the table if spatial
   */
  public XYTableDescHelper(String whereClause, String[] columns, String xColumn, String yColumn, 
                           String key, com.zalberio.dp.jdbc.RenditionType rendition, CoordSys coordSys)
  {

    // The geometry column is null because positions come from the x and y columns. configureQuery
    // runs before the check below, which still throws if either column is missing.
    configureQuery(whereClause, columns, null, key, rendition, null, RenditionType.none, coordSys, 2);
    // A query source needs both columns; one alone is rejected.
    if (xColumn != null && yColumn != null)
    {
      m_pl.put("xcolumn", xColumn);
      m_pl.put("ycolumn", yColumn);
    }
    else
    {
      throw new IllegalArgumentException("Both xColumn and yColumn must be specified.");
    }
  }

    /**
   * Creates a Table Description helper for a datasource that uses a query as the source.
   * @param whereClause the query
   * @param columns null to pull all columns or an inclusive list of columns
   * @param xColumn the column containing the x coordinate, must not be null
   * @param yColumn  the colum containing the y coordinate, must not be null
   * @param key the id column
   * @param rendition the rendition type of the table if spatial
   * @param renditionStyle the rendition column
   * @param altRenditionType the alternative rendition type
   * @param coordSys the CoordSys of the table if spatial
   */
  public XYTableDescHelper(String whereClause, String[] columns, String xColumn, String yColumn, 
                           String key, RenditionType rendition, String renditionStyle, 
                           RenditionType altRenditionType, CoordSys coordSys)
  {
    // The same order applies as in the overload above: configure first, then require both
    // coordinate columns.
    configureQuery(whereClause, columns, null, key, rendition, renditionStyle, altRenditionType, coordSys, 2);
    if (xColumn != null && yColumn != null)
    {
      m_pl.put("xcolumn", xColumn);
      m_pl.put("ycolumn", yColumn);
    }
    else
    {
      throw new IllegalArgumentException("Both xColumn and yColumn must be specified.");
    }
  }

  
  /**
   * Creates a Table Description helper for a table whose points are in an x and a y column.
   * @param tableName Name of the table
   * @param useQuotes true to quote the table and column names
   * @param xColumn the column containing the x coordinate
   * @param yColumn the column containing the y coordinate
   * @param keyColumns the key columns, or null to find them in the database
   * @param renditionColumn the per-feature rendition column, or null
   * @param renditionType the type of the per-feature rendition column
   * @param labelRenditionColumn the label rendition column, or null
   * @param labelRenditionType the type of the label rendition column
   * @param coordSys the CoordSys of the x and y values
   * @param owner the owner of the table, or null
   */
  public XYTableDescHelper(String tableName, boolean useQuotes, String xColumn, String yColumn,
                           String[] keyColumns, String renditionColumn, RenditionType renditionType,
                           String labelRenditionColumn, RenditionType labelRenditionType,
                           CoordSys coordSys, String owner)
  {
    configureTable(tableName, useQuotes, null, renditionColumn, renditionType, labelRenditionColumn,
                   labelRenditionType, coordSys, 2, keyColumns, owner);
    if (xColumn != null)
    {
      m_pl.put("xcolumn", xColumn);
    }
    if (yColumn != null)
    {
      m_pl.put("ycolumn", yColumn);
    }
  }

  /**
   * Points of an XY table are in its x and y columns.
   */
  public boolean isXY()
  {
    return true;
  }

  public String getXColumn()
  {
    // Returns null when no x column was given, which only the table constructors allow.
    return m_pl.getString("xcolumn", null);
  }
  
  public String getYColumn()
  {
    return m_pl.getString("ycolumn", null);
  }
  
  public XYTableDescHelper()
  {
  }
  

  public XYTableDescHelper(XYTableDescHelper other)
  {
    super(other);
  }

  public DBTableDescHelper getCopy()
  {
    return new XYTableDescHelper(this);
  }
  
  /**
   * Replaces any earlier "idcolumns" entry with the given keys.
   */
  public void setPrimaryKey(String[] pkArray)
  {
    m_pl.put("idcolumns", new ParamArray(pkArray));
  }

   
}
