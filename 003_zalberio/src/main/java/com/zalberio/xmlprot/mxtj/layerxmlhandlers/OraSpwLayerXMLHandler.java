package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.orasw.OraSpwDataProvider;
import com.zalberio.dp.jdbc.orasw.OraSpwDataProviderHelper;
import com.zalberio.dp.jdbc.orasw.OraSpwTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * This class implements LayerXMLHandler for Oracle SpatialWare Data Sources.
 */
public class OraSpwLayerXMLHandler extends DBLayerXMLHandler
{
  private static final String ORASPW_PREFIX = "oraspw:";

  public OraSpwLayerXMLHandler()
  {
    super(ORASPW_PREFIX);
  }

  /**
   * A "jdbc:mipool:" URL takes its connections from the shared connection pool manager.
   */
  public DataProvider createDataProvider(Element dataSourceElement) throws Exception
  {
      // readConnection must run first. It fills the url, connectionProperties and driverClass
      // fields that the constructor call reads.
      readConnection(dataSourceElement);
      return new OraSpwDataProvider(url, connectionProperties, driverClass);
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
      // readQuery fills the table, query and column fields read below. They are fields of this
      // handler, so each call overwrites the values of the previous one.
      readQuery(dataSourceElement);

      if (table != null)
      {
          // The table form takes the owner and the quoting flag; the query form below takes
          // neither.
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
          // Here keyColumns comes second, ahead of the geometry column, unlike in the table form.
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
