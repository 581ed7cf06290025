package com.zalberio.util;

/**
 * Stand-in for the licence module's string decoder, which is not part of this source.
 * It decodes nothing: every call refuses, so LicenseInfo reads as unregistered and
 * the licence check stays in force.
 */
public class StringCipher
{
	public static String simpleDecryptString(String enciphered)
	{
		// Throws for every argument, null included; no string is ever returned.
		throw new UnsupportedOperationException("StringCipher is not available");
	}
}
