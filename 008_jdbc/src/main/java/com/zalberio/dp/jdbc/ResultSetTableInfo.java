package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the features read from one JDBC result set of a layer: the attribute columns are the
 * result set columns in their order, without the spatial column, the x and y columns of an XY
 * layer and the rendition columns, which is the order in which JdbcFeatureSet adds attributes.
 * Layer properties (spatial, XY and rendition columns, key columns) come from the layer's
 * DBLayerTableInfo; the coordinate system is the one the features are delivered in.
 */
public class ResultSetTableInfo extends JdbcTableInfoBase
{
  private DBLayerTableInfo layerInfo;
  private CoordSys coordSys;
  private ArrayList names = new ArrayList();
  private ArrayList types = new ArrayList();

  public ResultSetTableInfo(ResultSet resultSet, DBLayerTableInfo layerInfo, CoordSys coordSys) throws SQLException, Exception
  {
    this.layerInfo = layerInfo;
    this.coordSys = coordSys;
    ResultSetMetaData md = resultSet.getMetaData();
    // JDBC columns are 1-based, attribute indices are 0-based, and skipped columns shift later
    // ones down. With the columns ID, GEOM, NAME and GEOM spatial, ID is 0 and NAME is 1.
    for (int i = 1; i <= md.getColumnCount(); i++)
    {
      String name = md.getColumnName(i);
      // Layer column names match ignoring case.
      if ((isSpatialLayer() && name.equalsIgnoreCase(getSpatialColumn()))
          || (isXYLayer() && (name.equalsIgnoreCase(getXColumn()) || name.equalsIgnoreCase(getYColumn())))
          || (hasFeatureRenditionColumn() && name.equalsIgnoreCase(getFeatureRenditionColumn()))
          || (hasLabelRenditionColumn() && name.equalsIgnoreCase(getLabelRenditionColumn())))
      {
        continue;
      }
      names.add(name);
      // types holds the type of each column at the same index as names.
      types.add(new Integer(mapJdbcType(md.getColumnType(i), md.getColumnTypeName(i))));
    }
  }

  public boolean isSpatialLayer()
  {
    return layerInfo.isSpatialLayer();
  }

  public boolean isXYLayer()
  {
    return layerInfo.isXYLayer();
  }

  public String getSpatialColumn()
  {
    return layerInfo.getSpatialColumn();
  }

  public String getXColumn()
  {
    return layerInfo.getXColumn();
  }

  public String getYColumn()
  {
    return layerInfo.getYColumn();
  }

  public boolean hasFeatureRenditionColumn()
  {
    return layerInfo.hasFeatureRenditionColumn();
  }

  public String getFeatureRenditionColumn()
  {
    return layerInfo.getFeatureRenditionColumn();
  }

  public RenditionType getFeatureRenditionColumnType()
  {
    return layerInfo.getFeatureRenditionColumnType();
  }

  public boolean hasLabelRenditionColumn()
  {
    return layerInfo.hasLabelRenditionColumn();
  }

  public String getLabelRenditionColumn()
  {
    return layerInfo.getLabelRenditionColumn();
  }

  public RenditionType getLabelRenditionColumnType()
  {
    return layerInfo.getLabelRenditionColumnType();
  }

  public String getName() throws Exception
  {
    return layerInfo.getName();
  }

  public CoordSys getCoordSys() throws Exception
  {
    return coordSys;
  }

  public int getColumnCount() throws Exception
  {
    return names.size();
  }

  public String getColumnName(int colIndex) throws Exception
  {
    // colIndex is zero-based; an index outside 0..getColumnCount()-1 makes the ArrayList throw.
    return (String) names.get(colIndex);
  }

  /**
   * @return the zero-based attribute index of the column, or -1 if the result has no such column
   */
  public int getColumnIndex(String colName) throws Exception
  {
    for (int i = 0; i < names.size(); i++)
    {
      // Matching ignores case, and with duplicate names the first one wins.
      if (((String) names.get(i)).equalsIgnoreCase(colName))
      {
        return i;
      }
    }
    return -1;
  }

  public int getColumnType(int colIndex) throws Exception
  {
    return ((Integer) types.get(colIndex)).intValue();
  }

  /**
   * @return the column type of the named column, -1 if the result has no such column
   */
  public int getColumnType(String colName) throws Exception
  {
    int i = getColumnIndex(colName);
    // Keeps -1 for an unknown name instead of indexing the list with it.
    return i < 0 ? -1 : getColumnType(i);
  }

  /**
   * @return the attribute indices of the layer's key columns that are in this result
   */
  public int[] getPrimaryKeyInfo() throws Exception
  {
    List keys = layerInfo.getPrimaryKeyColumns();
    ArrayList found = new ArrayList();
    for (int i = 0; i < keys.size(); i++)
    {
      // Key columns absent from the result are left out, so the array can be shorter than the key
      // list, or empty.
      int index = getColumnIndex((String) keys.get(i));
      if (index >= 0)
      {
        found.add(new Integer(index));
      }
    }
    int[] info = new int[found.size()];
    for (int i = 0; i < info.length; i++)
    {
      info[i] = ((Integer) found.get(i)).intValue();
    }
    return info;
  }

  public ParamList getTableDesc() throws Exception
  {
    return layerInfo.getTableDesc();
  }

  public boolean hasRaster() throws Exception
  {
    // A result set table never reports raster data.
    return false;
  }

  public DoubleRect getBounds() throws Exception
  {
    return layerInfo.getBounds();
  }
}
