package com.zalberio.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;

/**
*  XMLFactory
*/
public final class XMLFactory
{
	
/**
 * Used when the "com.zalberio.xmlfactoryhelper" system property is unset or cannot be read.
 */
private	static final String	m_defaultHelper = "com.zalberio.xml.xerces.Xerces_1_XMLFactoryHelper";
private static XMLFactoryHelper 	m_xmlFactoryHelper = null;
private static String				m_helperInUse = null;	

	static
	{
		String		helperName = null;
		try
		{
			// A security manager may refuse property access, so the catch below falls back to the
			// default helper.
			helperName = System.getProperty("com.zalberio.xmlfactoryhelper", m_defaultHelper);
		}catch(Exception e)
		{
			helperName = m_defaultHelper;
		}

		// Records the requested name even if instantiation below fails, so getHelperInUse can
		// report a helper that never loaded.
		m_helperInUse = helperName;
		try
		{
			// The helper needs a public no-argument constructor. If it fails, m_xmlFactoryHelper
			// stays null and every factory method below throws NullPointerException.
			m_xmlFactoryHelper = (XMLFactoryHelper) Class.forName(helperName).newInstance();
		}catch(Exception e)
		{
			System.out.println("Failed to instantiate: " + helperName);
		}
	}

	/**
	 * returns a <code>Document</code> object by reading in an <code>InputStream</code> that
	 * points to a valid XML document
	 * @param in  The InputStream to be read
	 * @return  The XML document read in from the InputStream.
	 */
	public static Document getXMLDocument(InputStream in) throws IOException
	{
		return m_xmlFactoryHelper.getXMLDocument(in);
	}
	
	/**
	 * returns a <code>Document</code> object by reading in a <code>Reader</code> that
	 * points to a valid XML document
	 * @param in  The Reader to be read
	 * @return  The XML document read in from the Reader.
	 */
	public static Document getXMLDocument(Reader in) throws IOException
	{
		return m_xmlFactoryHelper.getXMLDocument(in);
	}
	
	/**
	 * creates an empty XML document 
	 * @return  An empty XML document
	 */
	public static Document getEmptyXMLDocument()
	{
		return m_xmlFactoryHelper.getEmptyXMLDocument();
	}
	
	/**
	 * Converts a <code>Document</code> to a string formatted as a correct XML document for the parser
	 * in use.
	 * @param doc  the XML document
	 * @return  a <code>String</code> formatted as an XML document for the parser
	 * in use.
	 */
	public static String getXMLDocumentAsString(Document doc) throws IOException
	{
		return m_xmlFactoryHelper.getXMLDocumentAsString(doc);
	}
	
	/**
	 * Gets the <code>XMLFactoryHelper</code> in use.
	 * @return  the class name of the helper in use
	 */
	public static String getHelperInUse()
	{
		return m_helperInUse;
	}

}
