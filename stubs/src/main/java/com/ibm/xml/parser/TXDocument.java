/*
 * Stand-in for com.ibm.xml.parser.TXDocument of IBM's XML parser (XML4J), which no package
 * registry serves: a DOM Document handed on to a JAXP (javax.xml.parsers) document, with the
 * XML4J calls the program makes.
 */
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Each DOM call goes to the wrapped JAXP document, so nodes made here are owned by it. Their
 * getOwnerDocument(), and getParentNode() of a top-level child, give that inner document rather
 * than this TXDocument, whereas in DOM they give the document itself.
 */
public class TXDocument implements Document
{
	private Document document;

	public TXDocument()
	{
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes this document stand for a parsed JAXP document (used by the stand-in parsers).
	 */
	public void setDocument(Document parsed)
	{
		// Nodes made before this call stay owned by the earlier document.
		document = parsed;
	}

	/**
	 * @return a text node, or null when the factory makes none for this text
	 */
	public TXText createTextNode(String data, boolean literal)
	{
		// In this stub the text is always wrapped, never null, and literal is ignored. Only a
		// subclass that overrides this method gives the null that Parser checks for, and the
		// one-argument createTextNode returns an unwrapped JAXP node.
		return new TXText(document.createTextNode(data));
	}

	/**
	 * @return a text node, or null when the factory makes none for this text
	 */
	public TXText createTextNode(char[] buffer, int start, int len, boolean literal)
	{
		return createTextNode(new String(buffer, start, len), literal);
	}

	/**
	 * Writes the document as indented XML.
	 */
	public void printWithFormat(Writer out) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(document), new StreamResult(out));
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public DocumentType getDoctype()
	{
		return document.getDoctype();
	}

	public DOMImplementation getImplementation()
	{
		return document.getImplementation();
	}

	public Element getDocumentElement()
	{
		return document.getDocumentElement();
	}

	public Element createElement(String tagName)
	{
		return document.createElement(tagName);
	}

	public DocumentFragment createDocumentFragment()
	{
		return document.createDocumentFragment();
	}

	public Text createTextNode(String data)
	{
		return document.createTextNode(data);
	}

	public Comment createComment(String data)
	{
		return document.createComment(data);
	}

	public CDATASection createCDATASection(String data)
	{
		return document.createCDATASection(data);
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data)
	{
		return document.createProcessingInstruction(target, data);
	}

	public Attr createAttribute(String name)
	{
		return document.createAttribute(name);
	}

	public EntityReference createEntityReference(String name)
	{
		return document.createEntityReference(name);
	}

	public NodeList getElementsByTagName(String tagname)
	{
		return document.getElementsByTagName(tagname);
	}

