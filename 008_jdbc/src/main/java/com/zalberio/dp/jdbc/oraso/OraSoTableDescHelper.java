/*
 * Describes one Oracle Spatial table or query layer for the provider, passing its settings to the
 * base class's configure methods. getCopy uses the copy constructor so that copies keep this
 * subclass.
 */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

import java.io.Serializable;

public class OraSoTableDescHelper extends DBTableDescHelper implements Serializable
{
  public OraSoTableDescHelper( String tableName, String[] fields, String spatialColumn, String theme,
      RenditionType rendition, String tableAlias, RenditionType labelRendition, CoordSys coordsys,
      int sessionNo)
  {
    // This constructor requires a spatial column, because the provider's filters always name it;
    // the query-layer constructor below does not check it.
    if ( spatialColumn == null)
      throw new IllegalArgumentException( "Required constructor argument spatialColumn cannot be null.");

    configureQuery( tableName, fields, spatialColumn, theme, rendition, tableAlias, labelRendition,
       coordsys, 2);
  }

  public OraSoTableDescHelper( String tableName, boolean isQueryLayer, String[] fields, String spatialColumn, String theme,
      RenditionType rendition, String tableAlias, RenditionType labelRendition, CoordSys coordsys,
      int sessionNo, String queryString)
  {
    configureTable( tableName, isQueryLayer, spatialColumn, theme, rendition, tableAlias, labelRendition,
       coordsys, 2, fields, queryString);
  }

  protected OraSoTableDescHelper( OraSoTableDescHelper that)
  {
    super( that);
  }

  public DBTableDescHelper getCopy()
  {
    return new OraSoTableDescHelper( this);
  }

}
