/*
 * Stand-in for com.sun.jimi.core.Jimi of Sun's Jimi image library, which no package registry
 * serves. Only the calls the program makes; reading and writing hand on to javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class Jimi
{
	private Jimi()
	{
	}

	/**
	 * Reads an image; returns null if the stream holds no image that javax.imageio reads.
	 */
	public static Image getImage(InputStream in)
	{
		try
		{
			return ImageIO.read(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Reads an image; returns null if the stream holds no readable image.
	 * @param mimeType the type of the image (javax.imageio finds it from the data)
	 */
	public static ImageProducer getImageProducer(InputStream in, String mimeType)
	{
		Image image = getImage(in);
		return (image == null) ? null : image.getSource();
	}

	/**
	 * Reads an image from a URL; returns null if it cannot be read.
	 * @param flags Jimi's loading flags (no effect here)
	 */
	public static ImageProducer getImageProducer(URL url, int flags)
	{
		try
		{
			Image image = ImageIO.read(url);
			return (image == null) ? null : image.getSource();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Checks that the URL holds an image that can be read.
	 */
	public static JimiReader createJimiReader(URL url) throws JimiException
	{
		try
		{
			BufferedImage image = ImageIO.read(url);
			if (image == null)
				throw new JimiException("No reader for " + url);
			return new JimiReader(image);
		}
		catch (IOException e)
		{
			throw new JimiException("Cannot read " + url, e);
		}
	}

	public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException
	{
		return new JimiWriter(mimeType);
	}

	public static void putImage(String mimeType, Image image, OutputStream out) throws JimiException
	{
		write(mimeType, toBufferedImage(image), out, -1);
	}

	public static void putImage(String mimeType, ImageProducer producer, OutputStream out) throws JimiException
	{
		putImage(mimeType, java.awt.Toolkit.getDefaultToolkit().createImage(producer), out);
	}

	static BufferedImage toBufferedImage(Image image) throws JimiException
	{
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		javax.swing.ImageIcon icon = new javax.swing.ImageIcon(image);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		if (w <= 0 || h <= 0)
			throw new JimiException("Image could not be loaded");
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return b;
	}

	/**
	 * Writes through the javax.imageio writer for the MIME type.
	 * @param quality JPEG quality 0..100, or -1 for the writer's default
	 */
	static void write(String mimeType, BufferedImage image, OutputStream out, int quality) throws JimiException
	{
		java.util.Iterator it = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!it.hasNext())
			throw new JimiException("No writer for " + mimeType);
		javax.imageio.ImageWriter writer = (javax.imageio.ImageWriter)it.next();
		BufferedImage img = image;
		if (mimeType.toLowerCase().indexOf("jpeg") >= 0 && image.getColorModel().hasAlpha())
		{
			// JPEG has no alpha channel
			img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(image, 0, 0, java.awt.Color.white, null);
			g.dispose();
		}
		try
		{
			javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
			if (quality >= 0 && param.canWriteCompressed())
			{
				param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality / 100f);
			}
			writer.write(null, new javax.imageio.IIOImage(img, null, null), param);
			ios.flush();
		}
		catch (IOException e)
		{
			throw new JimiException("Cannot write " + mimeType, e);
		}
		finally
		{
			writer.dispose();
		}
	}
}
