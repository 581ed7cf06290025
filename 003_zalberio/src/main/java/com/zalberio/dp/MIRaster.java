package com.zalberio.dp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The raster of a feature, drawn into a graphics context or an image.
 */
public interface MIRaster
{
	public void draw(Graphics2D g);

	public void draw(BufferedImage image);
}
