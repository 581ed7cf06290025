package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProvider;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderTableDescHelper;
import com.zalberio.xmlprot.composer.LabelXMLHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.net.URL;
import java.util.Properties;

import org.jdom.Element;

/**
 * Reads and writes the XML of a GlobeXplorer ImageBuilder layer. The Connection Url is "gex:",
 * the protocol the data provider registers, followed by a "?remote=" parameter when the data is
 * reached through a server; the image and metadata server URLs are Properties of the Connection.
 * The ServerQuery Table names the table; the client, application and user ids and the layer
 * stack are Properties of the ServerQuery, and its CoordinateReferenceSystem names the EPSG code
 * the servers are asked for.
 */
public class ImageBuilderLayerXMLHandler extends LayerXMLHandlerImpl
{
    /**
     * Passed to addRemoteUrl, which may append the "?remote=" parameter.
     */
    private static final String GEX_PREFIX = "gex:";
    /**
     * These keys are used both for writing and for reading, so renaming one stops existing XML
     * from being read.
     */
    private static final String IMAGE_URL = "imageurl";
    private static final String METADATA_URL = "metadataurl";
    private static final String CLIENT_ID = "clientid";
    private static final String APP_ID = "appid";
    private static final String USER_ID = "userid";
    private static final String LAYER_STACK = "layerstack";

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        // Built through createDataProviderHelper, so a connection missing either URL property
        // fails there.
        ImageBuilderDataProviderHelper helper = (ImageBuilderDataProviderHelper) createDataProviderHelper(connectionElement);
        return new ImageBuilderDataProvider(helper.getImageUrl(), helper.getMetadataUrl());
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        Properties props = LabelXMLHelper.getProperties(connectionElement.getChild("PropertySet"));
        // A missing property gives null, and new URL(null) throws MalformedURLException.
        return new ImageBuilderDataProviderHelper(new URL(props.getProperty(IMAGE_URL)),
                                                  new URL(props.getProperty(METADATA_URL)));
    }

    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
    {
        Element serverQuery = layerElement.getChild("ServerQuery");
        Properties props = LabelXMLHelper.getProperties(serverQuery.getChild("PropertySet"));
        // the servers take an EPSG code, so the code and its code space are read back as they
        // were written, as the wizard reads "EPSG:4326"
        Element id = serverQuery.getChild(CoordSysXMLCreator.COORDINATEREFERENCESYSTEM).getChild("Identifier");
        CoordSys coordSys = CoordSysFactory.createCoordSys(id.getChildText("code"), id.getChildText("codeSpace"));
        // Table text is trimmed; an absent user id reads as null; a missing or non-numeric layer
        // stack throws NumberFormatException.
        return new ImageBuilderTableDescHelper(serverQuery.getChildTextTrim("Table"),
                                               props.getProperty(CLIENT_ID),
                                               props.getProperty(APP_ID),
                                               props.getProperty(USER_ID),
                                               Integer.parseInt(props.getProperty(LAYER_STACK)),
                                               coordSys);
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
        ImageBuilderDataProviderHelper helper = (ImageBuilderDataProviderHelper) dpHelper;
        Properties props = new Properties();
        props.setProperty(IMAGE_URL, helper.getImageUrl().toString());
        props.setProperty(METADATA_URL, helper.getMetadataUrl().toString());
        // Only the URL and the property set are given; the other connection parts are null.
        return MapCommonElements.createConnection(addRemoteUrl(GEX_PREFIX, dpRef), null, null, props);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        ImageBuilderTableDescHelper tdh = (ImageBuilderTableDescHelper) tableDescHelper;
        Element serverQuery = new Element("ServerQuery");
        serverQuery.addContent(MapCommonElements.createTable(tdh.getTableName(), null, false));
        Element id = new Element("Identifier");
        // Code and codeSpace are written as the children that createTableDescHelper reads back.
        id.addContent(new Element("code").addContent(tdh.getCoordSys().getCode()));
        id.addContent(new Element("codeSpace").addContent(tdh.getCoordSys().getCodeSpace()));
        serverQuery.addContent(new Element(CoordSysXMLCreator.COORDINATEREFERENCESYSTEM).addContent(id));
        Properties props = new Properties();
        // Properties rejects null values, so the client and app ids must be set or this throws
        // NullPointerException.
        props.setProperty(CLIENT_ID, tdh.getClientId());
        props.setProperty(APP_ID, tdh.getAppId());
        // no user id leaves the uid parameter out of the requests
        if (tdh.getUserId() != null)
        {
            props.setProperty(USER_ID, tdh.getUserId());
        }
        // Written as decimal text so that Integer.parseInt can read it back.
        props.setProperty(LAYER_STACK, String.valueOf(tdh.getLayerStack()));
        serverQuery.addContent(MapCommonElements.createPropertySet(props));
        return serverQuery;
    }
}
