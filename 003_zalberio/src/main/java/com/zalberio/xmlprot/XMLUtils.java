package com.zalberio.xmlprot;

import com.zalberio.xmlprot.composer.CachingEntityResolver;

import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.SAXParserFactory;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.XMLReader;

/**
 * Small helpers for reading and writing the XML of the protocol.
 */
public final class XMLUtils
{
    private XMLUtils()
    {
    }

    /**
     * Creates a SAX builder that parses with the platform's JAXP parser. DTDs are looked up
     * through a CachingEntityResolver: among the resources when validating, and replaced by an
     * empty DTD when not.
     */
    public static SAXBuilder createSAXBuilder(boolean validate)
    {
        SAXBuilder builder = new JaxpSAXBuilder(validate);
        builder.setEntityResolver(new CachingEntityResolver(validate));
        return builder;
    }

    /**
     * The MIME (IANA) name of the platform's default character encoding, e.g. "UTF-8".
     */
    public static String getPlatformDefaultEncodingAsMIME()
    {
        // name() is the canonical charset name, which for the standard charsets is the IANA name.
        return Charset.defaultCharset().name();
    }

    /**
     * The encoding used for XML written by the program: the platform default encoding.
     */
    public static String getXmlEncoding()
    {
        return getPlatformDefaultEncodingAsMIME();
    }

    /**
     * Writes an element as a string, indented on several lines when <code>prettyPrint</code>
     * is set, otherwise on one line.
     */
    public static String getElementAsString(Element e, boolean prettyPrint) throws Exception
    {
        // A two-space indent with line breaks, or no indent and no line breaks.
        XMLOutputter outputter = prettyPrint ? new XMLOutputter("  ", true) : new XMLOutputter("", false);
        StringWriter w = new StringWriter();
        outputter.output(e, w);
        return w.toString();
    }

    /**
     * A SAX builder whose parser comes from SAXParserFactory, validating as last set.
     */
    private static class JaxpSAXBuilder extends SAXBuilder
    {
        /**
         * Mirrors the validation flag, so that the new factory made on each createParser call gets
         * the current setting.
         */
        private boolean validating;

        JaxpSAXBuilder(boolean validate)
        {
            super(validate);
            validating = validate;
        }

        /**
         * Overridden so that a later change of validation also reaches the factory in
         * createParser.
         */
        public void setValidation(boolean validate)
        {
            super.setValidation(validate);
            validating = validate;
        }

        protected XMLReader createParser() throws Exception
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Only validation is set here. Other factory features stay at their defaults.
            factory.setValidating(validating);
            return factory.newSAXParser().getXMLReader();
        }
    }
}
