package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.nwgrid.NWGridDataProvider;
import com.zalberio.dp.nwgrid.NWGridDataProviderHelper;
import com.zalberio.dp.nwgrid.NWGridTableDescHelper;

import org.jdom.Element;

/**
 * Reads and writes the XML of a Northwood grid layer. The Connection Url is "nwgrid:", followed
 * by a "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the TAB file of the Northwood grid by its URL, e.g. "file:/data/relief.tab".
 */
public class NwGridLayerXMLHandler extends RasterFileLayerXMLHandler
{
    public NwGridLayerXMLHandler()
    {
        // The Connection Url protocol of Northwood grid layers.
        super("nwgrid:");
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        // The Connection element is not read; each call gives a new provider.
        return new NWGridDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new NWGridDataProviderHelper();
    }

    /**
     * fileUrl names the TAB file of the grid, as in "file:/data/relief.tab".
     */
    protected TableDescHelper createFileTableDescHelper(String fileUrl) throws Exception
    {
        return new NWGridTableDescHelper(fileUrl);
    }
}
