/*
 * Checks how LayerXMLHandlerImpl handles a Connection element's Url, where a remote parameter
 * names a server. It also checks the registry's lookup of handlers by protocol.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.util.MapXtremeRuntimeException;

import org.jdom.Element;
import org.junit.Test;

public class LayerXMLHandlerImplTest
{
    private static Element connection(String url)
    {
        return new Element("Connection").addContent(new Element("Url").addContent(url));
    }

    @Test
    public void readsAndStripsTheRemoteServerOfAConnection()
    {
        // The protocol is the text before the first colon, and the remote URL is the value of
        // remote after the ?.
        Element c = connection("tab:/data/world?remote=http://host/mapxtreme/servlet");
        assertEquals("tab", LayerXMLHandlerImpl.getProtocol(c));
        assertEquals("http://host/mapxtreme/servlet", LayerXMLHandlerImpl.getRemoteUrl(c));
        // Stripping rewrites the Url in place and drops the ? when remote was the only parameter.
        LayerXMLHandlerImpl.stripOffRemoteUrl(c);
        assertEquals("tab:/data/world", c.getChildText("Url"));
        assertNull(LayerXMLHandlerImpl.getRemoteUrl(c));
    }

    @Test
    public void keepsTheOtherParametersWhenStripping()
    {
        // Whether remote comes first or last, its & joint goes with it and the other parameters
        // stay.
        Element c = connection("shape:/d?remote=http://h/s&charset=UTF-8");
        LayerXMLHandlerImpl.stripOffRemoteUrl(c);
        assertEquals("shape:/d?charset=UTF-8", c.getChildText("Url"));
        Element d = connection("shape:/d?charset=UTF-8&remote=http://h/s");
        LayerXMLHandlerImpl.stripOffRemoteUrl(d);
        assertEquals("shape:/d?charset=UTF-8", d.getChildText("Url"));
    }

    @Test
    public void handlersAreFoundByProtocolAndUnknownProtocolsAreRejected() throws Exception
    {
        assertTrue(LayerXMLHandlerRegistry.getLayerXMLHandler("shape") instanceof ShapeLayerXMLHandler);
        assertTrue(LayerXMLHandlerRegistry.getLayerXMLHandler("tab") instanceof TABLayerXMLHandler);
        try
        {
            LayerXMLHandlerRegistry.getLayerXMLHandler("nosuch");
            // This error is not caught by the catch below, so it fails the test.
            throw new AssertionError("an unknown protocol was accepted");
        }
        catch (MapXtremeRuntimeException expected)
        {
            assertTrue(expected.getMessage().indexOf("nosuch") != -1);
        }
    }
}
