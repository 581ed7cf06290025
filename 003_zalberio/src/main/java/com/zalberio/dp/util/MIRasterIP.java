package com.zalberio.dp.util;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

/**
 * MapInfo implementation of a MIRaster
 *
 * This class is a concrete implementation of MIRaster which uses an
 * ImageProducer to treat the raster as an image and draw it.
 *
 */
public class MIRasterIP implements MIRaster
{
	private double xOffset, yOffset;
	private ImageProducer imageProducer;
	private final Toolkit toolkit = Toolkit.getDefaultToolkit();

	/**
	 * Create a <CODE>MIRasterIP</CODE> from an <CODE>ImageProducer</CODE>
	 * and an x,y anchor position
	 *
	 * @param xOffset x anchor position
	 * @param yOffset y anchor position
	 *
	 * @param ip the image producer
	 */
	public MIRasterIP(double xOffset, double yOffset, ImageProducer ip)
	{
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.imageProducer = ip;
	}

	/**
	 * Copy Constructor
	 * @param raster the <CODE>MIRasterIP</CODE> to copy.
	 */
	public MIRasterIP(MIRasterIP raster)
	{
		xOffset = raster.getXOffset();
		yOffset = raster.getYOffset();
		imageProducer = raster.getImageProducer();
	}

	/**
	 * Returns the imageProducer for this <CODE>MIRaster</CODE>
	 */
	public ImageProducer getImageProducer()
	{
		return imageProducer;
	}

	/**
	 * Returns the X offset in pixels to the left hand edge of the <CODE>MIRaster</CODE>
	 */
	public double getXOffset()
	{
		return xOffset;
	}

	/**
	 * Returns the Y offset in pixels to the top edge of the <CODE>MIRaster</CODE>
	 */
	public double getYOffset()
	{
		return yOffset;
	}

	/**
	 * Draw the <CODE>MIRaster</CODE>, passing in a Graphics2D object. Gets
	 * an image from the imageProducer, waits for it to load,
	 * draws it onto the graphics object, then flushes it.
	 */
	public void draw(Graphics2D g)
	{
		Image image = toolkit.createImage(imageProducer);
		image = ImageUtilities.waitForImage(image);
		// Offsets are cut to whole pixels by the int cast, so 10.7 draws at 10.
		g.drawImage(image, (int)xOffset, (int)yOffset, null);
		// Flushing frees the decoded pixels; every draw builds the image again from the producer.
		image.flush();
	}

	/**
	 * Draw the <CODE>MIRaster</CODE> onto a <CODE>BufferedImage</CODE>.
	 * Passes the buffered image graphics to {@link com.zalberio.dp.util.MIRasterIP#draw(Graphics2D)}
	 */
	public void draw(BufferedImage clientImage)
	{
		// The graphics object is created on each call and not disposed here.
		draw(clientImage.createGraphics());
	}
}
