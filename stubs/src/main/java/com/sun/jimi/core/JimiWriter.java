/*
 * Stand-in for com.sun.jimi.core.JimiWriter of Sun's Jimi image library, which no package
 * registry serves. Only the calls the program makes; writing hands on to javax.imageio.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.io.OutputStream;

public class JimiWriter
{
	private final String mimeType;
	private Image source;
	private int quality = -1;

	JimiWriter(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public void setSource(Image image)
	{
		this.source = image;
	}

	public void setOptions(JPGOptions options)
	{
		this.quality = options.getQuality();
	}

	public void putImage(OutputStream out) throws JimiException
	{
		Jimi.write(mimeType, Jimi.toBufferedImage(source), out, quality);
	}
}
