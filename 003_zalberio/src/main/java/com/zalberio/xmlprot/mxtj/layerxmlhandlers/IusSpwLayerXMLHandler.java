package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.iussw.IUSDataProvider;
import com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper;
import com.zalberio.dp.jdbc.iussw.IusSpwTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for Informix Universal Server Data Sources.
 */
public class IusSpwLayerXMLHandler extends DBLayerXMLHandler
{
  private static final String IUSSPW_PREFIX = "iusspw:";

  public IusSpwLayerXMLHandler()
  {
    super(IUSSPW_PREFIX);
  }

  /**
   * A "jdbc:mipool:" URL takes its connections from the shared connection pool manager.
   */
  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
      readConnection(dataSourceElement);
      return new IUSDataProvider(url, connectionProperties, driverClass);
  }

  public DataProviderHelper createDataProviderHelper(Element dataSourceElement) throws Exception
  {
      readConnection(dataSourceElement);

      String driver;
      // Without a driver class in the connection, the Informix driver named here is used.
      if (driverClass == null)
      {
        driver = "com.informix.jdbc.IfxDriver";
      }
      else
      {
        driver = driverClass;
      }

      return new IusSpwDataProviderHelper(url,connectionProperties,driver);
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
          // there is a table element specified - not a query
          tdh = new IusSpwTableDescHelper(table, useQuotes, geoColumn, styleColumn,
                                          styleRenditionType, labelStyleColumn,
                                          labelRenditionType, coordSys, keyColumns, owner);

          // tables without a required primary key ignore primary key exceptions
          if(!requiresPrimaryKey)
          {
              tdh.getParamList().put("ignore_primary_key_exceptions", true);
          }
      }
      else if (super.query != null)
      {
          tdh = new IusSpwTableDescHelper(this.query, keyColumns, geoColumn,
                                          styleColumn, styleRenditionType,
                                          labelStyleColumn, labelRenditionType, coordSys);

          // With a generated key the id columns are taken out of the param list, so the given key
          // columns are not used as ids.
          if (generatedKey)
          {
              // Remove the idColumn item from the param list
              tdh.getParamList().remove("idcolumns");
          }
      }

      return tdh;
  }
}
