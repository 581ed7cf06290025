/*
 * Asks a MapXtreme servlet for its capabilities and caches the XML encoding it reports, keyed by
 * URL, so later requests can be written in that encoding. getXMLEncoding checks the cache and
 * calls fetchCapability only on a miss. fetchCapability posts a ServerCapabilitiesRequest, parses
 * the reply and builds the info from its ServerCapabilitiesResponse element.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.ServerCapabilitiesRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Interrogates the server for its capabilities.
 */
public final class ServerCapability {
    private static final boolean debugEnabled = false;	
	/**
	 * Keyed by the servlet URL string exactly as passed in. Entries are never removed here.
	 */
	private static final HashMap encodingCache = new HashMap(11);
    
    private ServerCapability()
    {
    }
    
    public static final String getXMLEncoding(String url) throws Exception
    {
    	ServerCapabilityInfo info = (ServerCapabilityInfo)encodingCache.get(url);
    	// A miss, including the first call for a URL, costs a network round trip. If the fetch
    	// throws, nothing is cached and the next call tries again.
    	if (info == null)
    	{
    		info = fetchCapability(url);
    		encodingCache.put(url, info);
    	}
    	return info.getXmlEcoding();
    }
    
    private static final ServerCapabilityInfo fetchCapability(String url) throws Exception
    {
    	XmlProtocolConnection connection = new XmlProtocolConnection(url,
    											"ServerCapabilitiesRequest",
    											"MI_XML_Protocol_MapServerCapabilitiesRequest_4_0");
		OutputStream s = connection.getOutputStream();
		// The request is written as UTF-8 because the server's own encoding is not yet known.
		new ServerCapabilitiesRequest().toStream(s,"UTF-8",false,true);
		s.close();	
		Document d;
		InputStream is = connection.getInputStream();
		try
		{
			d = XMLUtils.createSAXBuilder(false).build(is);
		}
		catch (JDOMException je)
		{
			throw new MapXtremeRuntimeException(je,"Unable to get server encoding.");	
		}

		is.close();
		Element e = d.getRootElement().getChild("ServerCapabilitiesResponse");
		
		// With no response element, the server sent a fault instead, and its fault message element
		// goes into the exception text.
		if (e == null)
		{
			throw new RuntimeException("Error getting server capabilities:" + d.getRootElement().getChild("ServerCapabilitiesFaultResponse").getChild("FaultMessage"));
		}
    	return ServerCapabilityInfo.valueOf(e);
    }
}
