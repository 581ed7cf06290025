package com.zalberio.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;

/**
 * This factory class creates an <code>XMLNodeReader</code> object by parsing the input
 * source.
 */
public final class XMLReaderFactory
{
	
	/**
	 * returns a <code>XMLNodeReader</code> object by reading in an <code>InputStream</code> that
	 * points to a valid XML document
	 * @param in  The InputStream to be read
	 * @return  The XMLNodeReader corresponding to the root element of the XML 
	 * document read in from the InputStream.
	 */
	public static XMLNodeReader getXMLReader(InputStream in) throws IOException
	{
		// The whole document is parsed first. Only its root element is wrapped, so prolog nodes
		// such as comments are not reachable through the reader.
		Document doc = XMLFactory.getXMLDocument(in);
		return new XMLNodeReader(doc.getDocumentElement());
	}
	
	/**
	 * returns a <code>XMLNodeReader</code> object by reading in a <code>Reader</code> that
	 * points to a valid XML document
	 * @param in  The Reader to be read
	 * @return  The XMLNodeReader corresponding to the root element of the XML 
	 * document read in from the Reader.
	 */
	public static XMLNodeReader getXMLReader(Reader in) throws IOException
	{
		// Same as the InputStream form; parse errors surface as IOException from the helper.
		Document doc = XMLFactory.getXMLDocument(in);
		return new XMLNodeReader(doc.getDocumentElement());
	}
}
