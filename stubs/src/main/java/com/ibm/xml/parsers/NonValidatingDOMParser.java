/*
 * Stand-in for com.ibm.xml.parsers.NonValidatingDOMParser of IBM's XML parser (XML4J), which
 * no package registry serves: a non-validating DOM parser handed on to JAXP
 * (javax.xml.parsers); the document class named (a TXDocument) stands for the parsed document.
 */
package com.ibm.xml.parsers;

import com.ibm.xml.parser.TXDocument;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NonValidatingDOMParser
{
	private String documentClass;
	private EntityResolver entityResolver;
	private Document document;

	public NonValidatingDOMParser()
	{
	}

	public void setDocumentClass(String className)
	{
		this.documentClass = className;
	}

	public void setEntityResolver(EntityResolver resolver)
	{
		this.entityResolver = resolver;
	}

	public void parse(InputSource source) throws SAXException, IOException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			if (entityResolver != null)
				builder.setEntityResolver(entityResolver);
			Document parsed = builder.parse(source);
			if (documentClass != null)
			{
				// JAXP builds the whole tree before the named class is made, and setDocument only
				// hands that tree over, so none of the nodes come from the named class's own
				// factory methods.
				TXDocument doc = (TXDocument)Class.forName(documentClass).newInstance();
				doc.setDocument(parsed);
				document = doc;
			}
			else
			{
				document = parsed;
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		catch (ReflectiveOperationException e)
		{
			throw new SAXException(e);
		}
	}

	public Document getDocument()
	{
		return document;
	}
}
