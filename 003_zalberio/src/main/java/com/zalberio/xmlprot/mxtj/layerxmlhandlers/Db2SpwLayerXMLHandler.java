package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.db2spw.Db2SpwDataProvider;
import com.zalberio.dp.jdbc.db2sw.Db2SpwDataProviderHelper;
import com.zalberio.dp.jdbc.db2sw.Db2SpwTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for IBM DB2 Spatial Wrapper Data Sources.
 */
public class Db2SpwLayerXMLHandler extends DBLayerXMLHandler
{
  private static final String DB2SPW_PREFIX = "db2spw:";

  public Db2SpwLayerXMLHandler()
  {
    super(DB2SPW_PREFIX);
  }

  /**
   * A "jdbc:mipool:" URL takes its connections from the shared connection pool manager.
   */
  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
    readConnection(dataSourceElement);
    return new Db2SpwDataProvider(url, connectionProperties, driverClass);
  }

  public DataProviderHelper createDataProviderHelper(Element dataSourceElement) throws Exception
  {
      readConnection(dataSourceElement);

      String driver;
      // Without a driver class in the connection, the DB2 net driver named here is used.
      if (driverClass == null)
      {
        driver = "COM.ibm.db2.jdbc.net.DB2Driver";
      }
      else
      {
        driver = driverClass;
      }

      return new Db2SpwDataProviderHelper(url,connectionProperties,driver);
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
          tdh = new Db2SpwTableDescHelper(table, useQuotes, keyColumns, geoColumn,
                                          styleColumn, styleRenditionType,
                                          labelStyleColumn, labelRenditionType,
                                          coordSys, owner);

          // tables without a required primary key ignore primary key exceptions
          if(!requiresPrimaryKey)
          {
              tdh.getParamList().put("ignore_primary_key_exceptions", true);
          }
      }
      else if (super.query != null)
      {
          tdh = new Db2SpwTableDescHelper(super.query, keyColumns, geoColumn, styleColumn,
                                          styleRenditionType, labelStyleColumn,
                                          labelRenditionType, coordSys);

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
