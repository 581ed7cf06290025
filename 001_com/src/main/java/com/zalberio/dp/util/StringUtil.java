package com.zalberio.dp.util;

import java.io.File;

/**
 * Various static String utility methods
 * 
 */
public class StringUtil
{
	/**
	 * Private constructor, since this class only has static methods
	 */
	private StringUtil()
	{};


	/**
	 * null-safe method of getting the length of a string
	 * 
	 * @param str the string to test
	 * @return the string length, or 0 if the string is null
	 */
	public static int length(String str)
	{
		// Null counts as 0, so null and "" cannot be told apart here.
		return (str != null) ? str.length() : 0;
	}


	/**
	 * Convenience method of testing whether a string exceeds the specified
	 * length
	 * 
	 * @param what may be used in the message of any exception thrown
	 * @param value the string to evaluate
	 * @param maxlength maximum allowed string length
	 * @throws IllegalArgumentException if string length would exceed maxlength
	 */
	public static void length(String what, String value, int maxlength)
			throws IllegalArgumentException
	{
		// A null value always passes, whatever maxlength is.
		if (value == null || value.length() <= maxlength)
		{
			return;
		}
		throw new IllegalArgumentException(what + ": " + value + " > "
				+ maxlength + " characters");
	}





	/**
	 * Convenience method for testing whether two strings are equal
	 * 
	 * @param str1 one of the strings
	 * @param str2 the other string
	 * @throws IllegalArgumentException if strings do not match.
	 */
	public static void equals(String str1, String str2)
			throws IllegalArgumentException
	{
		boolean valid = false;
		// Two nulls match, one null never matches; otherwise case is ignored.
		if (str1 == null || str2 == null)
		{
			valid = (str1 == str2);
		}
		else
		{
			valid = str1.equalsIgnoreCase(str2);
		}
		if (!valid)
		{
			throw new IllegalArgumentException(str1 + " != " + str2);
		}
	}

	/**
	 * Parse an integer from a <code>String</code> using RADIX 10. No
	 * exceptions thrown: just returns zero on any error.
	 * 
	 * @param str the input string
	 * @return the decoded integer value
	 */
	public static int parseInt(String str)
	{
		int value = 0;
		// Null, empty and malformed input all give 0, the same result as the text "0".
		if (str != null && str.length() > 0)
		{
			try
			{
				value = Integer.parseInt(str);
			} catch (Exception ignore)
			{
			}
		}
		return value;
	}

	/**
	  * Parse an <code>int</code> from a byte array. NUL bytes are read as
	  * the digit zero.
	  * 
	  * @param str byte array
	  * @param start position of the first byte
	  * @param length number of bytes to parse
	  * @return the decoded integer value
	  */
	  public static int parseInt(byte[] str, final int start,
	      final int length)
	  {
	    // Digits are accumulated as a negative number so that Integer.MIN_VALUE, which has no
	    // positive counterpart, can be reached.
	    final int radix = 10;
	    int result = 0;
	    boolean negative = false;
	    int i = start;
	    int len = start + length;
	    int limit;
	    int multmin;
	    int digit;

	    if (len > 0)
	    {
	      if (str[start] == '-')
	      {
	        negative = true;
	        limit = Integer.MIN_VALUE;
	        i++;
	      } else
	      {
	        limit = -Integer.MAX_VALUE;
	        if (str[start] == '+')
	          i++;
	      }
	      // Any result below multmin would overflow on the next multiply by 10.
	      multmin = limit / radix;
	      if (i < len)
	      {
	        // A NUL byte counts as the digit 0, so zero-padded fixed-width fields parse as
	        // numbers.
	        if (str[i] != 0)
	        {
	          digit = Character.digit((char) str[i++], radix);
	        } else
	        {
	          digit = 0;
	          i++;
	        }
	        if (digit < 0)
	        {
	          throw new NumberFormatException(new String(str));
	        } else
	        {
	          result = -digit;
	        }
	      }
	      while (i < len)
	      {
	        // Accumulating negatively avoids surprises near MAX_VALUE
	        if (str[i] != 0)
	        {
	          digit = Character.digit((char) str[i++], radix);
	        } else
	        {
	          digit = 0;
	          i++;
	        }
	        if (digit < 0)
	        {
	          throw new NumberFormatException(new String(str));
	        }
	        if (result < multmin)
	        {
	          throw new NumberFormatException(new String(str));
	        }
	        result *= radix;
	        // After multiplying, subtracting the digit must not pass limit; for example,
	        // "2147483648" fails here while "-2147483648" does not.
	        if (result < limit + digit)
	        {
	          throw new NumberFormatException(new String(str));
	        }
	        result -= digit;
	      }
	    } else
	    {
	      throw new NumberFormatException(new String(str));
	    }
	    if (negative)
	    {
	      if (i > 1)
	        return result;
	      else
	        throw new NumberFormatException(new String(str));
	    } else
	    {
	      return -result;
	    }
	  }

