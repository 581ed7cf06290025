/*
 * Stand-in for com.sun.jimi.core.filters.ReplicatingScaleFilter of Sun's Jimi image library,
 * which no package registry serves: scales an image by replicating pixels, handed on to
 * java.awt.image.ReplicateScaleFilter.
 */
package com.sun.jimi.core.filters;

import java.awt.image.ReplicateScaleFilter;

public class ReplicatingScaleFilter extends ReplicateScaleFilter
{
	public ReplicatingScaleFilter(int width, int height)
	{
		super(width, height);
	}
}
