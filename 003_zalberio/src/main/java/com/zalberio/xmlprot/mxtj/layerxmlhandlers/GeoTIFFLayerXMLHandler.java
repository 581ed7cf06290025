package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.geotiff.GeoTIFFDataProvider;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;

import org.jdom.Element;

/**
 * Reads and writes the XML of a GeoTIFF layer. The Connection Url is "geotiff:", followed by a
 * "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the GeoTIFF file by its URL, e.g. "file:/data/image.tif".
 */
public class GeoTIFFLayerXMLHandler extends RasterFileLayerXMLHandler
{
    public GeoTIFFLayerXMLHandler()
    {
        // The Connection Url protocol of GeoTIFF layers.
        super("geotiff:");
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        // The Connection element is not read; each call gives a new provider.
        return new GeoTIFFDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new GeoTIFFDataProviderHelper();
    }

    /**
     * fileUrl names the GeoTIFF file, as in "file:/data/image.tif".
     */
    protected TableDescHelper createFileTableDescHelper(String fileUrl) throws Exception
    {
        return new GeoTIFFTableDescHelper(fileUrl);
    }
}
