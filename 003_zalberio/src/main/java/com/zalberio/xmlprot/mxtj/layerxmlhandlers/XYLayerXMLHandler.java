package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.xy.XYDataProvider;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for XY layers: tables of any JDBC database whose points
 * are stored in an x and a y column. The Connection Url is "xy:" followed by the JDBC URL.
 */
public class XYLayerXMLHandler extends DBLayerXMLHandler
{
  private static final String XY_PREFIX = "xy:";

  public XYLayerXMLHandler()
  {
    super(XY_PREFIX);
  }

  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
    // readConnection sets the url, connectionProperties and driverClass fields read here. Unlike
    // the OraSpw handler, a null driverClass is passed on as is.
    readConnection(dataSourceElement);
    return new XYDataProvider(url, connectionProperties, driverClass);
  }

  public DataProviderHelper createDataProviderHelper(Element dataSourceElement) throws Exception
  {
    readConnection(dataSourceElement);
    return new XYDataProviderHelper(url, connectionProperties, driverClass);
  }

  /**
   * Reads the query element; a table takes priority over a query, and with neither the result is
   * null.
   */
  public TableDescHelper createTableDescHelper(Element dataSourceElement) throws Exception
  {
    TableDescHelperImpl tdh = null;
    // readQuery fills table, query, xColumn, yColumn and the other fields read below, overwriting
    // those of any earlier call.
    readQuery(dataSourceElement);

    if (table != null)
    {
      tdh = new XYTableDescHelper(table, useQuotes, xColumn, yColumn, keyColumns, styleColumn,
                                  styleRenditionType, labelStyleColumn, labelRenditionType,
                                  coordSys, owner);

      // tables without a required primary key ignore primary key exceptions
      if (!requiresPrimaryKey)
      {
        tdh.getParamList().put("ignore_primary_key_exceptions", true);
      }
    }
    else if (query != null)
    {
      // the key columns, then the feature and label rendition columns and types
      tdh = new XYTableDescHelper(query, keyColumns, xColumn, yColumn, styleColumn,
                                  styleRenditionType, labelStyleColumn, labelRenditionType,
                                  coordSys);

      // With generated keys the key columns are still passed to the constructor above, then
      // dropped from the param list.
      if (generatedKey)
      {
        // Remove the idColumn item from the param list
        tdh.getParamList().remove("idcolumns");
      }
    }

    return tdh;
  }
}
