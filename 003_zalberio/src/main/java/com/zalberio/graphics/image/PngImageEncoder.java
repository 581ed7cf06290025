package com.zalberio.graphics.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An encoder that takes java.awt.Image and outputs a PNG image. You will need
 * to think about whether  the image transparency is preserved prior 
 * to encoding. The image is written through javax.imageio.
 */
 
public class PngImageEncoder {
  /**
   * With the default, output keeps an alpha channel unless the caller passes false.
   */
  public static final boolean DEFAULT_HAS_ALPHA = true;
 
  private Image image = null;
  private boolean hasAlpha;
 
  /**
   * Blocks creating an encoder without an image from outside this class.
   */
  private PngImageEncoder() {
  }
 
 
  /**
   * Creates an object that can encode java.awt.Image into a PNG image which preserves alpha transparency
   * 
   * @param image               the image to encode into format of PNG
   */
  public PngImageEncoder(Image image) {
    this(image, DEFAULT_HAS_ALPHA);
  }
 

  /**
   * Creates an object that can encode java.awt.Image into a PNG image.
   * 
   * @param image               the image to encode into format of PNG
   * @param hasAlpha            the assumed alpha property of the encoded image. 
   */
  public PngImageEncoder(Image image, boolean hasAlpha) {
    this.image = image;
    this.hasAlpha = hasAlpha;
  }
 
  /**
   * Writes a java.awt.Image into an output stream as a PNG image.
   *
   * @param out                 the output stream to write the PNG image
   * @exception Exception       if the image cannot be encoded as a PNG.
   */
  public void toStream(OutputStream out) throws Exception {
    Iterator writers = ImageIO.getImageWritersByFormatName("png");
    if (!writers.hasNext())
      throw new IOException("No PNG image writer");
    ImageWriter writer = (ImageWriter) writers.next();
    // Without alpha the image is drawn onto an opaque RGB image. A null image fails here.
    BufferedImage buffered = ImageUtilities.toBufferedImage(image,
      hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    // The stream itself is flushed but never closed; that is left to the caller.
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try {
      writer.setOutput(ios);
      writer.write(buffered);
    } finally {
      writer.dispose();
      ios.close();
    }
  }
}
