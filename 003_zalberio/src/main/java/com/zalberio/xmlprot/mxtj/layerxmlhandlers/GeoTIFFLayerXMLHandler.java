package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.geotiff.GeoTIFFDataProvider;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import org.jdom.Element;

/**
 * Reads and writes the XML of a GeoTIFF layer. The Connection Url is "geotiff:", followed by a
 * "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the GeoTIFF file by its URL, e.g. "file:/data/image.tif".
 */
public class GeoTIFFLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String PREFIX = "geotiff:";

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return new GeoTIFFDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new GeoTIFFDataProviderHelper();
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        return new GeoTIFFTableDescHelper(serverQuery.getChildTextTrim("Table"));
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
