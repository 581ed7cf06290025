package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.oraso.OraSoDataProvider;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for Oracle Spatial Data Sources.
 */
public class OraSoLayerXMLHandler extends DBLayerXMLHandler
{
  /**
   * The Connection Url protocol of Oracle Spatial layers.
   */
  private static final String ORASO_PREFIX = "oraso:";

  public OraSoLayerXMLHandler()
  {
    super(ORASO_PREFIX);
  }

  /**
   * A "jdbc:mipool:" URL takes its connections from the shared connection pool manager.
   */
  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
      // Fills url, connectionProperties and driverClass, so it must run before they are read.
      readConnection(dataSourceElement);
      return new OraSoDataProvider(url, connectionProperties, driverClass);
  }

  public DataProviderHelper createDataProviderHelper(Element dataSourceElement) throws Exception
  {
      readConnection(dataSourceElement);

      String driver;
      // Without a driver class in the connection, the Oracle driver named here is used.
      if (driverClass == null)
      {
        driver = OraSoDataProviderHelper.getDefaultDriverName();
      }
      else
      {
        driver = driverClass;
      }

      return new OraSoDataProviderHelper(url, connectionProperties, driver);
  }

  /**
   * Reads the query element; a table takes priority over a query, and with neither the result is
   * null.
   */
  public TableDescHelper createTableDescHelper(Element dataSourceElement) throws Exception
  {
      TableDescHelperImpl tdh = null;
      // Fills table, query and the key, style and coordinate system fields read below, so it must
      // run first.
      readQuery(dataSourceElement);

      // A table wins even when a query is given as well.
      if (table != null)
      {
          // there is a table element specified - not a query
          tdh = new OraSoTableDescHelper(table, useQuotes, keyColumns, geoColumn, styleColumn,
                                         styleRenditionType, labelStyleColumn, labelRenditionType,
                                         coordSys, 0, owner);

          // tables without a required primary key ignore primary key exceptions
          if(!requiresPrimaryKey)
          {
              tdh.getParamList().put("ignore_primary_key_exceptions", true);
          }
      }
      else if (super.query != null)
      {
          // The query form takes no owner and no useQuotes.
          tdh = new OraSoTableDescHelper(this.query, keyColumns, geoColumn, styleColumn,
                                         styleRenditionType, labelStyleColumn, labelRenditionType,
                                         coordSys, 0);

          // With a generated key the id columns are taken out of the param list, so the given key
          // columns are not used as ids.
          if (generatedKey)
          {
              // Remove the idColumn item from the param list
              tdh.getParamList().remove("idcolumns");
          }
      }

      // Null when the element names neither a table nor a query.
      return tdh;
  }
}
