package com.zalberio.util;

import java.awt.image.RGBImageFilter;

/**
 * Makes the pixels of one color (0xRRGGBB) fully transparent.
 */
public class TransparencyFilter extends RGBImageFilter
{
	private final int m_rgb;

	public TransparencyFilter(int rgb)
	{
		canFilterIndexColorModel = true;
		// The argument's alpha bits are dropped, so matching compares color only.
		m_rgb = rgb & 0xffffff;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		// A matching pixel keeps its color bits but gets alpha 0.
		return ((rgb & 0xffffff) == m_rgb) ? (rgb & 0xffffff) : rgb;
	}
}
