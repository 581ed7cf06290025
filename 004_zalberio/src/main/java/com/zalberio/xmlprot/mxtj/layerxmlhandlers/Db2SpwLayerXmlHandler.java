/*
 * Builds Db2Spw data providers, provider helpers and table description helpers from XML elements.
 * Each factory method first reads the element's parameters into fields inherited from
 * DBLayerXMLHandler, then passes those shared fields to the matching Db2Spw constructor, so each
 * read must come before its construction.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.db2spw.Db2SpwDataProvider;
import com.zalberio.dp.jdbc.db2spw.Db2SpwDataProviderHelper;
import com.zalberio.dp.jdbc.db2spw.Db2SpwTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

public class Db2SpwLayerXmlHandler extends DBLayerXMLHandler
{
 private final static String schemePrefix = "db2spw:";

 public Db2SpwLayerXmlHandler()
 { super(schemePrefix);
 }

 public DataProvider createDataProvider(Element dpElem) throws Exception
 {
  // Reading parameters overwrites the inherited connection fields, so each call builds from this
  // element's values rather than from an earlier element's.
  readDataProviderParams(dpElem);
  return new Db2SpwDataProvider(connectionDriver,connectionUrl,connectionInfo);
 }

 public DataProviderHelper createDataProviderHelper(Element dphElem) throws Exception
 {
  readDataProviderParams(dphElem);
  return new Db2SpwDataProviderHelper(connectionDriver,connectionUrl,connectionInfo);
 }

 public TableDescHelper createTableDescHelper(Element tdhElem) throws Exception
 {
  readTableDescParams(tdhElem);
  Db2SpwTableDescHelper result = null;

  // A table name wins over an SQL query. If both are null, null is returned.
  if (tableName != null)
  {
   result = new Db2SpwTableDescHelper(tableName, tableOwner, tableAlias, idColumns, geometryColumn, renditionColumn, renditionType, labelColumn, coordSys, is3D);
  }
  else if (sqlQuery != null)
  {
   result = new Db2SpwTableDescHelper(sqlQuery, idColumns, geometryColumn, renditionColumn, renditionType, labelColumn, coordSys, is3D);
   // drop the id columns parameter from the query-based description
   if (idColumnsUnspecified)
   {
    // This cast throws ClassCastException unless Db2SpwTableDescHelper extends
    // TableDescHelperImpl.
    TableDescHelperImpl tdhi = (TableDescHelperImpl) result;
    tdhi.getParamList().remove("idcolumns");
   }
  }

  return result;
 }
}
