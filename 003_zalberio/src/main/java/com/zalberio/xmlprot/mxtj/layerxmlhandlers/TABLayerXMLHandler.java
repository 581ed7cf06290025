/*
 * Maps the Connection and ServerQuery elements of a TAB layer to a data provider, a helper and a
 * TABTableDescHelper, and back. The provider comes from TABDataProviderFactory rather than a
 * constructor, keyed by the directory that getDirectory reads from the Url. The writer rebuilds
 * the Url as "tab:" plus the helper's directory, with any remote parameter appended by
 * addRemoteUrl, which getDirectory later cuts off.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.tab.TABDataProviderFactory;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import org.jdom.Element;

/**
 * Reads and writes the XML of a TAB layer. The Connection Url is "tab:" followed by the
 * directory of the tables, e.g. "tab:/data/maps"; the ServerQuery Table names the TAB file,
 * e.g. "world.tab".
 */
public class TABLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String TAB_PREFIX = "tab:";

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return TABDataProviderFactory.getDataProvider(getDirectory(connectionElement));
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new TABDataProviderHelper(getDirectory(connectionElement));
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        // The trimmed Table text is the TAB file name, relative to the directory in the Connection
        // Url.
        return new TABTableDescHelper(serverQuery.getChildTextTrim("Table"));
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
        // The helper must be a TABDataProviderHelper; any other type fails at this cast.
        TABDataProviderHelper helper = (TABDataProviderHelper) dpHelper;
        return MapCommonElements.createConnection(addRemoteUrl(TAB_PREFIX + helper.getDirectory(), dpRef), null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        Element serverQuery = new Element("ServerQuery");
        serverQuery.addContent(MapCommonElements.createTable(tableDescHelper.getTableName(), null, false));
        return serverQuery;
    }

    /**
     * The directory is the Url text after "tab:", without any "?remote=" parameter.
     */
    private static String getDirectory(Element connectionElement)
    {
        String url = connectionElement.getChildText("Url");
        String dir = url.substring(TAB_PREFIX.length());
        int remote = dir.indexOf("?remote=");
        if (remote != -1)
        {
            dir = dir.substring(0, remote);
        }
        return dir;
    }
}
