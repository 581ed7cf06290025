package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.ParamList;

import java.util.StringTokenizer;

/**
 * Helper class for parsing and storing TableDesc information - derive from it to add more functionality
 * This class cannot know about all the stuff that needs parsing so it sits in the middle and
 * leaves the derivatives to make sense of the type-specific properties
 *
 */
public abstract class AbstractTableDesc
{
  protected String spatialColumn    = null;
  /**
   * Stays longitude/latitude without a datum unless a subclass parses another system.
   */
  protected CoordSys coordSys       = CoordSys.longLatDatumless;
  protected String coordSysString   = null;
  protected Rendition rendition     = null;
  protected String renditionColumn  = null;
  protected int renditionColumnType = 0;
  protected String labelRenditionColumn  = null;
  protected int labelRenditionColumnType = 0;

  public String getSpatialColumn()
  {
    return spatialColumn;
  }

  public CoordSys getCoordSys()
  {
    return coordSys;
  }

  public Rendition getRendition()
  {
    return rendition;
  }

  public String getRenditionColumn()
  {
    return renditionColumn;
  }

  public int getRenditionColumnType()
  {
    return renditionColumnType;
  }

  public String getLabelRenditionColumn()
  {
    return labelRenditionColumn;
  }

  public int getLabelRenditionColumnType()
  {
    return labelRenditionColumnType;
  }

  public String getCoordSysString()
  {
    return coordSysString;
  }

  public static String getTableNamefromTableDesc(ParamList tableDesc)
    throws Exception
  {
    String tableName;
    // tablename wins over geotable. Only when neither key is present is the name taken from the
    // query.
    if (tableDesc.containsKey("tablename"))
    {
      tableName = tableDesc.getString("tablename");
    }
    else if (tableDesc.containsKey("geotable"))
    {
      tableName = tableDesc.getString("geotable");
    }
    else  // no tablespec, so break up the query
    {
      String query = tableDesc.getString("query");
      // Uppercasing is used only for the search, so the returned name keeps its original case.
      // FROM must have a single space on each side; a tab or newline there is not matched.
      int i = query.toUpperCase().indexOf(" FROM ");
      if (i < 0)
      {
        throw new Exception("Invalid query: " + query + " no FROM clause");
      }
      // i+6 skips the six characters of " FROM ". For "select a from cities, states" the result is
      // "cities". If nothing follows FROM, nextToken throws.
      StringTokenizer st = new StringTokenizer(query.substring(i+6), " ,");
      tableName = st.nextToken();
    }
    return tableName;
  }


} // end AbstractTableDesc
