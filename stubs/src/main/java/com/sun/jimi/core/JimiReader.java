/*
 * Stand-in for com.sun.jimi.core.JimiReader of Sun's Jimi image library, which no package
 * registry serves: the reader Jimi.createJimiReader gives, holding the image read.
 */
package com.sun.jimi.core;

import java.awt.Image;

public class JimiReader
{
	private final Image image;

	JimiReader(Image image)
	{
		this.image = image;
	}

	public Image getImage()
	{
		return image;
	}
}
