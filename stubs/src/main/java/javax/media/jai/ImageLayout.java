/*
 * Stand-in for javax.media.jai.ImageLayout of Java Advanced Imaging (JAI), which no package
 * registry serves: the bounds, tile grid and sample and color models of a PlanarImage.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Unlike JAI's, this stub has no getters.
 */
public class ImageLayout
{
	int minX, minY, width, height;
	int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
	SampleModel sampleModel;
	ColorModel colorModel;

	public ImageLayout(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
		int tileWidth, int tileHeight, SampleModel sampleModel, ColorModel colorModel)
	{
		this.minX = minX;
		this.minY = minY;
		this.width = width;
		this.height = height;
		this.tileGridXOffset = tileGridXOffset;
		this.tileGridYOffset = tileGridYOffset;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.sampleModel = sampleModel;
		this.colorModel = colorModel;
	}
}
