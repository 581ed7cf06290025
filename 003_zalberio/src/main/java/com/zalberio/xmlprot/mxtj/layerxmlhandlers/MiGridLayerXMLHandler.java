package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.migrid.MIGridDataProvider;
import com.zalberio.dp.migrid.MIGridDataProviderHelper;
import com.zalberio.dp.migrid.MIGridTableDescHelper;

import org.jdom.Element;

/**
 * Reads and writes the XML of a MI grid layer. The Connection Url is "migrid:", followed by a
 * "?remote=" parameter when the data is reached through a server; the ServerQuery Table names
 * the MI grid file by its URL, e.g. "file:/data/relief.mig".
 */
public class MiGridLayerXMLHandler extends RasterFileLayerXMLHandler
{
    public MiGridLayerXMLHandler()
    {
        // The Connection Url protocol of MI grid layers.
        super("migrid:");
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        // The Connection element is not read; each call gives a new provider.
        return new MIGridDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new MIGridDataProviderHelper();
    }

    /**
     * fileUrl names the MI grid file, as in "file:/data/relief.mig".
     */
    protected TableDescHelper createFileTableDescHelper(String fileUrl) throws Exception
    {
        return new MIGridTableDescHelper(fileUrl);
    }
}
