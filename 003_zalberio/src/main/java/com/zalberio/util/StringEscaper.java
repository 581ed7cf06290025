package com.zalberio.util;

/**
 * Escapes a string for a quoted ParamList value, in the form TokenReader
 * (java.io.StreamTokenizer) reads back.
 */
public final class StringEscaper
{
	private StringEscaper()
	{
	}

	public static String escape(String s)
	{
		// A null string throws NullPointerException here.
		StringBuffer sb = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				// Other control characters pass through unescaped. For example, a"b becomes a\"b.
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
