/*
 * Validates and records how a database table or a pass-through SQL query maps to spatial,
 * rendition, label and id columns, storing each setting in the inherited m_pl parameter list.
 * Subclasses call configureTable for a named table or configureQuery for a query. Both run
 * checkRenditionPair and a dimension test first, then share applyColumns to store the column and
 * coordinate-system settings. The getters read the same keys back with defaults, so an
 * unconfigured description reports no query, dimension 2, no quoting and no pass-through.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.ParamArray;

import java.io.Serializable;

/**
 * Provides help to TableDescImpl implementations and extensions.  Methods
 * implemented here should be shared by TableDescImpl and any
 * implementation-specific subclasses.
 */
public abstract class DBTableDescHelper extends TableDescHelperImpl implements Serializable {

  public DBTableDescHelper()
  {
    // Intentionally empty
  }

  /**
   * Copy constructor
   *
   * @param other the DBTableDescHelper to copy.
   */
  protected DBTableDescHelper(DBTableDescHelper other)
  {
    // Hands the other helper to the TableDescHelperImpl copy constructor; this class adds no
    // fields of its own to copy.
    super(other);
  }

  /**
   * Creates a copy of this DBTableDescHelper.
   *
   * @return a copy of this DBTableDescHelper
   */
  public abstract DBTableDescHelper getCopy();

  /**
   * Configure the table name, usequotes, specific columns,
   * rendition information and coordinate system of this TableDesc.
   */
  protected void configureTable(String tableName,
                                boolean usequotes,
                                String spatialColumn,
                                String renditionColumn,
                                com.zalberio.dp.RenditionType renditionType,
                                String labelRenditionColumn,
                                com.zalberio.dp.RenditionType labelRenditionType,
                                CoordSys coordSys,
                                int dimension,
                                String[] attributeColumnNames, String ownerName
                               )
  {
    // For a table only these three are required; the spatial column, coordinate system, owner and
    // attribute columns may all be null.
    if (tableName == null || renditionType == null || labelRenditionType == null)
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }

    // Passing true lets a null column pair with determine, so (null, determine) passes here but
    // throws in configureQuery, which passes false.
    checkRenditionPair(renditionColumn, renditionType, true, "per-feature");
    checkRenditionPair(labelRenditionColumn, labelRenditionType, true, "label");

    // A table accepts 0 as well as 2; applyColumns stores the value unchanged, so 0 is kept.
    if (dimension != 0 && dimension != 2)
    {
      throw new UnsupportedOperationException(
          "Invalid dimension: " + dimension +
          ", only 2-dimensional geometries are supported."
      );
    }

    // Writes begin only after every check has passed, so a rejected call stores nothing.
    setTableName(tableName);
    m_pl.put("usequotes", usequotes);

    // The ownername key is written only when given, so passing null leaves any earlier owner in
    // place.
    if(ownerName != null)
    {
      m_pl.put("ownername", ownerName);
    }

