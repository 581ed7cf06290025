package com.zalberio.graphics.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Encodes a java.awt.Image as a black and white WBMP (wireless bitmap) through javax.imageio.
 * Each pixel's intensity (0..255) is compared with a threshold: THRESHOLD sets pixels brighter
 * than the threshold white, DITHERFS spreads the difference to the neighbouring pixels
 * (Floyd-Steinberg error diffusion).
 */
public class WBMPEncoder
{
  /**
   * Any type other than DITHERFS thresholds without diffusion.
   */
  public static final int THRESHOLD = 0;
  public static final int DITHERFS = 1;

  private final Image image;
  private final int type;
  private final int threshold;

  /**
   * @param image the image to encode, fully loaded
   * @param type THRESHOLD or DITHERFS
   * @param threshold the intensity, 0 to 255, above which a pixel is white
   */
  public WBMPEncoder(Image image, int type, int threshold)
  {
    this.image = image;
    this.type = type;
    this.threshold = threshold;
  }

  /**
   * Writes the image to the stream as a WBMP; the stream is not closed.
   * @throws IOException if encoding or writing fails
   */
  public void write(OutputStream out) throws IOException
  {
    Iterator writers = ImageIO.getImageWritersByFormatName("wbmp");
    if (!writers.hasNext())
      throw new IOException("No WBMP image writer");
    ImageUtilities.write((ImageWriter) writers.next(), toBinaryImage(), out);
  }

  private BufferedImage toBinaryImage()
  {
    // Alpha is dropped; every pixel is treated as opaque.
    BufferedImage rgb = ImageUtilities.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
    int width = rgb.getWidth(), height = rgb.getHeight();
    float[] intensity = new float[width * height];
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
      {
        int p = rgb.getRGB(x, y);
        // The weights add up to 1, which keeps intensity within 0..255. Pure red (255,0,0) gives
        // 76.2.
        intensity[y * width + x] = 0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff);
      }
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
    WritableRaster raster = result.getRaster();
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
      {
        float old = intensity[y * width + x];
        // In TYPE_BYTE_BINARY's black and white palette, sample 1 is white and 0 is black. With
        // threshold 128, intensity 128 is black and 129 is white.
        int bit = old > threshold ? 1 : 0;
        raster.setSample(x, y, 0, bit);
        if (type == DITHERFS)
        {
          // The error is what the chosen bit missed by. For intensity 100 set black, it is 100;
          // for 200 set white, it is -55. Once spread, intensities can fall outside 0..255.
          float error = old - (bit == 1 ? 255 : 0);
          // The error goes only to pixels not yet visited, in the weights 7, 3, 5 and 1 out of 16.
          // Shares that would fall outside the image are dropped.
          if (x + 1 < width)
            intensity[y * width + x + 1] += error * 7 / 16;
          if (y + 1 < height)
          {
            if (x > 0)
              intensity[(y + 1) * width + x - 1] += error * 3 / 16;
            intensity[(y + 1) * width + x] += error * 5 / 16;
            if (x + 1 < width)
              intensity[(y + 1) * width + x + 1] += error / 16;
          }
        }
      }
    return result;
  }
}
