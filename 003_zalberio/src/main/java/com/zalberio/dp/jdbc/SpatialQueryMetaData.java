package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;

/**
 * A helper class that describes the spatial columns, primary key, rendition
 * information and coordinate system of a spatial query.
 */
public class SpatialQueryMetaData
{
  /** indicates that there is no spatial data; all of the data in the query is just in attribute columns */
  public static final int NONE = 1;
  /** indicates that the spatial data is stored as 2 coordinate values (x and y) in an x and a y column. */
  public static final int XYCOORDS = 2;
  /** indicates that the spatial data is stored in a geometry column. */
  public static final int GEOMETRYOBJECT = 3;

  private String m_xcolumn = null;
  private String m_ycolumn = null;
  private String m_geometryColumn = null;
  /**
   * One of NONE, XYCOORDS or GEOMETRYOBJECT; the constants start at 1, so 0 is never a valid type.
   */
  private int m_spatialDataType;
  private String[] m_primaryKey;
  private String m_rasterColumn;
  private String m_renditionColumn;
  private com.zalberio.dp.RenditionType m_renditionType = null;
  private CoordSys m_csys;
  /**
   * Stays 0 only if no constructor sets it; x/y metadata is always 2 and geometry metadata is 2 to
   * 4.
   */
  private int m_dimension = 0;
  private String m_labelGeometryColumn = null;

  private String m_labelRenditionColumn;
  private com.zalberio.dp.RenditionType m_labelRenditionType = null;

  //=======================================================================================================

  //This constructor (XY)
  /**
   * Creates a new SpatialQueryMetaData with metadata representing a
   * rendition column.
   * @param xColumn
   * @param yColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param csys
   * @pre arguments are valid. The exceptional cases are:
   *  xColumn, yColumn, primaryKey columns or csys are null
   * @post members are stored
   */
  public SpatialQueryMetaData(String xColumn, String yColumn,
                              String[] primaryKey, String rasterColumn,
                              String renditionColumn,
                              RenditionType renditionType,
                              CoordSys csys
                             )
      throws IllegalArgumentException
  {
      // calls new constructor
      this(xColumn, yColumn, primaryKey, rasterColumn, renditionColumn,
           com.zalberio.dp.RenditionType.getRenditionType(
               renditionType.intValue()),
           null,
           com.zalberio.dp.RenditionType.none,
           csys);
  }


  /**
   * Creates a new SpatialQueryMetaData with metadata representing a
   * rendition column and a label column.
   * @param xColumn
   * @param yColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param labelRenditionColumn
   * @param labelRenditionType
   * @param csys
   * @pre arguments are valid. The exceptional cases are:
   *  xColumn, yColumn, primaryKey columns or csys are null
   * @post members are stored
   */
  public SpatialQueryMetaData(String xColumn, String yColumn,
                              String[] primaryKey, String rasterColumn,
                              String renditionColumn,
                              com.zalberio.dp.RenditionType renditionType,
                              String labelRenditionColumn,
                              com.zalberio.dp.RenditionType labelRenditionType,
                              CoordSys csys
                             )
      throws IllegalArgumentException
  {

    // rasterColumn, renditionColumn and labelRenditionColumn may be null; a null renditionType or
    // labelRenditionType throws NullPointerException in the checks below.
    if (xColumn == null || yColumn == null || primaryKey == null || csys == null)
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    // Only the first key column is checked for null.
    if (primaryKey.length < 1 || primaryKey[0] == null)
    {
      throw new IllegalArgumentException("primaryKey must contain at least one column name.");
    }
    // Stricter than DBTableDescHelper: a null column requires exactly "none", and a named column
    // rejects both "none" and "determine".
    if (renditionColumn == null && !renditionType.equals(com.zalberio.dp.RenditionType.none))
    {
      throw new IllegalArgumentException(
          "Invalid renditionColumn/renditionType combination.");
    }
    else if (renditionColumn != null &&
             (renditionType.equals(com.zalberio.dp.RenditionType.none) ||
              renditionType.equals(com.zalberio.dp.RenditionType.determine)))
    {
      throw new IllegalArgumentException(
          "Invalid renditionColumn/renditionType combination.");
    }

    // The older constructors pass a null label column with "none", which always passes this check.
    if (labelRenditionColumn == null && !labelRenditionType.equals(com.zalberio.dp.RenditionType.none))
    {
      throw new IllegalArgumentException(
          "Invalid labelRenditionColumn/labelRenditionType combination.");
    }
    else if (labelRenditionColumn != null &&
             (labelRenditionType.equals(com.zalberio.dp.RenditionType.none) ||
              labelRenditionType.equals(com.zalberio.dp.RenditionType.determine)))
    {
      throw new IllegalArgumentException(
          "Invalid labelRenditionColumn/labelRenditionType combination.");
    }

    this.m_xcolumn = xColumn;
    this.m_ycolumn = yColumn;
    // x/y data is always stored as 2-dimensional; no dimension argument exists here.
    this.m_spatialDataType = SpatialQueryMetaData.XYCOORDS;
    // The array reference is kept, so later changes by the caller show through
    // getPrimaryKeyColumns.
    this.m_primaryKey = primaryKey;
    this.m_rasterColumn = rasterColumn;
    this.m_renditionColumn = renditionColumn;
    this.m_renditionType = renditionType;
    this.m_labelRenditionColumn = labelRenditionColumn;
    this.m_labelRenditionType = labelRenditionType;
    this.m_csys = csys;
    this.m_dimension = 2;

  }

