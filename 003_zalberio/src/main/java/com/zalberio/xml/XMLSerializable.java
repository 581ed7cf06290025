package com.zalberio.xml;

import java.io.IOException;

/**
 * Any object which implements this interface can serialize itself and be reconstructed
 * from an XML stream.
 */
public interface XMLSerializable
{
	/**
	 * Writes an XML declaration for this object. An example implementation 
	 * is provided below
	 * <PRE><CODE>
	 *	public void writeXML(XMLWriter xmlout)
	 *		throws IOException
	 *	{
	 *	 	xmlout.openElement(getXMLName());
	 *		xmlout.element("Prop1", String.valueOf(m_prop1));
	 *		xmlout.element("Prop2", m_prop2);
	 *		.
	 *		.
	 *		.
	 *		xmlout.element("PropN", m_propN); // m_propN must implement XMLSerializable
	 *		xmlout.closeElement(getXMLName());
	 * 	}
	 * </CODE></PRE>
	 */
	public void writeXML(XMLWriter xmlout)
		throws IOException;

	/**
	 * Reads in XML and initializes or resets this object's properties. 
	 * The <code>XMLNodeReader</code> corresponding to this object's
	 * XML element is provided as an argument (obtained from {@link com.zalberio.xml.XMLReaderFactory} when the 
	 * other XML object from which this object is a property is read in). Example implementation 
	 * is provided below. Notice that it is not necessary to assume, empirically,  that the
	 * XML element in	question contains your expected attributes and children in your expected order.
	 * <PRE><CODE>
	 *
	 *	public void readXML(XMLNodeReader parent)
	 *		throws IOException
	 *	{
	 * 		int		i;
	 *		String		nodeName;
	 *		NodeList	nl = parent.getNode().getChildNodes();
	 *
	 * 		for(i=0; i<nl.getLength(); i++)
	 *		{
	 *			Node		child = nl.item(i);
	 *			XMLNodeReader	reader = new XMLNodeReader(child);
	 *
	 *			nodeName = child.getNodeName();
	 *			if(nodeName.equals("prop1"))
	 *				m_prop1 = Boolean.valueOf(child.getFirstChild().getNodeValue()).booleanValue();
	 *			else if(nodeName.equals("propN"))
	 *				m_propN = Integer.parseInt(child.getFirstChild().getNodeValue());
	 *			.
	 *			.
	 *			.
	 *			else
	 *			{
	 *				reader.throwUnexpectedChildElement(nodeName, parent.getNode().getNodeName());
	 *				continue;
	 *			}
	 *		}
	 * 	}
	 *
	 * </CODE></PRE>
	 *
	 * @param parent the <code>XMLNodeReader</code> corresponding to the node
	 * which contains as its children all of this object's properties.
	 */
	public void readXML(XMLNodeReader parent)
		throws IOException;

	/**
	 * Returns the XML name that denotes this <code>XMLSerializable</code> object
	 * when it is saved to XML. For example, 
	 * the XML name for a <code>Feature</code> object is "Feature".
	 */
	 public String getXMLName();
}
