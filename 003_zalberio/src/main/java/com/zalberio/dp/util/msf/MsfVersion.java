package com.zalberio.dp.util.msf;

/**
 * The versions of the feature stream (msf) this library writes and reads.
 */
public final class MsfVersion
{
	private MsfVersion()
	{
	}

	/** @return the version requested from servers and written by default */
	public static int getCurrentVersion()
	{
		// This is the same value the reader accepts as the newest, so a stream written by default
		// can be read.
		return FeatureSetWriter.getCurrentVersion();
	}
}