  //========================================================================================================

  //This constructor (geometry)

  /**
   * Creates a new SpatialQueryMetaData with metadata representing a geometry column.
   * @param geometryColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param csys
   * @param dimension
   * @param labelGeometryColumn
   * @pre arguments are valid. The exceptional cases are:
   *  geometryColumn, primaryKey columns or csys are null
   *  dimension is not one of 2, 3 or 4
   * @post members are stored
   */
  public SpatialQueryMetaData(String geometryColumn,
                              String[] primaryKey, String rasterColumn,
                              String renditionColumn,
                              RenditionType renditionType,
                              CoordSys csys,
                              int dimension,
                              String labelGeometryColumn
                             )
      throws IllegalArgumentException
  {
      // calls new constructor
      this(geometryColumn, primaryKey, rasterColumn, renditionColumn,
           com.zalberio.dp.RenditionType.getRenditionType(
               renditionType.intValue()),
           null,
           com.zalberio.dp.RenditionType.none,
           csys, dimension, labelGeometryColumn);
  }


  /**
   * Creates a new SpatialQueryMetaData with metadata representing a geometry
   * column and a label column.
   * @param geometryColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param labelRenditionColumn
   * @param labelRenditionType
   * @param csys
   * @param dimension
   * @param labelGeometryColumn
   * @pre arguments are valid. The exceptional cases are:
   *  geometryColumn, primaryKey columns or csys are null
   *  dimension is not one of 2, 3 or 4
   * @post members are stored
   */
  public SpatialQueryMetaData(String geometryColumn,
                              String[] primaryKey, String rasterColumn,
                              String renditionColumn,
                              com.zalberio.dp.RenditionType renditionType,
                              String labelRenditionColumn,
                              com.zalberio.dp.RenditionType labelRenditionType,
                              CoordSys csys,
                              int dimension,
                              String labelGeometryColumn)
      throws IllegalArgumentException
  {

    if (geometryColumn == null || primaryKey == null || csys == null)
    {
      throw new IllegalArgumentException("Required constructor argument cannot be null.");
    }
    if (primaryKey.length < 1 || primaryKey[0] == null)
    {
      throw new IllegalArgumentException("primaryKey must contain at least one column name.");
    }

    // Checked before the rendition pairs, so a bad dimension is reported even when the rendition
    // arguments are also invalid.
    if (dimension < 2 || dimension > 4)
    {
      throw new IllegalArgumentException(
          "Invalid dimension parameter, must be one of {2, 3, or 4}.");
    }

    if (renditionColumn == null && !renditionType.equals(com.zalberio.dp.RenditionType.none))
    {
      throw new IllegalArgumentException(
          "Invalid renditionColumn/renditionType combination.");
    }
    else if (renditionColumn != null &&
             (renditionType.equals(com.zalberio.dp.RenditionType.none) ||
              renditionType.equals(com.zalberio.dp.RenditionType.determine)))
    {
      throw new IllegalArgumentException(
          "Invalid renditionColumn/renditionType combination.");
    }

    if (labelRenditionColumn == null && !labelRenditionType.equals(com.zalberio.dp.RenditionType.none))
    {
      throw new IllegalArgumentException(
          "Invalid labelRenditionColumn/labelRenditionType combination.");
    }
    else if (labelRenditionColumn != null &&
             (labelRenditionType.equals(com.zalberio.dp.RenditionType.none) ||
              labelRenditionType.equals(com.zalberio.dp.RenditionType.determine)))
    {
      throw new IllegalArgumentException(
          "Invalid labelRenditionColumn/labelRenditionType combination.");
    }

    this.m_geometryColumn = geometryColumn;
    this.m_spatialDataType = SpatialQueryMetaData.GEOMETRYOBJECT;
    this.m_primaryKey = primaryKey;
    this.m_rasterColumn = rasterColumn;
    this.m_renditionColumn = renditionColumn;
    this.m_renditionType = renditionType;
    this.m_labelRenditionColumn = labelRenditionColumn;
    this.m_labelRenditionType = labelRenditionType;
    this.m_csys = csys;
    this.m_dimension = dimension;
    // The label geometry column is optional and not validated.
    this.m_labelGeometryColumn = labelGeometryColumn;
  }

