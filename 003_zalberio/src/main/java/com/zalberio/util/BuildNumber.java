package com.zalberio.util;

import com.zalberio.mapj.MapJ;

/**
	Wraps a String that identifies exactly which version of these utility
	classes this is.
		
	@see	com.zalberio.mapj.MapJ.getVersion
*/
public class BuildNumber
{
	/**
	 * Appended after the major version from MapJ to form the full build string.
	 */
	private static final String m_build = ".040";
	private static final String m_buildNumber =
		Integer.toString(MapJ.getVersion()) +  BuildNumber.m_build;
	
	private BuildNumber()
	{
	}

	/**
		@return String that identifies exactly which version of this class is
		running
	*/
	public static String getBuildNumber()
	{
		return BuildNumber.m_buildNumber;
	}
}
