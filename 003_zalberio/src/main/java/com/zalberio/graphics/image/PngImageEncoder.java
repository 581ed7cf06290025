package com.zalberio.graphics.image;

import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.compat.af;
import com.sun.jimi.core.encoder.png.PNGEncoder;
import com.sun.jimi.core.raster.JimiRasterImageImporter;

import java.awt.Image;
import java.io.OutputStream;

/**
 * An encoder that takes java.awt.Image and outputs a PNG image. You will need
 * to think about whether  the image transparency is preserved prior 
 * to encoding. 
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
    PNGEncoder pngEncoder = new PNGEncoder();
    // The flag is passed as a Boolean object; the image source is then read into a memory-backed
    // raster and encoded. A null image fails at getSource.
    pngEncoder.setAlpha(new Boolean(hasAlpha));
 
    ((af) pngEncoder).encodeImage(
      JimiRasterImageImporter.importImage(image.getSource(), new MemoryJimiImageFactory()),
      out
    );
  }
}
