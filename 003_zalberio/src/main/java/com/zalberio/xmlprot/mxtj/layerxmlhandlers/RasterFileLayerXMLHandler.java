package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import org.jdom.Element;

/**
 * Base of the handlers of layers drawn from one raster file (GeoTIFF, MI grid, Northwood
 * grid). The Connection Url is the protocol prefix, e.g. "geotiff:", followed by a "?remote="
 * parameter when the data is reached through a server; the ServerQuery Table names the file by
 * its URL.
 */
public abstract class RasterFileLayerXMLHandler extends LayerXMLHandlerImpl
{
    /**
     * The protocol prefix alone, e.g. "geotiff:", makes the connection Url; no directory follows
     * it.
     */
    private final String prefix;

    protected RasterFileLayerXMLHandler(String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * Creates the table description helper of the file named by its URL.
     */
    protected abstract TableDescHelper createFileTableDescHelper(String fileUrl) throws Exception;

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        // A layer element without a ServerQuery child fails here with a NullPointerException.
        return createFileTableDescHelper(serverQuery.getChildTextTrim("Table"));
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
        return MapCommonElements.createConnection(addRemoteUrl(prefix, dpRef), null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        Element serverQuery = new Element("ServerQuery");
        // Only the file URL is written, which is what createTableDescHelper reads back from Table.
        serverQuery.addContent(MapCommonElements.createTable(tableDescHelper.getTableName(), null, false));
        return serverQuery;
    }
}
