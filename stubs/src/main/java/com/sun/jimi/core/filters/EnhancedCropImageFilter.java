/*
 * Stand-in for com.sun.jimi.core.filters.EnhancedCropImageFilter of Sun's Jimi image library,
 * which no package registry serves: crops an image, handed on to java.awt.image.CropImageFilter.
 */
package com.sun.jimi.core.filters;

import java.awt.image.CropImageFilter;

public class EnhancedCropImageFilter extends CropImageFilter
{
	public EnhancedCropImageFilter(int x, int y, int width, int height)
	{
		super(x, y, width, height);
	}
}
