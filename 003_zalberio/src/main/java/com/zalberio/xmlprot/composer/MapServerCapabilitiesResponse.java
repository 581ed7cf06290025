/*
 * Builds the reply to a server capabilities request: build wraps the capabilities element made for
 * the stored name in a ResponseEnvelope root, and getDocType supplies the matching DTD
 * declaration.
 */
package com.zalberio.xmlprot.composer;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * This class generates a response for a <code>MapServerCapabilitiesRequest</code>
 **/

public class MapServerCapabilitiesResponse extends JDOMComposer {

	private static final DocType docType = new DocType("ResponseEnvelope", "MI_XML_Protocol_MapServerCapabilitiesRequest_4_0.dtd");
	private String name;

	public MapServerCapabilitiesResponse() {
	}

	public MapServerCapabilitiesResponse(String name) {
		this.name = name;
	}

	public Element build() throws Exception {
		Element mapServerCapabilitiesResponse = MapCommonElements.createMapServerCapabilitiesResponse(name);
		return new Element("ResponseEnvelope").addContent(mapServerCapabilitiesResponse);
	}

	public DocType getDocType() {
		// A clone is returned so callers cannot alter the shared static DocType.
		return (DocType)docType.clone();
	}

}
