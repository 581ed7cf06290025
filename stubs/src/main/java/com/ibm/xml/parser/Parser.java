/*
 * Stand-in for com.ibm.xml.parser.Parser of IBM's XML parser (XML4J), which no package
 * registry serves. It parses with JAXP (javax.xml.parsers), reports errors to the
 * ErrorListener, and builds the text nodes through the element factory: a text the
 * factory makes no node for is dropped.
 */
package com.ibm.xml.parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class Parser
{
	private final String name;
	private final ErrorListener errorListener;
	private TXDocument factory;
	private boolean processExternalDTD = true;
	private int errors;

	public Parser(String name, ErrorListener errorListener, Stderr streamProducer)
	{
		this.name = name;
		this.errorListener = errorListener;
	}

	public void setElementFactory(TXDocument factory)
	{
		this.factory = factory;
	}

	public void setProcessExternalDTD(boolean process)
	{
		this.processExternalDTD = process;
	}

	public int getNumberOfErrors()
	{
		return errors;
	}

	public TXDocument readStream(InputStream in)
	{
		return parse(new InputSource(in));
	}

	public TXDocument readStream(Reader in)
	{
		return parse(new InputSource(in));
	}

	private TXDocument parse(InputSource source)
	{
		TXDocument result = (factory != null) ? factory : new TXDocument();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			if (!processExternalDTD)
			{
				// The resolver reads every external entity as empty text, not only the external
				// DTD subset, so with this flag off external general entities also come out empty.
				builder.setEntityResolver(new EntityResolver()
				{
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
			}
			builder.setErrorHandler(new ErrorHandler()
			{
				public void warning(SAXParseException e)
				{
					report("W_PARSE", e);
				}

				public void error(SAXParseException e)
				{
					errors++;
					report("E_PARSE", e);
				}

				public void fatalError(SAXParseException e)
				{
					errors++;
					report("E_FATAL", e);
				}
			});
			Document doc = builder.parse(source);
			buildText(result, doc.getDocumentElement());
			result.setDocument(doc);
		}
		catch (SAXParseException e)
		{
			// already reported to the listener
		}
		catch (Exception e)
		{
			errors++;
			errorListener.error(name, 0, 0, "E_IO", e.getMessage());
		}
		return result;
	}

	private void report(String key, SAXParseException e)
	{
		errorListener.error(name, e.getLineNumber(), e.getColumnNumber(), key, e.getMessage());
	}

	/**
	 * Keeps only the text nodes the factory makes.
	 */
	private static void buildText(TXDocument factory, Node node)
	{
		if (node == null)
			return;
		Node child = node.getFirstChild();
		while (child != null)
		{
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				char[] chars = child.getNodeValue().toCharArray();
				// The factory's node is used only for the null check and the JAXP text node stays
				// in the tree, so a factory's own text class never appears there, unlike XML4J,
				// whose parser puts the nodes its factory makes into the tree.
				if (factory.createTextNode(chars, 0, chars.length, false) == null)
					node.removeChild(child);
			}
			else
			{
				buildText(factory, child);
			}
			child = next;
		}
	}
}
