/*
 * Builds a server capabilities request: a ServerCapabilitiesRequest element inside a
 * RequestEnvelope root, with a cloned DocType naming the same DTD as the response.
 */
package com.zalberio.xmlprot.composer;

import org.jdom.DocType;
import org.jdom.Element;

/** This class generates a Request to obtain a description of the server's capabilities.
*/
public class ServerCapabilitiesRequest extends JDOMComposer {
	private static final DocType docType = new DocType("RequestEnvelope", "MI_XML_Protocol_MapServerCapabilitiesRequest_4_0.dtd");

	private boolean xmlEncoding;

	public ServerCapabilitiesRequest() {
		// The setter is private and called only here, so every request carries
		// GetXMLEncoding="true".
		setXmlEncoding(true);
	}

	private void setXmlEncoding(boolean xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public Element build() throws Exception {
		Element ServerCapabilitiesRequest = new Element("ServerCapabilitiesRequest");
		if (xmlEncoding) {
			ServerCapabilitiesRequest.addAttribute("GetXMLEncoding", "true");
		}
		return new Element("RequestEnvelope").addContent(ServerCapabilitiesRequest);
	}

	public DocType getDocType() {
		return (DocType)docType.clone();
	}

}
