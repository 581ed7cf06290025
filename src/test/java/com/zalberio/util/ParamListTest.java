package com.zalberio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class ParamListTest
{
	/** A ParamList written as text reads back the same: quoted strings, arrays and binary values. */
	@Test
	public void writtenParamListReadsBack() throws Exception
	{
		ParamList pl = new ParamList();
		// The Java literal is C:\maps\"world", so the writer must escape both backslashes and
		// double quotes.
		pl.put("name", "C:\\maps\\\"world\"");
		pl.put("idcolumns", new ParamArray(new String[] { "ID", "NAME" }));
		pl.put("scale", 2.5);
		// 0xFF as a byte is -1; the round trip must keep negative bytes.
		byte[] data = { 1, 2, 3, 4, (byte)0xFF };
		pl.put("raster", data);

		// Reading the toString output must give back every value as it was put.
		ParamList back = new ParamList(pl.toString());

		assertEquals("C:\\maps\\\"world\"", back.getString("name"));
		Vector ids = back.getParamArray("idcolumns").cloneVector();
		assertEquals(2, ids.size());
		assertEquals("ID", ids.get(0));
		assertEquals("NAME", ids.get(1));
		assertEquals(2.5, back.getDouble("scale"), 0.0);
		assertArrayEquals(data, back.getByteArray("raster"));
	}

	/** Binary values are written in standard base64, padding included. */
	@Test
	public void base64MatchesTheStandardEncoding() throws Exception
	{
		// One input byte gives two padding characters, two bytes give one, and three bytes give
		// none.
		assertEquals("YQ==", Base64Codec.encode("a".getBytes("US-ASCII")));
		assertEquals("YWI=", Base64Codec.encode("ab".getBytes("US-ASCII")));
		assertEquals("YWJj", Base64Codec.encode("abc".getBytes("US-ASCII")));
		assertArrayEquals("ab".getBytes("US-ASCII"), Base64Codec.decode("YWI=".getBytes("US-ASCII")));
	}

	/** The reader takes strings in single quotes as it takes them in double quotes. */
	@Test
	public void readsSingleQuotedStrings() throws Exception
	{
		// Inside single quotes, \' stands for a quote, giving O'Hare.
		ParamList pl = new ParamList("(name='O\\'Hare', label=\"x\")");
		assertEquals("O'Hare", pl.getString("name"));
		assertEquals("x", pl.getString("label"));
	}

	/** An exception without a message, stored and written, reads back as that exception. */
	@Test
	public void storedExceptionWithoutMessageReadsBackAsIt() throws Exception
	{
		ParamList pl = new ParamList();
		// The exception has a null message.
		pl.put(new IllegalStateException());
		try
		{
			// Parsing the text rethrows the stored exception, so the constructor must not return.
			new ParamList(pl.toString());
			fail();
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
