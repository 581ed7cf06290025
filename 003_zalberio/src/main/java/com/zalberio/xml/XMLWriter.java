package com.zalberio.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;

/**
 * XML output utility class.
 * Creates XML tags on an specified Writer object.
 */

public class XMLWriter
{
	public    static final boolean DEFAULT_STANDALONE  = true;
	public    static final boolean DEFAULT_HUMAN_READABLE = false;
	public    static final String  DEFAULT_ENCODING  = "UTF-8";

	/**
	 * Platform line separator, so human-readable output differs between systems.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	private Writer  writer;
	private boolean standalone;
	private boolean humanReadable;
	private String  encoding;

	private XMLWriter()
	{
	}

	/**
	 * Creates an XMLWriter with the default settings:
	 * <ul>
	 * <li>Standalone document</li>
	 * <li>Non human readable</li>
	 * <li>UTF-8 encoding</li>
	 * </ul>
	 */
	public XMLWriter(Writer w)
	{
		this (w, DEFAULT_STANDALONE, DEFAULT_HUMAN_READABLE, DEFAULT_ENCODING);
	}

	/**
	 * Creates a human readable XMLWriter with the specified standalone flag.
	 * @param standalone true if the document is standalone
	 */
	public XMLWriter(Writer w, boolean standalone)
	{
		// This constructor turns human-readable output on, unlike the single-argument constructor.
		this (w, standalone, true, DEFAULT_ENCODING);
	}

	/**
	 * Creates an XMLWriter with the specified standalone and human_readable flags.
	 * @param standalone true if the document is standalone
	 * @param humanReadable true if line breaks are added to the output (for human readability) when writing tags
	 * @param encoding the encoding to use in the header
	 */
	public XMLWriter(Writer w, boolean standalone, boolean humanReadable, String encoding)
	{
		this.writer        = w;
		this.standalone    = standalone;
		this.humanReadable = humanReadable;
		this.encoding      = encoding;
	}

	/**
	 * Flushes the stream and closes the underlying Writer
	 */
	public void close()
		throws IOException
	{
		// Calling close more than once is harmless; after the first call the writer is null. Any
		// other write after close throws NullPointerException.
		if (writer != null)
		{
			writer.flush();
			writer.close();
			writer = null;
		}
	}

	/**
	 * Writes the XML header. This method must be called before any other XML call
	 * can be made.
	 */
	public void writeHeader()
		throws IOException
	{
	    // The encoding is only declared here. Bytes are encoded by the Writer, so the two must
	    // agree.
	    writer.write("<?xml version=\"1.0\" encoding=\"");      // <?xml version="1.0" encoding="
	    writer.write(encoding);
	    writer.write("\" standalone=\"");
		writer.write(standalone ? "yes" : "no");
		writer.write("\"?>");
	}

	/**
	 * Writes a DTD reference.
	 */
	public void writeDOCTYPE(String root, String dtdSystemPath)
	    throws IOException
	{
	    if (humanReadable) writer.write(lineSeparator);
	    writer.write("<!DOCTYPE ");
	    writer.write(root);
	    writer.write(" SYSTEM \"");
	    writer.write(dtdSystemPath);
	    writer.write("\">");
	}

	/**
	 * Writes an XML open tag for the specified tag name.
	 * @param tag the tag name to write
	 */
	public void openElement(String tag)
		throws IOException
	{
		// In human-readable mode each open or empty tag starts on a new line. Close tags do not,
		// so "<a>" then "<b/>" then "</a>" yields "<a>", newline, "<b/></a>".
		if (humanReadable) writer.write(lineSeparator);
		writer.write('<');
	    writer.write(tag);
	    writer.write('>');
	}

	/**
	 * Writes an XML open tag for the specified tag name and attributes.
	 * @param tag the tag name to write
	 * @param attributes the attributes for this element
	 */
	public void openElement(String tag, XMLAttributes attributes)
		throws IOException
	{
		if (humanReadable) writer.write(lineSeparator);
		writer.write('<');
		writer.write(tag);
		attributes.writeAttributes(writer);
		writer.write('>');
	}

	/**
	 * Writes an XML close tag for the specified tag name.
	 * @param tag the tag to close
	 */
	public void closeElement(String tag)
		throws IOException
	{
		// No line break before close tags, so text content is not padded with whitespace.
		writer.write('<');
		writer.write('/');
		writer.write(tag);
		writer.write('>');
	}

	/**
	 * Writes an empty XML tag for the specified tag name.
	 * @param tag the tag name to write
	 */
	public void emptyElement(String tag)
		throws IOException
	{
		if (humanReadable) writer.write(lineSeparator);
		writer.write('<');
		writer.write(tag);
		writer.write('/');
		writer.write('>');
	}

	/**
	 * Writes an empty XML tag for the specified tag name
	 * and the specified attributes.
	 * @param tag the tag name to write
	 * @param attributes the attributes for this element
	 */
	public void emptyElement(String tag, XMLAttributes attributes)
		throws IOException
	{
		if (humanReadable) writer.write(lineSeparator);
		writer.write('<');
		writer.write(tag);
		attributes.writeAttributes(writer);
		writer.write('/');
		writer.write('>');
	}