	  /**
	   * Parse an <code>int</code> from a byte array.
	   * 
	   * @param str byte array
	   * @return the decoded integer value
	   */
	  public static int parseInt(byte[] str)
	  {
	    return StringUtil.parseInt(str, 0, str.length);
	  }

	  /**
	   * Parse an <code>int</code> from a byte array.
	   * 
	   * @param str byte array
	   * @param length number of bytes to parse
	   * @return the decoded integer value
	   */
	  public static int parseInt(byte[] str, final int length)
	  {
	    return StringUtil.parseInt(str, 0, length);
	  }

	  public static int parseInt(byte v)
	  {
	    // Returns -1 for a byte that is not a decimal digit, not an exception.
	    return Character.digit((char) v, 10);
	  }
	


	/**
	 * Parse a <code>double</code> from a byte array.
	 * 
	 * @param str byte array
	 * @param start position of the first byte
	 * @param length number of bytes to parse
	 * @return the decoded double value
	 */
	public static double parseDouble(byte[] str, final int start,
			final int length)
	{
		// The bytes are decoded with the platform default charset.
		return Double.parseDouble(new String(str, start, length));
	}

	/**
	 * Parse a <code>double</code> from a byte array.
	 * 
	 * @param str byte array
	 * @param length number of bytes to parse
	 * @return the decoded double value
	 */
	public static double parseDouble(final byte[] str, final int length)
	{
		return StringUtil.parseDouble(str, 0, length);
	}

	/**
	 * Parse a long integer from a <code>String</code>. No exceptions thrown:
	 * just returns zero on any error.
	 * 
	 * @param str the input string
	 * @return the decoded long value
	 */
	public static long parseLong(String str)
	{
		long value = 0;
		if (str != null && str.length() > 0)
		{
			try
			{
				value = Long.parseLong(str);
			} catch (Exception ignore)
			{
			}
		}
		return value;
	}

	/**
	 * Parse a degree from a byte array.
	 * 
	 * @param str byte array
	 * @param start byte array position
	 * @param length number of digits in array
	 * @return dms
	 */
	public static double parseDegree(byte[] str, final int start,
			final int length) 
	{    
		double dms = 0;
		double ss;
		double mm;
		int index = 0;
		int ptidx = 0;
		// Only field lengths from 6 to 30 are parsed; any other length gives 0.
		if (31 > length && 5 < length)
		{	
			// The decimal point, or the field end if there is none, marks the seconds; the two
			// digits before it are minutes, and what comes before those is degrees.
			index = find(str, (byte)'.', start, length);
			if (index < 0) index = length;
			index -= 2;
			ss = StringUtil.parseDouble(str, start + index, length - index);
	      index -= 2;
	      mm = (StringUtil.parseInt(str, start + index, 2) + ss / 60);
	      
	      index -= 4;
	      if (index < 0)
	      {
	        index += 4;
	        ptidx = index;
	        index = 0;
	      }
	      else
	        ptidx += 4;
	     
	      ss = StringUtil.parseDouble(str, start + index, ptidx);
	      // The sign of the degree part is applied to the minutes too, so the fraction moves away
	      // from zero.
	      if (Math.copySign(1.0, ss) > 0)
	        dms = ss + (mm / 60); 
	      else
	        dms = ss - (mm / 60); 
	     }	      
		return dms;
	}