  //========================================================================================================

  //This constructor (X/Y, geometry or none), fully generic

  /**
   * Creates a new SpatialQueryMetaData with metadata representing a geometry
   * column and an x and y column.
   * @param spatialDataType
   * @param xColumn
   * @param yColumn
   * @param geometryColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param csys
   * @param dimension
   * @param labelPointGeometryName
   * @pre arguments are valid for the given spatialDataType
   * @post members are stored
   */
  public SpatialQueryMetaData(int spatialDataType,
                              String xColumn,
                              String yColumn,
                              String geometryColumn,
                              String[] primaryKey,
                              String rasterColumn,
                              String renditionColumn,
                              RenditionType renditionType,
                              CoordSys csys,
                              int dimension,
                              String labelPointGeometryName)
  throws IllegalArgumentException
  {
      // The older type is converted by its int value, so a null renditionType throws
      // NullPointerException here; the label rendition defaults to a null column with "none".
      this(spatialDataType,
           xColumn,
           yColumn,
           geometryColumn,
           primaryKey,
           rasterColumn,
           renditionColumn,
           com.zalberio.dp.RenditionType.getRenditionType(
              renditionType.intValue()),
           null,
           com.zalberio.dp.RenditionType.none,
           csys, dimension, labelPointGeometryName);
  }


