package com.zalberio.dp.util;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

/**
 * ImageProducer raster class.
 */
public class MIRasterIP implements MIRaster
{
	private double m_xOff;
	private double m_yOff;
	private ImageProducer m_imageProducer;
	private final Toolkit m_toolkit = Toolkit.getDefaultToolkit();
	private int m_width;
	private int m_height;

	public MIRasterIP(double xOff, double yOff, ImageProducer ip, int width, int height)
	{
		m_xOff = xOff;
		m_yOff = yOff;
		m_imageProducer = ip;
		m_width = width;
		m_height = height;
	}

	/**
	 * Renders the rasterized image onto the Graphics2D.
	 */
	public void draw(Graphics2D g)
	{
		// Waits until the image is fully produced before drawing, because an incomplete image
		// would draw partially or not at all.
		Image img = ImageUtil.waitForImage(m_toolkit.createImage(m_imageProducer));
		try
		{
			g.drawImage(img, (int)m_xOff, (int)m_yOff, null);
		}
		finally
		{
			// Flush failures are swallowed so that they cannot mask an exception from drawImage.
			try
			{
				img.flush();
			}
			catch (Throwable t){}
		}
	}

	/**
	 * Renders the rasterized image onto the given BufferedImage's Graphics
	 * context.
	 */
	public void draw(BufferedImage image)
	{
		// The Graphics created here is owned by this method and always disposed, even if drawing
		// throws.
		Graphics2D g = image.createGraphics();
		try
		{
			draw(g);
		}
		finally
		{
			try
			{
				g.dispose();
			}
			catch (Throwable t){}
		}
	}

	/**
	 * Returns a rectangle describing the bounds of this MIRaster.
	 */
	public DoubleRect getBounds()
	{
		// Bounds are in pixels starting at the offset. For example, offset (10,20) with size
		// 100x50 gives (10,20,110,70).
		return new DoubleRect(m_xOff, m_yOff, m_xOff+m_width, m_yOff+m_height);
	}

	/**
	 * Disposes any internal data and resources
	 */
	public void dispose()
	{
	}
}
