package com.zalberio.xml;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Any object which implements {@link JDOMConvertible} can be converted
 * to a JDOM {@link org.jdom.Element} and be reconstructed from such a JDOM <code>Element</code>.  
 *
 */
public interface JDOMConvertible
{
	/**
	 * <p>Returns an JDOM <code>Element</code> representation of this object.
	 * An example implementation 
	 * is provided below:</p>
	 * <PRE><CODE>
	 * 	public Element toXML()
	 *	{
	 * 		Element	elem = new Element("Name");
	 * 		Element	elem1 = null;
	 *		
	 *		elem1 = new Element("Prop1");
	 *		elem1.setText(String.valueOf(m_prop1));
	 *		elem.addContent(elem1);
	 *		.
	 *		.
	 *		.
	 *		elem.addContent(m_propN.toXML());
	 *		
	 *		return elem;
	 * 	}
	 * </CODE></PRE>
	 */
	public Element	toXML();

	/**
	 * <p>Initializes or resets this object's properties to the values in
	 * the given JDOM Element object, <code>elem</code>. An example implementation 
	 * is provided below. Notice that it is not necessary to assume, empirically,  that the
	 * XML element in	question contains your expected attributes and children, or that
  	 * those children are in the order you expect.</p>
	 * <PRE><CODE>
	 *	public void set(Element elem)
	 *	{
	 *		java.util.List	childList = elem.getChildren();
 * 			int		i;
	 *
 * 			for(i=0; i<childList.size(); i++)
	 *		{
  *			Element	elem2 = (Element) childList.get(i);
  *			String	text = elem2.getText();
	 *			
	 *			if(elem2.getName().equals("prop1"))
	 *				m_prop1 = Boolean.valueOf(text).booleanValue();						
	 *			else if(elem2.getName().equals("propN"))
	 *				m_propN = Integer.parseInt(text);
	 *			.
	 *			.
	 *			.
	 *			else
	 *			{
	 *				// throw exception
	 *			}
	 *		}
	 * 	}
	 *
	 * </CODE></PRE>
	 *
	 * @param elem the JDOM <code>Element</code> to read this object's properties from
	 */
	public void set(Element elem) throws JDOMException;
	
}
