/*
 * Stand-in for com.ibm.xml.parser.TXText of IBM's XML parser (XML4J), which no package
 * registry serves: a DOM text node handed on to a JAXP text node.
 */
package com.ibm.xml.parser;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class TXText implements Text
{
	private final Text text;

	TXText(Text text)
	{
		this.text = text;
	}

	public Text splitText(int a0)
	{
		return text.splitText(a0);
	}

	public boolean isElementContentWhitespace()
	{
		return text.isElementContentWhitespace();
	}

	public String getWholeText()
	{
		return text.getWholeText();
	}

	public Text replaceWholeText(String a0)
	{
		return text.replaceWholeText(a0);
	}

	public String getData()
	{
		return text.getData();
	}

	public void setData(String a0)
	{
		text.setData(a0);
	}

	public int getLength()
	{
		return text.getLength();
	}

	public String substringData(int a0, int a1)
	{
		return text.substringData(a0, a1);
	}

	public void appendData(String a0)
	{
		text.appendData(a0);
	}

	public void insertData(int a0, String a1)
	{
		text.insertData(a0, a1);
	}

	public void deleteData(int a0, int a1)
	{
		text.deleteData(a0, a1);
	}

	public void replaceData(int a0, int a1, String a2)
	{
		text.replaceData(a0, a1, a2);
	}

	public String getNodeName()
	{
		return text.getNodeName();
	}

	public String getNodeValue()
	{
		return text.getNodeValue();
	}

	public void setNodeValue(String a0)
	{
		text.setNodeValue(a0);
	}

	public short getNodeType()
	{
		return text.getNodeType();
	}

	public Node getParentNode()
	{
		return text.getParentNode();
	}

	public NodeList getChildNodes()
	{
		return text.getChildNodes();
	}

	public Node getFirstChild()
	{
		return text.getFirstChild();
	}

	public Node getLastChild()
	{
		return text.getLastChild();
	}

	public Node getPreviousSibling()
	{
		return text.getPreviousSibling();
	}

	public Node getNextSibling()
	{
		return text.getNextSibling();
	}

	public NamedNodeMap getAttributes()
	{
		return text.getAttributes();
	}

	public Document getOwnerDocument()
	{
		return text.getOwnerDocument();
	}

	public Node insertBefore(Node a0, Node a1)
	{
		return text.insertBefore(a0, a1);
	}

	public Node replaceChild(Node a0, Node a1)
	{
		return text.replaceChild(a0, a1);
	}

	public Node removeChild(Node a0)
	{
		return text.removeChild(a0);
	}

	public Node appendChild(Node a0)
	{
		return text.appendChild(a0);
	}

	public boolean hasChildNodes()
	{
		return text.hasChildNodes();
	}

	public Node cloneNode(boolean a0)
	{
		return text.cloneNode(a0);
	}

	public void normalize()
	{
		text.normalize();
	}

	public boolean isSupported(String a0, String a1)
	{
		return text.isSupported(a0, a1);
	}

	public String getNamespaceURI()
	{
		return text.getNamespaceURI();
	}

	public String getPrefix()
	{
		return text.getPrefix();
	}

	public void setPrefix(String a0)
	{
		text.setPrefix(a0);
	}

	public String getLocalName()
	{
		return text.getLocalName();
	}

	public boolean hasAttributes()
	{
		return text.hasAttributes();
	}

	public String getBaseURI()
	{
		return text.getBaseURI();
	}

	public short compareDocumentPosition(Node a0)
	{
		return text.compareDocumentPosition(a0);
	}

	public String getTextContent()
	{
		return text.getTextContent();
	}

	public void setTextContent(String a0)
	{
		text.setTextContent(a0);
	}

	public boolean isSameNode(Node a0)
	{
		return text.isSameNode(a0);
	}

	public String lookupPrefix(String a0)
	{
		return text.lookupPrefix(a0);
	}

	public boolean isDefaultNamespace(String a0)
	{
		return text.isDefaultNamespace(a0);
	}

	public String lookupNamespaceURI(String a0)
	{
		return text.lookupNamespaceURI(a0);
	}

	public boolean isEqualNode(Node a0)
	{
		return text.isEqualNode(a0);
	}

	public Object getFeature(String a0, String a1)
	{
		return text.getFeature(a0, a1);
	}

	public Object setUserData(String a0, Object a1, UserDataHandler a2)
	{
		return text.setUserData(a0, a1, a2);
	}

	public Object getUserData(String a0)
	{
		return text.getUserData(a0);
	}

}
