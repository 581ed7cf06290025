/*
 * Turns the Connection and ServerQuery elements of a shape layer into a data provider, its helper
 * and a ShapeTableDescHelper, and turns a helper and table description back into those elements.
 * The directory travels in the Url: getDirectory reads it after the prefix, and
 * createConnectionElement writes the prefix plus the directory, with addRemoteUrl appending
 * "?remote=..." for a remote reference, which getDirectory cuts off again. The coordinate system
 * and the charset are optional on both sides: each reader leaves null when its element is missing,
 * and each writer adds its element only when the value is not null.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.shape.ShapeDataProvider;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Properties;

import org.jdom.Element;

/**
 * Reads and writes the XML of a shape layer. The Connection Url is "shape:" followed by the
 * directory of the tables. The ServerQuery names the .shp file in Table and holds the
 * coordinate system of the table, which a shape file does not carry, and optionally the
 * character set of the .dbf file as the property "charset".
 */
public class ShapeLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String SHAPE_PREFIX = "shape:";
    private static final String CHARSET = "charset";

    /**
     * The provider and the helper are both built from the directory alone; nothing else in the
     * Connection is read.
     */
    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return new ShapeDataProvider(getDirectory(connectionElement));
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new ShapeDataProviderHelper(getDirectory(connectionElement));
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        // The Table text is trimmed, so whitespace around it in the XML does not reach the file
        // name.
        String tableName = serverQuery.getChildTextTrim("Table");
        CoordSys coordSys = null;
        Element csElement = serverQuery.getChild(CoordSysXMLCreator.COORDINATEREFERENCESYSTEM);
        if (csElement != null)
        {
            coordSys = CoordSysXMLCreator.createCoordSys(csElement);
        }
        String charSet = null;
        Element propertySet = serverQuery.getChild("PropertySet");
        // Every Property is scanned; when several are named "charset" the last one's Value wins,
        // and other names, or a missing Name, are skipped.
        if (propertySet != null)
        {
            for (Object o : propertySet.getChildren("Property"))
            {
                Element property = (Element) o;
                if (CHARSET.equals(property.getAttributeValue("Name")))
                {
                    charSet = property.getAttributeValue("Value");
                }
            }
        }
        return new ShapeTableDescHelper(tableName, coordSys, charSet);
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
        // The helper must be a ShapeDataProviderHelper; any other helper fails here with a
        // ClassCastException.
        ShapeDataProviderHelper helper = (ShapeDataProviderHelper) dpHelper;
        return MapCommonElements.createConnection(addRemoteUrl(SHAPE_PREFIX + helper.getDirectory(), dpRef), null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        ShapeTableDescHelper helper = (ShapeTableDescHelper) tableDescHelper;
        // Children go in the order Table, coordinate system, property set; the reader finds each
        // by name.
        Element serverQuery = new Element("ServerQuery");
        serverQuery.addContent(MapCommonElements.createTable(helper.getTableName(), null, false));
        if (helper.getCoordSys() != null)
        {
            serverQuery.addContent(CoordSysXMLCreator.createXML(helper.getCoordSys()));
        }
        if (helper.getCharSet() != null)
        {
            Properties props = new Properties();
            props.setProperty(CHARSET, helper.getCharSet());
            serverQuery.addContent(MapCommonElements.createPropertySet(props));
        }
        return serverQuery;
    }

    /**
     * The directory is the Url text after "shape:", without any "?remote=" parameter.
     */
    private static String getDirectory(Element connectionElement)
    {
        String url = connectionElement.getChildText("Url");
        String dir = url.substring(SHAPE_PREFIX.length());
        int remote = dir.indexOf("?remote=");
        if (remote != -1)
        {
            dir = dir.substring(0, remote);
        }
        return dir;
    }
}
