package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.orasw.OraSpwDataProviderHelper;
import com.zalberio.dp.jdbc.orasw.OraSpwTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for Oracle SpatialWare Data Sources: it reads and writes
 * their connection and query elements. The program has no data provider for these sources, so
 * they cannot be opened locally.
 */
public class OraSpwLayerXMLHandler extends DBLayerXMLHandler
{
  private static final String ORASPW_PREFIX = "oraspw:";

  public OraSpwLayerXMLHandler()
  {
    super(ORASPW_PREFIX);
  }

  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
      throw new UnsupportedOperationException("There is no data provider for Oracle SpatialWare layers");
  }

  public DataProviderHelper createDataProviderHelper(Element dataSourceElement) throws Exception
  {
      readConnection(dataSourceElement);
      // Without a driver class in the connection, the helper's JDBC-ODBC driver is used.
      return new OraSpwDataProviderHelper(url, connectionProperties,
                                          driverClass == null ? OraSpwDataProviderHelper.DEFAULT_DRIVER : driverClass);
  }

  /**
   * Reads the query element; a table takes priority over a query, and with neither the result is
   * null.
   */
  public TableDescHelper createTableDescHelper(Element dataSourceElement) throws Exception
  {
      TableDescHelperImpl tdh = null;
      readQuery(dataSourceElement);

      if (table != null)
      {
          tdh = new OraSpwTableDescHelper(table, useQuotes, geoColumn, styleColumn,
                                          styleRenditionType, labelStyleColumn, labelRenditionType,
                                          coordSys, keyColumns, owner);

          // tables without a required primary key ignore primary key exceptions
          if(!requiresPrimaryKey)
          {
              tdh.getParamList().put("ignore_primary_key_exceptions", true);
          }
      }
      else if (super.query != null)
      {
          tdh = new OraSpwTableDescHelper(this.query, keyColumns, geoColumn, styleColumn,
                                          styleRenditionType, labelStyleColumn, labelRenditionType,
                                          coordSys);

          if (generatedKey)
          {
              // Remove the idColumn item from the param list
              tdh.getParamList().remove("idcolumns");
          }
      }

      return tdh;
  }
}
