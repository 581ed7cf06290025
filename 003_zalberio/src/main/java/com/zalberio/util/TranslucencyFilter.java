package com.zalberio.util;

import java.awt.image.RGBImageFilter;

/**
 * Makes an image translucent: each pixel's alpha is scaled by the opacity, 0 (invisible)
 * to 255 (as it was).
 */
public class TranslucencyFilter extends RGBImageFilter
{
	private final int m_opacity;

	public TranslucencyFilter(int opacity)
	{
		canFilterIndexColorModel = true;
		m_opacity = Math.max(0, Math.min(255, opacity));
	}

	public int filterRGB(int x, int y, int rgb)
	{
		// >>> keeps alpha in 0..255; alpha 200 at opacity 128 gives 25600 / 255 = 100.
		int alpha = ((rgb >>> 24) * m_opacity) / 255;
		return (alpha << 24) | (rgb & 0xffffff);
	}
}
