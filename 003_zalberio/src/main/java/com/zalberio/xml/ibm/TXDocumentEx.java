package com.zalberio.xml.ibm;

import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.TXText;
import com.ibm.xml.parser.XMLChar;

public class TXDocumentEx extends TXDocument
{

/**
* This class overrides the factory methods in TXDocument
* and determines if any text nodes that contain only whitespace
* should be created.
*/

	public TXText createTextNode(String data, boolean literal)
	{
		return super.createTextNode(data, literal);
	}

	public TXText createTextNode(char[] buffer, int start, int len, boolean literal)
	{
		TXText		txt = null;
		boolean		done = false;

		// Stops at the first non-space character and creates the node once.
		for(int i = start; i < start+len && !done; i++)
		{
			if(!XMLChar.isSpace(buffer[i]))
			{
				done = true;
				txt=super.createTextNode(buffer, start, len, literal);
			}
		}

		// Null for whitespace-only or empty runs, so no text node is created for them.
		return txt;
	}

}
