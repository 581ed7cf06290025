package com.zalberio.graphics.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Encodes a java.awt.Image as a GIF image through javax.imageio. GIF holds at most 256 colours,
 * so the image is first turned into a palette image: an image with 256 colours or fewer (counting
 * one fully transparent entry for pixels with alpha below 128) keeps its exact colours; any other
 * is mapped to the standard 256-colour palette.
 */
public class GifEncoder
{
  private final Image image;

  /**
   * @param image the image to encode, fully loaded
   */
  public GifEncoder(Image image)
  {
    this.image = image;
  }

  /**
   * Writes the image to the stream as a GIF; the stream is not closed.
   * @throws IOException if encoding or writing fails
   */
  public void Write(OutputStream out) throws IOException
  {
    // Uses the first registered GIF writer; none at all is an IOException.
    Iterator writers = ImageIO.getImageWritersByFormatName("gif");
    if (!writers.hasNext())
      throw new IOException("No GIF image writer");
    ImageUtilities.write((ImageWriter) writers.next(), toPaletteImage(image), out);
  }

  static BufferedImage toPaletteImage(Image image)
  {
    // Copies into ARGB so that every source format is read as packed ints with alpha.
    BufferedImage argb = ImageUtilities.toBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    int width = argb.getWidth(), height = argb.getHeight();
    int[] pixels = argb.getRGB(0, 0, width, height, null, 0, width);

    // exact palette when the colours fit
    Map index = new HashMap();
    int transparent = -1;
    // Stops once 257 distinct keys are found; that many rules out an exact palette.
    for (int i = 0; i < pixels.length && index.size() <= 256; i++)
    {
      int p = pixels[i];
      // Alpha below 128 maps to key 0; any other pixel has its alpha forced to 0xff, so 0x80FF0000
      // becomes 0xFFFF0000. Opaque keys are never 0, so 0 stands only for transparency.
      Integer key = new Integer((p >>> 24) < 128 ? 0 : (p | 0xff000000));
      if (!index.containsKey(key))
      {
        // The transparent entry's palette index is the size at the moment it was added.
        if (key.intValue() == 0)
          transparent = index.size();
        index.put(key, new Integer(index.size()));
      }
    }
    if (index.size() <= 256)
    {
      // A one-colour image still gets two palette entries; the extra one stays black and is
      // unused.
      int size = Math.max(index.size(), 2);
      byte[] r = new byte[size], g = new byte[size], b = new byte[size];
      for (Iterator it = index.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry e = (Map.Entry) it.next();
        int rgb = ((Integer) e.getKey()).intValue();
        int i = ((Integer) e.getValue()).intValue();
        // The byte casts keep the low 8 bits of each channel.
        r[i] = (byte) (rgb >> 16);
        g[i] = (byte) (rgb >> 8);
        b[i] = (byte) rgb;
      }
      IndexColorModel cm = transparent >= 0
        ? new IndexColorModel(8, size, r, g, b, transparent)
        : new IndexColorModel(8, size, r, g, b);
      BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
      WritableRaster raster = result.getRaster();
      int[] row = new int[width];
      for (int y = 0; y < height; y++)
      {
        for (int x = 0; x < width; x++)
        {
          int p = pixels[y * width + x];
          Integer key = new Integer((p >>> 24) < 128 ? 0 : (p | 0xff000000));
          row[x] = ((Integer) index.get(key)).intValue();
        }
        raster.setPixels(0, y, width, 1, row);
      }
      return result;
    }

    // With more than 256 colours, drawing into a default TYPE_BYTE_INDEXED image maps each pixel
    // to that type's standard palette.
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
    Graphics2D g2 = result.createGraphics();
    try
    {
      g2.drawImage(argb, 0, 0, null);
    }
    finally
    {
      // Disposed in finally so the graphics context is freed even if drawing throws.
      g2.dispose();
    }
    return result;
  }
}
