package com.zalberio.util;

import com.zalberio.io.BitOutputStream;
import com.zalberio.io.BitInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *	Implements the base64 encoding defined by
 * RFC 2045 MIME (Multipurpose Internet Mail Extensions) Part One section 6.8
 *
 */

public class Base64Codec
{

	private Base64Codec()
	{ 
	}

	/**
	 * Pads the input with zero bytes to a multiple of three, then emits one character per six
	 * bits.
	 */
	public static String encode(byte[] data)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();


		// Ranges from 0 to 2; 0 means the length is already a multiple of three and no padding is
		// added.
		int pad = (3 - (data.length % 3)) % 3;
		// Example: 4 bytes give pad 2 and (4 + 2) * 8 / 6 = 8 characters, the last 2 of them '='.
		int numChars = ((data.length + pad) * 8) / 6;
		
		if(pad != 0)
		{
			byte[] newData = new byte[data.length + pad];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		
		BitInputStream bis = new BitInputStream(new ByteArrayInputStream(data));

		int nextBits;
		for(int i = 0; i < numChars; i++)
		{
			nextBits = bis.readBits(6);
			if(nextBits == -1)
			{
				//we have reached the end of the stream
				break;
			}

			char b64Char = 0x00;

			//0-25 maps to upper case, starting at 0x41 ('A')
			if(nextBits >= 00 && nextBits <= 25)
			{
				b64Char = (char)(0x41 + nextBits);
			}
			//another 26 values starting at 26
			//for lower case
			else if(nextBits >= 26 && nextBits <= 51)
			{
				b64Char = (char)(0x61 + nextBits - 26);
			}
			//another 10 values starting at 52
			//for 0-9
			else if(nextBits >= 52 && nextBits <= 61)
			{
				b64Char = (char)(0x30 + nextBits - 52);
			}
			//add the + and /
			else if(nextBits == 62)
			{
				b64Char = '+';
			}
			else if(nextBits == 63)
			{
				b64Char = '/';
			}

			// The last pad characters are written as '='.
			if(i >= (numChars - pad))
			{
				sb.append('=');
			}
			else 
			{
				sb.append(b64Char);
			}
								
		}

		return sb.toString();
	}

	/**
	 * Maps each character back to six bits; '=' and line breaks are skipped and any other unknown
	 * byte writes six zero bits.
	 */
	public static byte[] decode(byte[] data)
		throws IOException
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		
		BitOutputStream bos = new BitOutputStream(bas);
		int numSextets = 0;

		for(int i = 0; i < data.length; i++)
		{
			byte c = data[i];
			int toWrite = 0;

			if(c >= 0x41 && c <= 0x5A)
			{
				toWrite = c - 0x41;
			}
			else if(c >= 0x61 && c <= 0x7a)
			{
				toWrite = c - 0x61 + 26;
			}
			else if(c >= 0x30 && c <= 0x39)
			{
				toWrite = c - 0x30 + 52;
			}
			else if(c == 0x2b)
			{
				toWrite = 62;
			}	
			else if(c == 0x2f)
			{
				toWrite = 63;
			}
			//we won't write anything for the '=' or for line breaks
			if(c != 0x3D && c != 0x0D && c != 0x0A)
			{
				numSextets++;
				bos.writeBits(toWrite, 6);
			}
			
		}
		// Flushing writes out the final partial byte held by the bit stream; those leftover
		// padding bits are no data byte, so only whole bytes of the written bits are returned.
		bos.flush();

		byte[] decoded = bas.toByteArray();
		int numBytes = (numSextets * 6) / 8;
		return (numBytes < decoded.length) ? java.util.Arrays.copyOf(decoded, numBytes) : decoded;
	}
}
