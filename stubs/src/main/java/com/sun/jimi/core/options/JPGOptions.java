/*
 * Stand-in for com.sun.jimi.core.options.JPGOptions of Sun's Jimi image library, which no
 * package registry serves: the JPEG quality (0..100) for a JimiWriter.
 */
package com.sun.jimi.core.options;

public class JPGOptions
{
	private int quality = 75;

	public void setQuality(int quality)
	{
		if (quality < 0 || quality > 100)
			throw new IllegalArgumentException("quality must be 0..100");
		this.quality = quality;
	}

	public int getQuality()
	{
		return quality;
	}
}
