package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.Layer;

import org.jdom.Element;

/**
 * Reads and writes the Connection and query elements of a layer for one kind of data provider.
 * The registry {@link LayerXMLHandlerRegistry} maps protocols and helper classes to handlers.
 */
public interface LayerXMLHandler
{
    /**
     * Creates the data provider described by a Connection element.
     */
    public DataProvider createDataProvider(Element connectionElement) throws Exception;

    /**
     * Creates the data provider helper described by a Connection element.
     */
    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception;

    /**
     * Creates the table description helper from a layer element holding the query.
     */
    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception;

    /**
     * Writes the Connection element for a helper reached through the given reference.
     */
    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception;

    /**
     * Writes the Connection element of a layer.
     */
    public Element createConnectionElement(Layer layer) throws Exception;

    /**
     * Writes the query element (ServerQuery or ClientQuery) for a table description helper.
     */
    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception;

    /**
     * Writes the query element of a layer.
     */
    public Element createQueryElement(Layer layer) throws Exception;
}
