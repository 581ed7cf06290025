package com.zalberio.xml;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * This class serves as a convenient wrapper on an XML DOM Node object
 * used while reading in the XML stream.
 * This class is used in the implementation of the
 * {@link XMLSerializable#readXML(XMLNodeReader) readXML} method.
 */
public class XMLNodeReader
{
	/**
	 * May be null; no check is made here or in setNode.
	 */
	private Node	node = null;

	/**
	 * Defaults to false, so the first unexpected item throws unless the caller opts in.
	 */
	private boolean	keepGoingFlag = false;
	/**
	 * Counts only errors swallowed while keep-going was set. It is never reset, so it accumulates
	 * over the reader's lifetime.
	 */
	private int	errorCount = 0;

	public static final String	m_newline = System.getProperty("line.separator");


	/**
	 * Constructs an XMLNodeReader from a DOM1 Node
	 * @param n the input node
	 */
	public XMLNodeReader(org.w3c.dom.Node n)
		throws IllegalArgumentException
	{
		node = n;
	}

	/**
	 * Sets the DOM1 node.
	 * @param n the input DOM1 node
	 */
	public void setNode(Node n)
	{
		node = n;
	}

	/**
	 * Gets the DOM1 Node from this XMLNodeReader
	 * @return the DOM1 Node
 	 */
	public Node getNode()
	{
		return node;
	}

	/**
	 * Sets the keep going flag. Returns the previous value of the flag.
	 * If the keep going flag is set to false when reading an XML stream
	 * an exception is thrown upon encountering ANY errors while reading in
	 * the XML stream. These errors range from unexpected elements to
	 * malformed data. If the keep going flag is set to true an attempt is
	 * made to continue reading in the XML document ignoring and errors.
	 * @param	going the flag in which to set the keep going flag.
	 * @return	boolean the flag's previous setting
	 */
	public boolean setKeepGoing(boolean going)
	{
		// Returning the old value lets a caller set the flag temporarily and restore it
		// afterwards.
		boolean previous = keepGoingFlag;

		keepGoingFlag = going;
		return previous;
	}

	/**
	 * Returns true if the keep going flag is set. If the keep going flag is set to false when reading an XML stream
	 * an exception is thrown upon encountering ANY errors while reading in
	 * the XML stream. These errors range from unexpected elements to
	 * malformed data. If the keep going flag is set to true an attempt is
	 * made to continue reading in the XML document ignoring and errors.
	 * @return	boolean whether or not keep going is set
	 */
	public boolean keepGoing()
	{
		return keepGoingFlag;
	}

	/**
	 * Returns the number of errors ignored while parsing the XML stream
	 * @return the number of errors ignored while parsing the XML stream
	 */
	public int getNumErrorsIgnored()
	{
		return errorCount;
	}

	/**
	 * Throws an IOException if the <i>keepGoing</i> flag is set to false otherwise
	 * returns with no exception thrown. If the <i>keepGoing</i> flag is set to false
	 * when reading an XML stream
	 * an exception is thrown upon encountering ANY errors while reading in
	 * the XML stream. These errors range from unexpected elements to
	 * malformed data. If the <i>keepGoing</i> flag is set to true an attempt is
	 * made to continue reading in the XML document ignoring and errors.
	 */
	public void throwUnexpectedChildElement(String badChildElement, String parent) throws IOException
	{
		// The same rule applies to all three throw methods: throw when keep-going is off;
		// otherwise count the error and return, leaving the caller to skip the item.
		if(keepGoingFlag == false)
			throw new IOException("Unexpected XML child element: "+badChildElement+" under parent element: "+parent);
		else
			errorCount++;
	}

	/**
	 * Throws an IOException if the <i>keepGoing</i> flag is set to false otherwise
	 * returns with no exception thrown. If the <i>keepGoing</i> flag is set to false
	 * when reading an XML stream
	 * an exception is thrown upon encountering ANY errors while reading in
	 * the XML stream. These errors range from unexpected elements to
	 * malformed data. If the <i>keepGoing</i> flag is set to true an attempt is
	 * made to continue reading in the XML document ignoring and errors.
	 */
	public void throwUnexpectedElementAttribute(String badAttribute, String element) throws IOException
	{
		if(keepGoingFlag == false)
			throw new IOException("Unexpected XML element attribute: "+badAttribute+
						" in element: "+element);
		else
			errorCount++;
	}

	/**
	 * Throws an IOException if the <i>keepGoing</i> flag is set to false otherwise
	 * returns with no exception thrown. If the <i>keepGoing</i> flag is set to false
	 * when reading an XML stream
	 * an exception is thrown upon encountering ANY errors while reading in
	 * the XML stream. These errors range from unexpected elements to
	 * malformed data. If the <i>keepGoing</i> flag is set to true an attempt is
	 * made to continue reading in the XML document ignoring and errors.
	 */
	public void throwUnexpectedAttributeValue(String badAttValue, String element) throws IOException
	{
		if(keepGoingFlag == false)
			throw new IOException("Unexpected XML attribute value: "+badAttValue+
						"for XML element: "+element);
		else
			errorCount++;
	}

}
