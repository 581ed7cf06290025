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

/**
 * Each call goes to the wrapped JAXP text node, so splitText and replaceWholeText return unwrapped
 * nodes rather than TXText.
 */
public class TXText implements Text
{
	private final Text text;

	TXText(Text text)
	{
		this.text = text;
	}

	public Text splitText(int offset)
	{
		return text.splitText(offset);
	}

	public boolean isElementContentWhitespace()
	{
		return text.isElementContentWhitespace();
	}

	public String getWholeText()
	{
		return text.getWholeText();
	}

	public Text replaceWholeText(String content)
	{
		return text.replaceWholeText(content);
	}

	public String getData()
	{
		return text.getData();
	}

	public void setData(String data)
	{
		text.setData(data);
	}

	public int getLength()
	{
		return text.getLength();
	}

	public String substringData(int offset, int count)
	{
		return text.substringData(offset, count);
	}

	public void appendData(String arg)
	{
		text.appendData(arg);
	}

	public void insertData(int offset, String arg)
	{
		text.insertData(offset, arg);
	}

	public void deleteData(int offset, int count)
	{
		text.deleteData(offset, count);
	}

	public void replaceData(int offset, int count, String arg)
	{
		text.replaceData(offset, count, arg);
	}

	public String getNodeName()
	{
		return text.getNodeName();
	}

	public String getNodeValue()
	{
		return text.getNodeValue();
	}

	public void setNodeValue(String nodeValue)
	{
		text.setNodeValue(nodeValue);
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

	public Node insertBefore(Node newChild, Node refChild)
	{
		return text.insertBefore(newChild, refChild);
	}

	public Node replaceChild(Node newChild, Node oldChild)
	{
		return text.replaceChild(newChild, oldChild);
	}

	public Node removeChild(Node oldChild)
	{
		return text.removeChild(oldChild);
	}

	public Node appendChild(Node newChild)
	{
		return text.appendChild(newChild);
	}

	public boolean hasChildNodes()
	{
		return text.hasChildNodes();
	}

	public Node cloneNode(boolean deep)
	{
		return text.cloneNode(deep);
	}

	public void normalize()
	{
		text.normalize();
	}

	public boolean isSupported(String feature, String version)
	{
		return text.isSupported(feature, version);
	}

	public String getNamespaceURI()
	{
		return text.getNamespaceURI();
	}

	public String getPrefix()
	{
		return text.getPrefix();
	}

	public void setPrefix(String prefix)
	{
		text.setPrefix(prefix);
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

	public short compareDocumentPosition(Node other)
	{
		return text.compareDocumentPosition(other);
	}

	public String getTextContent()
	{
		return text.getTextContent();
	}

	public void setTextContent(String textContent)
	{
		text.setTextContent(textContent);
	}

	/**
	 * isSameNode(this) is false because the wrapped node, not the wrapper, is compared, unlike
	 * DOM, where a node is the same node as itself.
	 */
	public boolean isSameNode(Node other)
	{
		return text.isSameNode(other);
	}

	public String lookupPrefix(String namespaceURI)
	{
		return text.lookupPrefix(namespaceURI);
	}

	public boolean isDefaultNamespace(String namespaceURI)
	{
		return text.isDefaultNamespace(namespaceURI);
	}

	public String lookupNamespaceURI(String prefix)
	{
		return text.lookupNamespaceURI(prefix);
	}

	public boolean isEqualNode(Node arg)
	{
		return text.isEqualNode(arg);
	}

	public Object getFeature(String feature, String version)
	{
		return text.getFeature(feature, version);
	}

	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		return text.setUserData(key, data, handler);
	}

	public Object getUserData(String key)
	{
		return text.getUserData(key);
	}

}
