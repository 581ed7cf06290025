package com.zalberio.graphics.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.io.OutputStream;

/**
 * An encoder that takes java.awt.Image and outputs a JPEG image. You will need
 * to think about whether  the image transparency is preserved prior 
 * to encoding. 
 */
 
public class JpegImageEncoder {
  /**
   * Used by the one-argument constructor, on the same 0 to 100 scale that setQuality takes.
   */
  public static final int DEFAULT_QUALITY = 100;
 
 
  private Image image = null;
  private JPGOptions options = new JPGOptions();
 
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
    try {
      options.setQuality(quality);
    } catch (Exception e) {
      // a rejected quality value is ignored
    }
  }
 
  /**
   * Returns the JPEG image quality that will apply to the next encoded image.
   *
   * @return returns the quality of the next encoded image in the range 0 - 100
   */
  public int getQuality() {
    return options.getQuality();
  }

 
  /**
   * Sets the JPEG image quality that will apply to the next encoded image.
   *
   * @param quality the JPEG quality of the next encoded image in the range 0 - 100
   */
  public void setQuality(int quality) {
    try {
      options.setQuality(quality);
    } catch (Exception e) {
      // a rejected quality value is ignored
    }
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
      JimiWriter jimiWriter = Jimi.createJimiWriter("image/jpg", out);

      jimiWriter.setSource(image);
      jimiWriter.setOptions(options);
      // This method never closes or flushes out itself; that is left to the caller.
      jimiWriter.putImage(out);
  }
}
