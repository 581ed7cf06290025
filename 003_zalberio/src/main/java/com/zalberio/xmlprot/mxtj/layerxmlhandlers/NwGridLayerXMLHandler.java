package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.nwgrid.NWGridDataProvider;
import com.zalberio.dp.nwgrid.NWGridDataProviderHelper;
import com.zalberio.dp.nwgrid.NWGridTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import org.jdom.Element;

/**
 * Reads and writes the XML of a Northwood grid layer. The Connection Url is "nwgrid:", followed
 * by a "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the TAB file of the Northwood grid by its URL, e.g. "file:/data/relief.tab".
 */
public class NwGridLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String PREFIX = "nwgrid:";

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return new NWGridDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new NWGridDataProviderHelper();
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        return new NWGridTableDescHelper(serverQuery.getChildTextTrim("Table"));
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
