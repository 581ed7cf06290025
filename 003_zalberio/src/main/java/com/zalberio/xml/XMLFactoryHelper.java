package com.zalberio.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;

/**
 * Parses and writes W3C DOM documents with one particular XML parser; XMLFactory uses the
 * helper named by the system property com.zalberio.xmlfactoryhelper.
 */
public interface XMLFactoryHelper
{
    /**
     * Parse failures of any kind are reported as IOException, the only checked exception these
     * methods declare.
     */
    public Document getXMLDocument(InputStream in) throws IOException;

    public Document getXMLDocument(Reader in) throws IOException;

    public Document getEmptyXMLDocument();

    public String getXMLDocumentAsString(Document doc) throws IOException;
}
