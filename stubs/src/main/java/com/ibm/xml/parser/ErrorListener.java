/*
 * Stand-in for com.ibm.xml.parser.ErrorListener of IBM's XML parser (XML4J), which no package
 * registry serves: receives the parser's errors and warnings (warning keys start with "W_").
 */
package com.ibm.xml.parser;

public interface ErrorListener
{
	public int error(String fileName, int lineNo, int charOffset, Object key, String msg);
}
