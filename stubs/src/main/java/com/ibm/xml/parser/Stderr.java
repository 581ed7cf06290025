/*
 * Stand-in for com.ibm.xml.parser.Stderr of IBM's XML parser (XML4J), which no package
 * registry serves: an error listener that prints to System.err.
 */
package com.ibm.xml.parser;

public class Stderr implements ErrorListener
{
	private final String name;

	public Stderr(String name)
	{
		this.name = name;
	}

	public int error(String fileName, int lineNo, int charOffset, Object key, String msg)
	{
		System.err.println(name + ": " + lineNo + ":" + charOffset + ": " + msg);
		return 0;
	}
}
