package com.zalberio.xml.ibm;

import com.ibm.xml.parser.ErrorListener;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.Stderr;
import com.ibm.xml.parser.TXDocument;
import com.zalberio.xml.XMLFactoryHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.w3c.dom.Document;

/**
 * This class sets up an adapter for IBM's XML parser version 1.1.16
 */
public class IBM_1_1_16_XMLFactoryHelper implements XMLFactoryHelper
{
	/**
	 * returns a <code>Document</code> object by reading in an <code>InputStream</code> that
	 * points to a valid XML document
	 * @param in  The InputStream to be read
	 * @return  The XML document read in from the InputStream.
	 */
	public Document getXMLDocument(InputStream in) throws IOException
	{
		// External DTDs are skipped by default.
		return getXMLDocument(in, false);
	}

	public Document getXMLDocument(InputStream in, boolean processExternalDtd) throws IOException
	{
		Parser					parser = null;
		// Kept as a MapJErrorListener so the last error message can be read back after parsing.
		ErrorListener			list = new MapJErrorListener();
		TXDocument				doc=null;
		Stderr					errHandler = new Stderr(" ");
		MapJErrorListener	errListen = null;

		parser = new Parser(" ", list, errHandler);
		// TXDocumentEx drops text nodes that are only whitespace while the document is built.
		parser.setElementFactory(new TXDocumentEx());
		parser.setProcessExternalDTD(processExternalDtd);

		doc = (TXDocument) parser.readStream(new BufferedInputStream(in));

		// The parser reports errors through the listener instead of throwing, so the count is
		// checked here. Only the last non-warning message goes into the IOException, and it may be
		// null if all errors were warnings.
		if(parser.getNumberOfErrors() > 0)
		{
			errListen = (MapJErrorListener) list;
			throw new IOException(errListen.getLastError());
		}

		return doc;
	}


	/**
	 * returns a <code>Document</code> object by reading in a <code>Reader</code> that
	 * points to a valid XML document
	 * @param in  The Reader to be read
	 * @return  The XML document read in from the Reader.
	 */
	public Document getXMLDocument(Reader in) throws IOException
	{
		return getXMLDocument(in, false);
	}
	
	public Document getXMLDocument(Reader in, boolean processExternalDtd) throws IOException
	{
		Parser					parser = null;
		ErrorListener			list = new MapJErrorListener();
		TXDocument				doc=null;
		Stderr					errHandler = new Stderr(" ");
		MapJErrorListener	errListen = null;

		parser = new Parser(" ", list, errHandler);
		parser.setElementFactory(new TXDocumentEx());
		parser.setProcessExternalDTD(processExternalDtd);

		doc = (TXDocument) parser.readStream(new BufferedReader(in));

		if(parser.getNumberOfErrors() > 0)
		{
			errListen = (MapJErrorListener) list;
			throw new IOException(errListen.getLastError());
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
		StringWriter		strWrt = new StringWriter();

		((TXDocument) doc).printWithFormat(strWrt);
		return strWrt.toString();
	}


}
