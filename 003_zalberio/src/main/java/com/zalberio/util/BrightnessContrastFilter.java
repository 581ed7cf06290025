package com.zalberio.util;

import java.awt.image.RGBImageFilter;

/**
 * Changes the brightness and contrast of an image. Both settings run from 0 to 100,
 * 50 leaving the image as it is: brightness 0 gives black and 100 white, contrast 0 gives
 * flat gray and higher values spread the colors away from mid-gray.
 */
public class BrightnessContrastFilter extends RGBImageFilter
{
	private final int[] m_table = new int[256];

	public BrightnessContrastFilter(int brightness, int contrast)
	{
		// Each channel goes through the same table, so indexed images can be filtered through
		// their palette.
		canFilterIndexColorModel = true;
		// Brightness 0 gives -255 and 100 gives +255; brightness is not clamped.
		double offset = (brightness - 50) * 255.0 / 50.0;
		// Contrast 50 gives tan(π/4) = 1; 0 gives 0, so every value becomes 128 at brightness 50;
		// 100 pushes values to 0 or 255.
		double factor = Math.tan(Math.max(0, Math.min(100, contrast)) / 100.0 * Math.PI / 2.0);
		for (int v = 0; v < 256; v++)
		{
			double c = (v - 127.5) * factor + 127.5 + offset;
			m_table[v] = (int)Math.max(0, Math.min(255, Math.round(c)));
		}
	}

	public int filterRGB(int x, int y, int rgb)
	{
		// Alpha is kept.
		return (rgb & 0xff000000)
			| (m_table[(rgb >> 16) & 0xff] << 16)
			| (m_table[(rgb >> 8) & 0xff] << 8)
			| m_table[rgb & 0xff];
	}
}
