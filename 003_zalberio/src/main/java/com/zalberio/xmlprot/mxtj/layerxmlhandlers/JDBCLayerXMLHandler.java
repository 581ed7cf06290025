package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProvider;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.util.Iterator;
import java.util.Properties;

import org.jdom.Element;

/**
 * Reads and writes the join source of a data bound layer: a table or query of any JDBC database,
 * without geometry. The Connection Url is the JDBC URL itself; the user, the password and the
 * other connection properties, including "driverclass", are Properties of the Connection.
 */
public class JDBCLayerXMLHandler extends LayerXMLHandlerImpl
{
  /**
   * Property name kept out of the connection properties and passed to the provider as its driver
   * class.
   */
  private static final String DRIVER_CLASS = "driverclass";

  public DataProvider createDataProvider(Element connectionElement) throws Exception
  {
    // Built through the helper, so provider and helper read the Connection in the same way.
    JDBCDataProviderHelper helper = (JDBCDataProviderHelper) createDataProviderHelper(connectionElement);
    return new JDBCDataProvider(helper.getURL(), helper.getConnectionProperties(), helper.getDriverClass());
  }

  public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
  {
    String url = connectionElement.getChildText("Url");
    Properties props = new Properties();
    String driverClass = null;
    String user = connectionElement.getChildText("Username");
    String password = connectionElement.getChildText("Password");
    if (user != null)
    {
      // Username and Password become the JDBC "user" and "password" properties.
      props.put("user", user);
    }
    if (password != null)
    {
      props.put("password", password);
    }
    Element propSet = connectionElement.getChild("PropertySet");
    if (propSet != null)
    {
      // Read after Username and Password, so a Property named user or password replaces them.
      for (Iterator i = propSet.getChildren("Property").iterator(); i.hasNext();)
      {
        Element prop = (Element) i.next();
        String name = prop.getAttributeValue("Name");
        // the driver class is a data provider parameter, every other
        // property is a connection parameter
        if (name.equals(DRIVER_CLASS))
        {
          driverClass = prop.getAttributeValue("Value");
        }
        else
        {
          // Every Property other than driverclass needs a Value, since Properties rejects null
          // values.
          props.put(name, prop.getAttributeValue("Value"));
        }
      }
    }
    return new JDBCDataProviderHelper(url, props, driverClass);
  }

  /**
   * Reads a ServerQuery Table element: its text is a table name, or a query in parentheses.
   */
  public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
  {
    // ServerQuery and its Table child are required.
    Element table = layerElement.getChild("ServerQuery").getChild("Table");
    String text = table.getTextTrim();
    String useQuotes = table.getAttributeValue("UseQuotes");
    // Only "true", in any case, turns quoting on; a missing UseQuotes gives false.
    boolean quotes = useQuotes != null && Boolean.valueOf(useQuotes).booleanValue();
    // Text in parentheses is a query, e.g. "(select * from t)" gives the query "select * from t";
    // Owner is read only for tables.
    if (text.startsWith("(") && text.endsWith(")"))
    {
      return new JDBCTableDescHelper(text.substring(1, text.length() - 1).trim(), quotes);
    }
    return new JDBCTableDescHelper(text, quotes, table.getAttributeValue("Owner"));
  }

  public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
  {
    JDBCDataProviderHelper helper = (JDBCDataProviderHelper) dpHelper;
    Properties props = new Properties();
    if (helper.getConnectionProperties() != null)
    {
      // Copied, so adding driverclass below leaves the helper's own properties unchanged.
      props.putAll(helper.getConnectionProperties());
    }
    if (helper.getDriverClass() != null)
    {
      props.setProperty(DRIVER_CLASS, helper.getDriverClass());
    }
    // User and password travel as ordinary properties, so Username and Password are passed as
    // null.
    return MapCommonElements.createConnection(addRemoteUrl(helper.getURL(), dpRef), null, null, props);
  }

  /**
   * Writes a ServerQuery Table element: the table name, or the query in parentheses.
   */
  public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
  {
    JDBCTableDescHelper tdh = (JDBCTableDescHelper) tableDescHelper;
    Element table = new Element("Table");
    if (tdh.isQuery())
    {
      // Parentheses let createTableDescHelper tell the query from a table name on reading.
      table.addContent("(" + tdh.getQuery() + ")");
    }
    else
    {
      table.addContent(tdh.getTableName());
      if (tdh.getOwner() != null)
      {
        table.addAttribute("Owner", tdh.getOwner());
      }
    }
    // Always written, so reading back restores false as well as true.
    table.addAttribute("UseQuotes", tdh.isUseQuotes() ? "true" : "false");
    return new Element("ServerQuery").addContent(table);
  }
}