	/**
	 * Parse a degree from a byte array.
	 * 
	 * @param buff byte array
	 * @param digits number of digits in array
	 * @return dms
	 */
	public static double parseDegree(final byte[] buff, final int digits)
	{
		return StringUtil.parseDegree(buff, 0, digits);
	}
	
	/**
	 * Find and replace a substring in a String
	 * 
	 * @param source the string to search in
	 * @param search the substring to find
	 * @param with the replacement text
	 * @return replacement string, or an empty string if any input is missing
	 */
	public static String replace(String source, String search, String with)
	{
		StringBuffer buff;
		int index1;
		int index2 = 0;
		// Any missing input, or an empty search string, gives "" rather than the source.
		if (source == null || source.length() == 0 || with == null ||
				search == null || search.length() <= 0)
		{
			return "";
		}
		buff = new StringBuffer(source.length() * 2);
		// Matches do not overlap; replace("aaa", "aa", "b") gives "ba".
		while ((index1 = source.indexOf(search, index2)) >= 0)
		{
			buff.append(source.substring(index2, index1)).append(with);
			index2 = index1 + search.length();
		}
		buff.append(source.substring(index2, source.length()));
		return buff.toString();

	}

	/**
	 * Combine path and file with the appropriate number of file separators
	 * 
	 * @param path the directory part
	 * @param file the file part
	 * @return String combining path and file names
	 */
	public static String combinePath(String path, String file)
	{
		String cpath;
		String cfile;
		// Inputs are trimmed, and an empty side returns the other unchanged.
		path = (path != null) ? path.trim() : "";
		file = (file != null) ? file.trim() : "";
		if (path.length() == 0)
			return file;
		if (file.length() == 0)
			return path;
		cpath = path;
		// Only one separator is removed at each side, so "a//" and "b" give "a/" + separator +
		// "b".
		if (cpath.endsWith(File.separator))
			cpath = cpath.substring(0, cpath.length()-1);
		cfile = file;
		if (cfile.startsWith(File.separator))
			cfile = cfile.substring(1, cfile.length()); 
		return cpath + File.separator + cfile; 
	} 
	
	/**
	 * String comparison
	 * 
	 * @param str1 first string
	 * @param str2 second string
	 * @return result
	 */
	public static boolean compare(String str1, String str2)
	{
		if (str1 != null && str2 != null)
			return (str1.intern() == str2.intern());
		return (str1 == str2);
	}
	
	/**
	 * Find a value in a byte array
	 * 
	 * @param target	the input byte array
	 * @param value		the byte value
	 * @param start		start position in byte array
	 * @param max		maximum offset to search
	 * @return the byte position of the value
	 */
	public static int find(byte[] target, byte value, int start, int max)
	{
		int n;
		// A negative max searches to the end of the array.
		for (n = start;(n < (start + max) && n < target.length) 
					  || (n < target.length && max < 0)  ; ++n)
		{
			if (target[n] == value)
			{
				// The result is relative to start, not an absolute array index.
				return (n - start);
			}
		}
		return -1;
	}

	/**
	 * Find a value in a byte array
	 * 
	 * @param target	the input byte array
	 * @param value		the byte value
	 * @return the byte position of the value
	 */
	public static int find(byte[] target, byte value)
	{
		return StringUtil.find(target, value, 0, target.length);
	}

	/**
	 * byte array to hexadecimal String 
	 * @param data	the input byte array
	 * @return hexadecimal representation of byte array
	 */
	public static String toString(byte[] data)
	{
		StringBuffer hex = new StringBuffer();
		for (int n = 0; n < data.length; ++n)
		{
			// No padding is applied: byte 5 gives "5", and a negative byte gives eight digits,
			// such as "ffffffff" for -1.
			hex.append(Integer.toHexString(data[n]));
		}
		return hex.toString();
	}
}
