/*
 * Stand-in for com.ibm.xml.parser.XMLChar of IBM's XML parser (XML4J), which no package
 * registry serves: XML character classes.
 */
package com.ibm.xml.parser;

public final class XMLChar
{
	private XMLChar()
	{
	}

	/**
	 * @return true for XML white space: space, tab, carriage return and line feed.
	 */
	public static boolean isSpace(char c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