	/**
	 * Writes a filled XML tag for the specified tag name and text.
	 * @param elementName the tag name to write
	 * @param text the text between the open and close tags
	 */
	public void element(String elementName, String text)
		throws IOException
	{
		openElement(elementName);
		// Text is escaped, so "a<b" becomes "a&lt;b". A null text writes an empty element body.
		writeEscapedText(text);
		closeElement(elementName);
	}

	/**
	 * Writes a filled XML tag for the specified tag name, attributes, and text.
	 * @param elementName the tag name to write
	 * @param attributes the attributes for this element
	 * @param text the text between the open and close tags
	 */
	public void element(String elementName, XMLAttributes attributes, String text)
		throws IOException
	{
		openElement(elementName, attributes);
		writeEscapedText(text);
		closeElement(elementName);
	}

	/**
	 * Writes a filled XML tag for the specified tag name and text.
	 * Can be used to include tags that are already formated (Objects with their own
	 * implementation of the XMLSerializable interface for example).
	 * @param elementName the tag name to write
	 * @param text the text between the open and close tags
	 */
	public void fastElement(String elementName, String text)
		throws IOException
	{
		openElement(elementName);
		// Text is written unescaped. The caller must supply well-formed markup or reserved-free
		// text.
		writeRawText(text);
		closeElement(elementName);
	}

	/**
	 * Writes a filled XML tag for the specified tag name, attributes, and text.
	 * Can be used to include tags that are already formated (Objects with their own
	 * implementation of the XMLSerializable interface for example).
	 * @param elementName the tag name to write
	 * @param attributes the attributes for this element
	 * @param text the text between the open and close tags
	 */
	public void fastElement(String elementName, XMLAttributes attributes, String text)
		throws IOException
	{
		openElement(elementName, attributes);
		writeRawText(text);
		closeElement(elementName);
	}

	/**
	 * Writes an int as a filled XML tag for the specified tag name: <tag>value</tag>.
	 * @param elementName the tag name to write
	 * @param value the value to be written
	 */
	public void element(String elementName, int value)
		throws IOException
	{
		// Number text has no reserved characters, so the unescaped path is enough.
		fastElement(elementName, Integer.toString(value));
	}

	/**
	 * Writes an double as a filled XML tag for the specified tag name: <tag>value</tag>.
	 * @param elementName the tag name to write
	 * @param value the value to be written
	 */
	public void element(String elementName, double value)
		throws IOException
	{
		// Uses Java formatting, e.g. 1.0E10 or NaN, not a locale format.
		fastElement(elementName, Double.toString(value));
	}

	/**
	 * Writes an boolean as a filled XML tag for the specified tag name: <tag>value</tag>.
	 * @param elementName the tag name to write
	 * @param value the value to be written
	 */
	public void element(String elementName, boolean value)
		throws IOException
	{
		fastElement(elementName, value ? "true" : "false");
	}

	// used for <tag>TEXT</tag>
	// escapes &, <, >, ' and " in TEXT (escape char is &)
	private void writeEscapedText(String text)
		throws IOException
	{
		if (null != text) writer.write(XMLWriter.processXMLReservedChar(text));
	}

	// used for <tag>TEXT</tag> and <tag attributes>TEXT</tag>
	private void writeRawText(String text)
		throws IOException
	{
		if (null != text) writer.write(text);
	}

	/**
	 * Writes the given document, converted to a string, without escaping.
	 */
	public void freeText(Document doc)
		throws IOException
	{
		// Any XML declaration produced by the helper is copied into the output as is.
		writeRawText(XMLFactory.getXMLDocumentAsString(doc));
	}

	/**
	 * Returns true if this document is standalone
	 */
	public boolean getStandalone()
	{
	    return standalone;
	}

	/**
	 * Checks if a String contains any reserved chars for XML.
	 * Reserved chars are: <,>,&,',"
	 * @param xmlStr the String to check
	 * @return boolean true if it contains reserved XML chars
	 */
	public static final boolean containsReservedXMLChars(String xmlStr)
	{
		// A null string throws NullPointerException here.
		return xmlStr.indexOf('&') != -1 ||
				xmlStr.indexOf('<') != -1 ||
				xmlStr.indexOf('>') != -1 ||
				xmlStr.indexOf('\'') != -1 ||
				xmlStr.indexOf("\"") != -1;
	}

	/**
	 * Replaces all occurences of XML reserved chars with their corresponding
	 * character entity (< -> &lt; )
	 * @param str the String to process
	 * @return the processed String
	 */
	public static final String processXMLReservedChar(String str)
	{
		if (containsReservedXMLChars(str))
		{
			StringBuffer  strBuf = new StringBuffer(str);
			int           len = strBuf.length();

			// Walks backward so each replacement lengthens only the part already processed and
			// indices ahead stay valid. Each '&' is replaced once, so "&lt;" becomes "&amp;lt;"
			// rather than being double-processed.
			for(int i=len-1; i>=0; i--)
			{
				switch (strBuf.charAt(i))
				{
					case '&':
						strBuf.replace(i, i+1, "&amp;");
						break;
					case '<':
						strBuf.replace(i, i+1, "&lt;");
						break;
					case '>':
						strBuf.replace(i, i+1, "&gt;");
						break;
					case '\'':
						strBuf.replace(i, i+1, "&apos;");
						break;
					case '"':
						strBuf.replace(i, i+1, "&quot;");
						break;
				}
			}
			// When there are no reserved characters, the same String instance is returned
			// unchanged.
			return strBuf.toString();
		}
		else
	    	return str;
	}
}