	public Node importNode(Node importedNode, boolean deep)
	{
		return document.importNode(importedNode, deep);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName)
	{
		return document.createElementNS(namespaceURI, qualifiedName);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName)
	{
		return document.createAttributeNS(namespaceURI, qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
		return document.getElementsByTagNameNS(namespaceURI, localName);
	}

	public Element getElementById(String elementId)
	{
		return document.getElementById(elementId);
	}

	public String getInputEncoding()
	{
		return document.getInputEncoding();
	}

	public String getXmlEncoding()
	{
		return document.getXmlEncoding();
	}

	public boolean getXmlStandalone()
	{
		return document.getXmlStandalone();
	}

	public void setXmlStandalone(boolean xmlStandalone)
	{
		document.setXmlStandalone(xmlStandalone);
	}

	public String getXmlVersion()
	{
		return document.getXmlVersion();
	}

	public void setXmlVersion(String xmlVersion)
	{
		document.setXmlVersion(xmlVersion);
	}

	public boolean getStrictErrorChecking()
	{
		return document.getStrictErrorChecking();
	}

	public void setStrictErrorChecking(boolean strictErrorChecking)
	{
		document.setStrictErrorChecking(strictErrorChecking);
	}

	public String getDocumentURI()
	{
		return document.getDocumentURI();
	}

	public void setDocumentURI(String documentURI)
	{
		document.setDocumentURI(documentURI);
	}

	public Node adoptNode(Node source)
	{
		return document.adoptNode(source);
	}

	public DOMConfiguration getDomConfig()
	{
		return document.getDomConfig();
	}

	public void normalizeDocument()
	{
		document.normalizeDocument();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName)
	{
		return document.renameNode(n, namespaceURI, qualifiedName);
	}

	public String getNodeName()
	{
		return document.getNodeName();
	}

	public String getNodeValue()
	{
		return document.getNodeValue();
	}

	public void setNodeValue(String nodeValue)
	{
		document.setNodeValue(nodeValue);
	}

	public short getNodeType()
	{
		return document.getNodeType();
	}

	public Node getParentNode()
	{
		return document.getParentNode();
	}

	public NodeList getChildNodes()
	{
		return document.getChildNodes();
	}

	public Node getFirstChild()
	{
		return document.getFirstChild();
	}

	public Node getLastChild()
	{
		return document.getLastChild();
	}

	public Node getPreviousSibling()
	{
		return document.getPreviousSibling();
	}

	public Node getNextSibling()
	{
		return document.getNextSibling();
	}

	public NamedNodeMap getAttributes()
	{
		return document.getAttributes();
	}

	public Document getOwnerDocument()
	{
		return document.getOwnerDocument();
	}

	public Node insertBefore(Node newChild, Node refChild)
	{
		return document.insertBefore(newChild, refChild);
	}

	public Node replaceChild(Node newChild, Node oldChild)
	{
		return document.replaceChild(newChild, oldChild);
	}

	public Node removeChild(Node oldChild)
	{
		return document.removeChild(oldChild);
	}

	public Node appendChild(Node newChild)
	{
		return document.appendChild(newChild);
	}

	public boolean hasChildNodes()
	{
		return document.hasChildNodes();
	}

	/**
	 * Gives a copy of the wrapped JAXP document, not a TXDocument.
	 */
	public Node cloneNode(boolean deep)
	{
		return document.cloneNode(deep);
	}

	public void normalize()
	{
		document.normalize();
	}

	public boolean isSupported(String feature, String version)
	{
		return document.isSupported(feature, version);
	}

	public String getNamespaceURI()
	{
		return document.getNamespaceURI();
	}

	public String getPrefix()
	{
		return document.getPrefix();
	}

	public void setPrefix(String prefix)
	{
		document.setPrefix(prefix);
	}

	public String getLocalName()
	{
		return document.getLocalName();
	}

	public boolean hasAttributes()
	{
		return document.hasAttributes();
	}

	public String getBaseURI()
	{
		return document.getBaseURI();
	}

	public short compareDocumentPosition(Node other)
	{
		return document.compareDocumentPosition(other);
	}

	public String getTextContent()
	{
		return document.getTextContent();
	}

	public void setTextContent(String textContent)
	{
		document.setTextContent(textContent);
	}

	/**
	 * Compares against the wrapped document, so isSameNode(this) is false, whereas DOM holds a
	 * node to be the same node as itself.
	 */
	public boolean isSameNode(Node other)
	{
		return document.isSameNode(other);
	}

	public String lookupPrefix(String namespaceURI)
	{
		return document.lookupPrefix(namespaceURI);
	}

	public boolean isDefaultNamespace(String namespaceURI)
	{
		return document.isDefaultNamespace(namespaceURI);
	}

	public String lookupNamespaceURI(String prefix)
	{
		return document.lookupNamespaceURI(prefix);
	}

	public boolean isEqualNode(Node arg)
	{
		return document.isEqualNode(arg);
	}

	public Object getFeature(String feature, String version)
	{
		return document.getFeature(feature, version);
	}

	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		return document.setUserData(key, data, handler);
	}

	public Object getUserData(String key)
	{
		return document.getUserData(key);
	}

}