    applyColumns(attributeColumnNames,
        spatialColumn,
        renditionColumn,
        renditionType,
        labelRenditionColumn,
        labelRenditionType,
        coordSys,
        dimension
    );
  }

  /**
   * Configure the query, rendition information and coordinate
   * system of this TableDesc.
   */
  protected void configureQuery(String queryString,
                                String[] attributeColumnNames,
                                String spatialColumn,
                                String renditionColumn,
                                com.zalberio.dp.RenditionType renditionType,
                                String labelRenditionColumn,
                                com.zalberio.dp.RenditionType labelRenditionType,
                                CoordSys coordSys,
                                int dimension
                               )
  {
    // Unlike configureTable, a query must also supply attribute column names and a coordinate
    // system.
    if (queryString == null ||
        attributeColumnNames == null ||
        renditionType == null ||
        labelRenditionType == null ||
        coordSys == null
       )
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    // Only the first entry is tested: {null, "ID"} fails, while {"ID", null} passes.
    if (attributeColumnNames.length < 1 || attributeColumnNames[0] == null)
    {
      throw new IllegalArgumentException("idColumns must contain at least one column name.");
    }

    checkRenditionPair(renditionColumn, renditionType, false, "per-feature");
    checkRenditionPair(labelRenditionColumn, labelRenditionType, false, "label");

    // A query must state its dimension: 0 gives IllegalArgumentException here, while any other
    // value but 2, such as 3, gives UnsupportedOperationException below.
    if (dimension == 0)
    {
      throw new IllegalArgumentException(
          "Invalid dimension: 0, the dimension for a query must be provided."
      );
    }
    if (dimension != 2)
    {
      throw new UnsupportedOperationException(
          "Invalid dimension: " + dimension + ", only 2 dimensional geometries are supported"
      );
    }

    // Pass-through is set only on this path, so getPassThrough is true for descriptions configured
    // here and false by default otherwise.
    m_pl.put("query", queryString);
    m_pl.put("passthrough", true);

    applyColumns(attributeColumnNames,
                 spatialColumn,
                 renditionColumn,
                 renditionType,
                 labelRenditionColumn,
                 labelRenditionType,
                 coordSys,
                 dimension
                );
  }

  /**
  * Applies all the columns to the ParamList.  Used by configureTable and configureQuery.
  */
  private void applyColumns(String[] attributeColumnNames,
                                String spatialColumn,
                                String renditionColumn,
                                com.zalberio.dp.RenditionType renditionType,
                                String labelRenditionColumn,
                                com.zalberio.dp.RenditionType labelRenditionType,
                                CoordSys coordSys,
                                int dimension
                               )
  {
    // A null array leaves any earlier idcolumns entry untouched; only configureTable can pass
    // null, since configureQuery rejects it.
    if (attributeColumnNames != null)
    {
      m_pl.put("idcolumns", new ParamArray(attributeColumnNames));
    }
    this.setSpatialColumn(spatialColumn);
    this.setRenditionColumn(renditionColumn);
    this.setRenditionType(renditionType);
    this.setLabelRenditionColumn(labelRenditionColumn);
    this.setLabelRenditionColumnType(labelRenditionType);
    this.setCoordSys(coordSys);
    m_pl.put("dimension", dimension);
  }

  /**
   * A null column is invalid with mapbasic or mapxtreme, and with determine only when table is
   * false; a non-null column is invalid with none or determine. For example ("STYLE", mapbasic)
   * and (null, none) pass, while ("STYLE", determine) throws. The name argument only labels the
   * error message.
   */
  private void checkRenditionPair(String rendColumn, com.zalberio.dp.RenditionType rendType,
      boolean table, String name)
  {
    if (rendColumn == null
        && (rendType == com.zalberio.dp.RenditionType.mapbasic
        || rendType == com.zalberio.dp.RenditionType.mapxtreme
          || (rendType == com.zalberio.dp.RenditionType.determine && !table)))
    {
      throw new IllegalArgumentException("Invalid " + name + " rendition column/type combination.");
    }
    else if (rendColumn != null
             && (rendType == com.zalberio.dp.RenditionType.none
                 || rendType == com.zalberio.dp.RenditionType.determine))
    {
      throw new IllegalArgumentException("Invalid " + name + " rendition column/type combination.");
    }
  }

  // === getters and setters ==========================

  public String getOwner()
  {
    return m_pl.getString("ownername", null);
  }

  public boolean isUseQuotes()
  {
    // False unless configureTable has stored a value.
    return m_pl.getBoolean("usequotes", false);
  }

  public String getQueryString()
  {
    return m_pl.getString("query", null);
  }

  public void setQueryString(String s)
  {
    m_pl.put("query", s);
  }

  /**
   * Falls back to 2 when no dimension has been stored.
   */
  public int getDimension()
  {
    return m_pl.getInt("dimension", 2);
  }

  /**
   * Always null in this class, in line with isXY returning false.
   */
  public String getXColumn()
  {
    return null;
  }

  public String getYColumn()
  {
    return null;
  }

  /**
   * Whether the description names a table.
   */
  public boolean isTableLayer()
  {
    return getTableName() != null;
  }

  /**
   * Whether the description holds a query.
   */
  public boolean isQueryLayer()
  {
    // True after configureQuery or after setQueryString with a non-null string, since both write
    // the key that getQueryString reads.
    return getQueryString() != null;
  }

  /**
   * Whether the points of the table are stored in an x and a y column rather than in a geometry
   * column; only the XY helper says so.
   */
  public boolean isXY()
  {
    return false;
  }

  public boolean getPassThrough()
  {
    return m_pl.getBoolean("passthrough", false);
  }
}
