/*
 * Stand-in for com.globexplorer.sdk.GexEncryptor, the GlobeXplorer SDK's request signing for
 * its image service, which no package registry serves. It signs nothing: encrypt gives the
 * request URL back unchanged, so requests go out unsigned and a service that wants signed
 * requests refuses them.
 */
package com.globexplorer.sdk;

public class GexEncryptor
{
	private GexEncryptor()
	{
	}

	/**
	 * Prepares the encryptor; the stand-in has nothing to prepare.
	 */
	public static void init()
	{
	}

	/**
	 * @return the request URL as given (not signed).
	 */
	public static String encrypt(String url)
	{
		return url;
	}
}
