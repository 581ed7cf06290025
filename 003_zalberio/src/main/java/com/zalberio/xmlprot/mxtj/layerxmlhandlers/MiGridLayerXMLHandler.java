package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.migrid.MIGridDataProvider;
import com.zalberio.dp.migrid.MIGridDataProviderHelper;
import com.zalberio.dp.migrid.MIGridTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import org.jdom.Element;

/**
 * Reads and writes the XML of a MapInfo grid layer. The Connection Url is "migrid:", followed by a
 * "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the MapInfo grid file by its URL, e.g. "file:/data/relief.mig".
 */
public class MiGridLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String PREFIX = "migrid:";

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return new MIGridDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new MIGridDataProviderHelper();
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        return new MIGridTableDescHelper(serverQuery.getChildTextTrim("Table"));
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
        return MapCommonElements.createConnection(addRemoteUrl(PREFIX, dpRef), null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        Element serverQuery = new Element("ServerQuery");
        serverQuery.addContent(MapCommonElements.createTable(tableDescHelper.getTableName(), null, false));
        return serverQuery;
    }
}
