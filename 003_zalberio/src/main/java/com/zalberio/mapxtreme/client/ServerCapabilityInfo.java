package com.zalberio.mapxtreme.client;

import org.jdom.Element;

/**
 * What a server tells of itself in its ServerCapabilitiesResponse: the XML encoding
 * it prefers for the documents it is sent.
 */
final class ServerCapabilityInfo {

    private final String xmlEncoding;

    private ServerCapabilityInfo(String xmlEncoding)
    {
        this.xmlEncoding = xmlEncoding;
    }

    /**
     * Reads a ServerCapabilitiesResponse element; a response without an XMLEncoding
     * child stands for UTF-8, the encoding the request itself is sent in.
     */
    static ServerCapabilityInfo valueOf(Element serverCapabilitiesResponse)
    {
        // getChildTextTrim returns null only when the child is absent; an empty XMLEncoding gives
        // an empty string, which is kept.
        String encoding = serverCapabilitiesResponse.getChildTextTrim("XMLEncoding");
        return new ServerCapabilityInfo(encoding != null ? encoding : "UTF-8");
    }

    String getXmlEcoding()
    {
        return xmlEncoding;
    }
}
