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
		document = parsed;
	}

	/**
	 * @return a text node, or null when the factory makes none for this text
	 */
	public TXText createTextNode(String data, boolean literal)
	{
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

	public Element createElement(String a0)
	{
		return document.createElement(a0);
	}

	public DocumentFragment createDocumentFragment()
	{
		return document.createDocumentFragment();
	}

	public Text createTextNode(String a0)
	{
		return document.createTextNode(a0);
	}

	public Comment createComment(String a0)
	{
		return document.createComment(a0);
	}

	public CDATASection createCDATASection(String a0)
	{
		return document.createCDATASection(a0);
	}

	public ProcessingInstruction createProcessingInstruction(String a0, String a1)
	{
		return document.createProcessingInstruction(a0, a1);
	}

	public Attr createAttribute(String a0)
	{
		return document.createAttribute(a0);
	}

	public EntityReference createEntityReference(String a0)
	{
		return document.createEntityReference(a0);
	}

	public NodeList getElementsByTagName(String a0)
	{
		return document.getElementsByTagName(a0);
	}

	public Node importNode(Node a0, boolean a1)
	{
		return document.importNode(a0, a1);
	}

	public Element createElementNS(String a0, String a1)
	{
		return document.createElementNS(a0, a1);
	}

	public Attr createAttributeNS(String a0, String a1)
	{
		return document.createAttributeNS(a0, a1);
	}

	public NodeList getElementsByTagNameNS(String a0, String a1)
	{
		return document.getElementsByTagNameNS(a0, a1);
	}

	public Element getElementById(String a0)
	{
		return document.getElementById(a0);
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

	public void setXmlStandalone(boolean a0)
	{
		document.setXmlStandalone(a0);
	}

	public String getXmlVersion()
	{
		return document.getXmlVersion();
	}

	public void setXmlVersion(String a0)
	{
		document.setXmlVersion(a0);
	}

	public boolean getStrictErrorChecking()
	{
		return document.getStrictErrorChecking();
	}

	public void setStrictErrorChecking(boolean a0)
	{
		document.setStrictErrorChecking(a0);
	}

	public String getDocumentURI()
	{
		return document.getDocumentURI();
	}

	public void setDocumentURI(String a0)
	{
		document.setDocumentURI(a0);
	}

	public Node adoptNode(Node a0)
	{
		return document.adoptNode(a0);
	}

	public DOMConfiguration getDomConfig()
	{
		return document.getDomConfig();
	}

	public void normalizeDocument()
	{
		document.normalizeDocument();
	}

	public Node renameNode(Node a0, String a1, String a2)
	{
		return document.renameNode(a0, a1, a2);
	}

	public String getNodeName()
	{
		return document.getNodeName();
	}

	public String getNodeValue()
	{
		return document.getNodeValue();
	}

	public void setNodeValue(String a0)
	{
		document.setNodeValue(a0);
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

	public Node insertBefore(Node a0, Node a1)
	{
		return document.insertBefore(a0, a1);
	}

	public Node replaceChild(Node a0, Node a1)
	{
		return document.replaceChild(a0, a1);
	}

	public Node removeChild(Node a0)
	{
		return document.removeChild(a0);
	}

	public Node appendChild(Node a0)
	{
		return document.appendChild(a0);
	}

	public boolean hasChildNodes()
	{
		return document.hasChildNodes();
	}

	public Node cloneNode(boolean a0)
	{
		return document.cloneNode(a0);
	}

	public void normalize()
	{
		document.normalize();
	}

	public boolean isSupported(String a0, String a1)
	{
		return document.isSupported(a0, a1);
	}

	public String getNamespaceURI()
	{
		return document.getNamespaceURI();
	}

	public String getPrefix()
	{
		return document.getPrefix();
	}

	public void setPrefix(String a0)
	{
		document.setPrefix(a0);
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

	public short compareDocumentPosition(Node a0)
	{
		return document.compareDocumentPosition(a0);
	}

	public String getTextContent()
	{
		return document.getTextContent();
	}

	public void setTextContent(String a0)
	{
		document.setTextContent(a0);
	}

	public boolean isSameNode(Node a0)
	{
		return document.isSameNode(a0);
	}

	public String lookupPrefix(String a0)
	{
		return document.lookupPrefix(a0);
	}

	public boolean isDefaultNamespace(String a0)
	{
		return document.isDefaultNamespace(a0);
	}

	public String lookupNamespaceURI(String a0)
	{
		return document.lookupNamespaceURI(a0);
	}

	public boolean isEqualNode(Node a0)
	{
		return document.isEqualNode(a0);
	}

	public Object getFeature(String a0, String a1)
	{
		return document.getFeature(a0, a1);
	}

	public Object setUserData(String a0, Object a1, UserDataHandler a2)
	{
		return document.setUserData(a0, a1, a2);
	}

	public Object getUserData(String a0)
	{
		return document.getUserData(a0);
	}

}
