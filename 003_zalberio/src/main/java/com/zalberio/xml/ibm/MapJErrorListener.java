package com.zalberio.xml.ibm;

import com.ibm.xml.parser.ErrorListener;

/**
* This class serves as an error handler for parsing with
* IBM's DOM parser. The last non-warning error is kept here.
*/
public class MapJErrorListener implements ErrorListener
{

	private String m_errMsg;

	public int	error(String type, int line, int column, Object code, String mesg)
	{
		// Reported columns are lowered by one, but never below zero.
		if(0 < column)
			column--;

		// Codes starting with "W_" are warnings and do not replace the stored message. Non-string
		// codes always count as errors.
		if(!(code instanceof String) || !((String) code).startsWith("W_"))
			m_errMsg="XML parse error, line: "+line+", column: "+column+", "+mesg;

		// Returned to the parser for every call, warnings included.
		return 1;
	}

	public String getLastError()
	{
		return m_errMsg;
	}

}
