/*
 * Parses DOM documents from a stream or reader and writes them back to text with the platform's
 * JAXP parser and transformer, making a new builder for each call so that no parser state is
 * shared between calls. Parser setup, SAX and transform failures all come back as IOException
 * carrying only the message text.
 */
package com.zalberio.xml.xerces;

import com.zalberio.xml.XMLFactoryHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The default XMLFactory helper: parses and writes DOM documents with the parser of the Java
 * platform (JAXP), without validation.
 */
public class Xerces_1_XMLFactoryHelper implements XMLFactoryHelper
{
    private static DocumentBuilder newBuilder() throws IOException
    {
        try
        {
            // The factory defaults apply: no validation and no namespace awareness.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public Document getXMLDocument(InputStream in) throws IOException
    {
        return parse(new InputSource(in));
    }

    public Document getXMLDocument(Reader in) throws IOException
    {
        return parse(new InputSource(in));
    }

    private Document parse(InputSource source) throws IOException
    {
        try
        {
            return newBuilder().parse(source);
        }
        catch (org.xml.sax.SAXException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public Document getEmptyXMLDocument()
    {
        try
        {
            return newBuilder().newDocument();
        }
        catch (IOException e)
        {
            // A builder that cannot be made yields null instead of a document, since this method
            // declares no exception.
            return null;
        }
    }

    public String getXMLDocumentAsString(Document doc) throws IOException
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The output starts at the root element, with no <?xml ...?> declaration line.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }
}
