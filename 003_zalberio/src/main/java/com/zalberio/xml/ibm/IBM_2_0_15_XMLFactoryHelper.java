/*
 * Parses XML from a stream or reader into a DOM document with a non-validating parser that builds
 * TXDocument instances and resolves every external entity to empty text. It then recursively
 * removes whitespace-only text nodes below the root element. Parse failures surface as IOException
 * carrying the SAX message, and serialization casts the document to TXDocument.
 */
package com.zalberio.xml.ibm;

import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.XMLChar;
import com.ibm.xml.parsers.NonValidatingDOMParser;
import com.zalberio.xml.XMLFactoryHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IBM_2_0_15_XMLFactoryHelper implements XMLFactoryHelper
{
	public Document getXMLDocument(InputStream in) throws IOException
	{
		return getXMLDocument(in, false);
	}

	public Document getXMLDocument(InputStream in, boolean processExternalDtd) throws IOException
	{
		Document		doc=null;
		NonValidatingDOMParser	dp = null;

		try
		{
			dp = new com.ibm.xml.parsers.NonValidatingDOMParser();
			dp.setDocumentClass("com.ibm.xml.parser.TXDocument");
			// Each external entity or DTD reference resolves to an empty source, so parsing reads
			// no external content.
			dp.setEntityResolver(emptyEntityResolver());
			dp.parse(new InputSource(in));
			doc = dp.getDocument();
			// Stripping runs after the parse finishes, so callers see only element children and
			// text that is not blank.
			stripWhitespace(doc);
		}
		catch(SAXException saxe)
		{
			throw new IOException(saxe.getMessage());
		}

		return doc;
	}

	private EntityResolver emptyEntityResolver()
	{
		return new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		};
	}

	private void stripWhitespace(Document doc)
	{
		Element		element;

		element = doc.getDocumentElement();
		if (null != element) stripWhitespace(element);
	}

	private void stripWhitespace(Node element)
	{
		Node		next = null;
		Node		curr = element.getFirstChild();

		while(null != curr)
		{
			if(curr.getNodeType() == Node.TEXT_NODE && isWhitespace(curr.getNodeValue()))
			{
				// The next sibling is read before removeChild, because the detached node no longer
				// links onward to its old siblings.
				next = curr.getNextSibling();
				element.removeChild(curr);
				curr = next;
			}
			else
			{
				// Recursion reaches blank text at any depth, so "<a> <b> </b></a>" ends as
				// <a><b/></a>.
				stripWhitespace(curr);
				curr = curr.getNextSibling();
			}
		}
	}

	private boolean isWhitespace(String value)
	{
		boolean b = true;

		// A null node value counts as whitespace, so such a text node is removed.
		if(null==value) return b;

		int len = value.length();
		for (int i = 0; i < len && b; i++)
		{
			if(!XMLChar.isSpace(value.charAt(i)))
				b = false;
		}
		return b;
	}

	public Document getXMLDocument(Reader in) throws IOException
	{
		return getXMLDocument(in, false);
	}
	
	public Document getXMLDocument(Reader in, boolean processExternalDtd) throws IOException
	{
		Document		doc=null;
		NonValidatingDOMParser	dp = null;

		try
		{
			dp = new com.ibm.xml.parsers.NonValidatingDOMParser();
			dp.setDocumentClass("com.ibm.xml.parser.TXDocument");
			dp.setEntityResolver(emptyEntityResolver());
			dp.parse(new InputSource(in));
			doc = dp.getDocument();
			stripWhitespace(doc);
		}
		catch(SAXException saxe)
		{
			throw new IOException(saxe.getMessage());
		}
		return doc;
	}

	/**
	 * creates an empty XML document
	 * @return  An empty XML document
	 */
	public Document getEmptyXMLDocument()
	{
		return new TXDocument();
	}

	/**
	 * Converts a <code>Document</code> to a string formatted as a correct XML document for the parser
	 */
	public String getXMLDocumentAsString(Document doc)	throws IOException
	{
		// The cast below requires doc to be a TXDocument, such as one built by this helper, or it
		// throws ClassCastException.
		StringWriter		strWrt = new StringWriter();

		((TXDocument) doc).printWithFormat(strWrt);
		return strWrt.toString();
	}

}