  /**
   * Creates a new SpatialQueryMetaData with metadata representing a geometry
   * column, an x and y column, and a label column.
   * @param spatialDataType
   * @param xColumn
   * @param yColumn
   * @param geometryColumn
   * @param primaryKey
   * @param rasterColumn
   * @param renditionColumn
   * @param renditionType
   * @param labelRenditionColumn
   * @param labelRenditionType
   * @param csys
   * @param dimension
   * @param labelGeometryColumn
   * @pre arguments are valid for the given spatialDataType
   * @post members are stored
   */
  public SpatialQueryMetaData(int spatialDataType,
                              String xColumn,
                              String yColumn,
                              String geometryColumn,
                              String[] primaryKey,
                              String rasterColumn,
                              String renditionColumn,
                              com.zalberio.dp.RenditionType renditionType,
                              String labelRenditionColumn,
                              com.zalberio.dp.RenditionType labelRenditionType,
                              CoordSys csys,
                              int dimension,
                              String labelGeometryColumn)
    throws IllegalArgumentException
  {
    // the specific constructors are only used to validate the arguments
    if (spatialDataType == XYCOORDS)
    {
      // The throwaway instance only validates; any IllegalArgumentException it throws propagates,
      // and the object itself is discarded.
      new SpatialQueryMetaData(xColumn, yColumn, primaryKey, rasterColumn,
                               renditionColumn, renditionType,
                               labelRenditionColumn,
                               labelRenditionType,
                               csys);
      // Checked separately because the x/y constructor ignores the dimension and always uses 2.
      // For example, 3 with XYCOORDS passes that constructor but fails here.
      if (dimension != 2)
      {
        throw new IllegalArgumentException(
            "Only dimension of 2 is valid for x,y spatial data.");
      }
    }
    else if (spatialDataType == GEOMETRYOBJECT)
    {
      new SpatialQueryMetaData(geometryColumn, primaryKey, rasterColumn,
                               renditionColumn, renditionType,
                               labelRenditionColumn,
                               labelRenditionType,
                               csys, dimension,
                               labelGeometryColumn);
    }
    else if (spatialDataType == NONE)
    {
      // nothing to validate
    }
    else
    {
      throw new IllegalArgumentException(
          "Invalid value for spatialDataType, must be one of {NONE, XYCOORDS, GEOMETRYOBJECT}");
    }
    // Every argument is stored as given, including the ones the chosen type does not use, such as
    // x/y columns for GEOMETRYOBJECT.
    this.m_spatialDataType = spatialDataType;
    this.m_xcolumn = xColumn;
    this.m_ycolumn = yColumn;
    this.m_geometryColumn = geometryColumn;
    this.m_primaryKey = primaryKey;
    this.m_rasterColumn = rasterColumn;
    this.m_renditionColumn = renditionColumn;
    this.m_renditionType = renditionType;
    this.m_labelRenditionColumn = labelRenditionColumn;
    this.m_labelRenditionType = labelRenditionType;
    this.m_csys = csys;
    this.m_dimension = dimension;
    this.m_labelGeometryColumn = labelGeometryColumn;
  }


  //========================================================================================================
  //GETTERS
  //========================================================================================================

  /**
  * Returns the geometry column if this data source is made up of vector data
  */

  public String getGeometryColumn()
  {
    return this.m_geometryColumn;
  }

  /**
  * Returns the X coordinate value column if this data source is made up of XY data.
  */

  public String getXColumn()
  {
    return this.m_xcolumn;
  }

  /**
  * Returns the Y coordinate value column if this data source is made up of XY data.
  */

  public String getYColumn()
  {
    return this.m_ycolumn;
  }

  /**
  * get the rendition column
  */
  public String getRenditionColumn()
  {
    return this.m_renditionColumn;
  }

  /**
   * Returns the rendition type.
   * @see RenditionType for definition of valid values
   * @see #getRendType() replacement method
   */
  public RenditionType getRenditionType()
  {
    // A new wrapper is built on each call. A null stored type, possible only through the NONE
    // path, throws NullPointerException.
    return new RenditionType(this.m_renditionType.intValue());
  }

  /**
   * Returns the rendition type as a com.zalberio.dp.RenditionType.
   */
  public com.zalberio.dp.RenditionType getRendType()
  {
    return this.m_renditionType;
  }

  /**
   * Returns the label rendition column
   * @return String as a column name
   */
  public String getLabelRenditionColumn()
  {
    return this.m_labelRenditionColumn;
  }

  public com.zalberio.dp.RenditionType getLabelRendType()
  {
    return this.m_labelRenditionType;
  }


  /**
  * get the raster column
  */
  public String getRasterColumn()
  {
    return this.m_rasterColumn;
  }

  /**
  * Returns the name of the label point geometry column, or null if there is none.
  */

  public String getLabelPointGeometryColumn()
  {
    return this.m_labelGeometryColumn;
  }

  /**
  * Returns the primary key columns that make each row unique.
  */
  public String[] getPrimaryKeyColumns()
  {
    // Returns the stored array itself, not a copy.
    return this.m_primaryKey;
  }

  /**
  * get the coordinate system
  */
  public CoordSys getCoordSys()
  {
    return this.m_csys;
  }

  /**
  * Returns the dimension of the geometry.
  */
  public int getDimension()
  {
    return this.m_dimension;
  }

  /**
  * Returns an int for spatial data type. The value is a constant in this same class.
  */
  public int getSpatialDataType()
  {
    return this.m_spatialDataType;
  }

}
