package com.zalberio.graphics.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An encoder that takes java.awt.Image and outputs a JPEG image. You will need
 * to think about whether  the image transparency is preserved prior 
 * to encoding: JPEG has no alpha, so the image is drawn onto an opaque RGB image first.
 * The image is written through javax.imageio.
 */
 
public class JpegImageEncoder {
  /**
   * Used by the one-argument constructor, on the same 0 to 100 scale that setQuality takes.
   */
  public static final int DEFAULT_QUALITY = 100;
 
 
  private Image image = null;
  private int quality = DEFAULT_QUALITY;
 
  /**
   * Blocks creating an encoder without an image from outside this class.
   */
  private JpegImageEncoder() {
  }
 
 
  /**
   * Creates an object that can encode java.awt.Image into a JPEG image at 100% quality
   * 
   * @param image               the image to encode into format of JPEG
   */
  public JpegImageEncoder(Image image) {
    this(image, DEFAULT_QUALITY);
  }
 

  /**
   * Creates an object that can encode java.awt.Image into a JPEG image at the quality requested.
   * 
   * @param image               the image to encode into format of JPEG
   * @param quality             the requested quality for the output JPEG image in the range 0 - 100
   */
  public JpegImageEncoder(Image image, int quality) {
    this.image = image;

    // A value the options reject is dropped silently and the earlier quality stays in force, so
    // getQuality is the way to see what will apply.
    setQuality(quality);
  }
 
  /**
   * Returns the JPEG image quality that will apply to the next encoded image.
   *
   * @return returns the quality of the next encoded image in the range 0 - 100
   */
  public int getQuality() {
    return quality;
  }

 
  /**
   * Sets the JPEG image quality that will apply to the next encoded image.
   *
   * @param quality the JPEG quality of the next encoded image in the range 0 - 100
   */
  public void setQuality(int quality) {
    // a value outside 0 - 100 is ignored
    if (quality >= 0 && quality <= 100)
      this.quality = quality;
  }
 
  /**
   * Writes a java.awt.Image into an output stream as a JPEG image.
   *
   * @param out                 the output stream to write the JPEG image
   * @exception Exception       if the image cannot be encoded as a JPEG.
   */
  public void toStream(OutputStream out) throws Exception {
      // A new writer is made on every call, so one encoder can write its image to several streams,
      // and a quality change between calls takes effect on the next one.
      Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
      if (!writers.hasNext())
        throw new IOException("No JPEG image writer");
      ImageWriter writer = (ImageWriter) writers.next();
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality / 100f);
      BufferedImage rgb = ImageUtilities.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
      // This method never closes out itself; that is left to the caller.
      ImageOutputStream ios = ImageIO.createImageOutputStream(out);
      try {
        writer.setOutput(ios);
        writer.write(null, new IIOImage(rgb, null, null), param);
      } finally {
        writer.dispose();
        ios.close();
      }
  }
}
