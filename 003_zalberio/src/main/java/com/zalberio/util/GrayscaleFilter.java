package com.zalberio.util;

import java.awt.image.RGBImageFilter;

/**
 * Turns an image into shades of gray by the luminance of each color.
 */
public class GrayscaleFilter extends RGBImageFilter
{
	public GrayscaleFilter()
	{
		// The result depends only on the color, so a palette can be filtered in place of each
		// pixel.
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// The weights sum to 1, which keeps gray in 0..255; pure red gives 76. Alpha is kept.
		int gray = (int)Math.round(0.299 * r + 0.587 * g + 0.114 * b);
		return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | gray;
	}
}
