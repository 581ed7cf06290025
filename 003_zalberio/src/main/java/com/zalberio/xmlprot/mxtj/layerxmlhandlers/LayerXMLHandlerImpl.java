package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;

import org.jdom.Element;

/**
 * Base of the layer XML handlers: the Layer forms of the writers, and the handling of the
 * "remote=" parameter that a Connection Url carries when its data is reached through a
 * map servlet, e.g. "tab:/data/world.tab?remote=http://host/mapxtreme/servlet".
 */
public abstract class LayerXMLHandlerImpl implements LayerXMLHandler
{
    /**
     * The value runs from here to the next '&' or to the end of the Url.
     */
    private static final String REMOTE_PARAM = "remote=";
    private static final char SCHEME_SEPARATOR = ':';

    public Element createConnectionElement(Layer layer) throws Exception
    {
        DataProviderRef dpRef = layer.getDataProviderRef();
        // The layer's reference gives both the helper and the servlet URL.
        return createConnectionElement(dpRef, dpRef.getDataProviderHelper());
    }

    public Element createQueryElement(Layer layer) throws Exception
    {
        return createQueryElement(layer.getTableDescHelper());
    }

    /**
     * Appends the servlet URL of a remote reference to a Connection Url as "?remote=...";
     * a local reference (no URL) leaves the Url as it is.
     */
    public static String addRemoteUrl(String url, DataProviderRef dpRef)
    {
        String remote = (dpRef == null) ? null : dpRef.getURLString();
        if (remote == null)
        {
            return url;
        }
        return url + (url.indexOf('?') == -1 ? "?" : "&") + REMOTE_PARAM + remote;
    }

    /**
     * Gets the servlet URL from the "remote=" parameter of a Connection Url, or null.
     */
    public static String getRemoteUrl(Element connectionElement)
    {
        String url = connectionElement.getChildText("Url");
        // A missing Url gives null.
        int start = (url == null) ? -1 : url.indexOf(REMOTE_PARAM);
        if (start == -1)
        {
            return null;
        }
        // Ends at the next '&', so the parameter may stand among others.
        int end = url.indexOf('&', start);
        return (end == -1) ? url.substring(start + REMOTE_PARAM.length())
                           : url.substring(start + REMOTE_PARAM.length(), end);
    }

    /**
     * Takes the "remote=" parameter, with its separator, out of the Url of a Connection element.
     */
    public static void stripOffRemoteUrl(Element connectionElement)
    {
        Element urlElement = connectionElement.getChild("Url");
        if (urlElement == null)
        {
            return;
        }
        String url = urlElement.getText();
        int start = url.indexOf(REMOTE_PARAM);
        if (start == -1)
        {
            return;
        }
        int end = url.indexOf('&', start);
        String rest = (end == -1) ? "" : url.substring(end + 1);
        String head = url.substring(0, start);
        // drop the '?' or '&' that stood before the parameter
        if (head.endsWith("?") || head.endsWith("&"))
        {
            if (rest.length() > 0)
            {
                head = head + rest;
            }
            else
            {
                head = head.substring(0, head.length() - 1);
            }
        }
        else
        {
            head = head + rest;
        }
        urlElement.setText(head);
    }

    /**
     * Gets the protocol of a Connection element: the Url text before the first ':'.
     */
    public static String getProtocol(Element connectionElement)
    {
        String url = connectionElement.getChildText("Url");
        // The Url must hold ':', e.g. "oraso:..." gives "oraso"; without one, substring throws
        // StringIndexOutOfBoundsException.
        return url.substring(0, url.indexOf(SCHEME_SEPARATOR));
    }

    /**
     * Creates the reference through which a layer reaches its helper: a servlet reference when
     * the Connection Url names a remote server, otherwise a local one.
     */
    public static DataProviderRef createDpRef(DataProviderHelper helper, Element connectionElement) throws Exception
    {
        // A remote parameter selects a servlet reference; otherwise the helper is used locally.
        String remoteUrl = getRemoteUrl(connectionElement);
        if (remoteUrl != null)
        {
            return new MapXtremeDataProviderRef(helper, remoteUrl);
        }
        return new LocalDataProviderRef(helper);
    }
}
