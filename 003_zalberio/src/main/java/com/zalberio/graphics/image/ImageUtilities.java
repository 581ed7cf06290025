package com.zalberio.graphics.image;

import com.zalberio.graphics.ImageWaiter;
import com.zalberio.util.Base64Codec;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Helpers for loading, converting and writing images, through javax.imageio.
 */
public final class ImageUtilities
{
  /**
   * Only static helpers; no instances.
   */
  private ImageUtilities()
  {
  }

  /**
   * Blocks until an image produced asynchronously (e.g. by a Toolkit) has fully loaded.
   * @param image the image
   * @return the same image
   */
  public static Image waitForImage(Image image)
  {
    // A BufferedImage already holds its pixels, so only Toolkit-style images are waited for; null
    // passes through unchanged.
    if (image != null && !(image instanceof BufferedImage))
      new ImageWaiter(Toolkit.getDefaultToolkit()).waitForImage(image);
    return image;
  }

  /**
   * Returns a BufferedImage of the given type holding the image; a BufferedImage already of
   * that type is returned as it is.
   * @param image the image, fully loaded
   * @param type a BufferedImage type, e.g. BufferedImage.TYPE_INT_ARGB
   */
  public static BufferedImage toBufferedImage(Image image, int type)
  {
    // Only an exact type match is returned as it is; a BufferedImage of another type is redrawn
    // into a new one.
    if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type)
      return (BufferedImage) image;
    waitForImage(image);
    int width = image.getWidth(null), height = image.getHeight(null);
    // A width or height of -1 means the size is still unknown, which happens when the image has
    // not finished loading.
    if (width < 0 || height < 0)
      throw new IllegalArgumentException("Image has not loaded");
    // BufferedImage rejects a zero width or height, so an empty image becomes 1x1.
    BufferedImage result = new BufferedImage(Math.max(width, 1), Math.max(height, 1), type);
    Graphics2D g = result.createGraphics();
    try
    {
      // The null observer relies on the image being fully loaded by waitForImage above.
      g.drawImage(image, 0, 0, null);
    }
    finally
    {
      g.dispose();
    }
    return result;
  }

  /**
   * Returns the rendered image as a BufferedImage of the given type.
   */
  public static BufferedImage toBufferedImage(RenderedImage image, int type)
  {
    // A BufferedImage takes the Image path, so it is returned unchanged when its type already
    // matches.
    if (image instanceof BufferedImage)
      return toBufferedImage((Image) image, type);
    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), type);
    Graphics2D g = result.createGraphics();
    try
    {
      // Shifts by the image's minimum x and y so that an image whose origin is not 0,0 lands at
      // the top-left of the result.
      g.drawRenderedImage(image, java.awt.geom.AffineTransform.getTranslateInstance(-image.getMinX(), -image.getMinY()));
    }
    finally
    {
      g.dispose();
    }
    return result;
  }

  /**
   * Writes the image to the stream in the format of the given MIME type, e.g. "image/png".
   * The stream is not closed.
   * @throws IOException if no writer handles the MIME type or writing fails
   */
  public static void toStreamAsMime(OutputStream out, RenderedImage image, String mimeType) throws IOException
  {
    // Only the first registered writer for the MIME type is used.
    Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
    if (!writers.hasNext())
      throw new IOException("No image writer for " + mimeType);
    ImageWriter writer = (ImageWriter) writers.next();
    write(writer, image, out);
  }

  /**
   * Writes the image to the stream with the given writer and its default parameters.
   */
  static void write(ImageWriter writer, RenderedImage image, OutputStream out) throws IOException
  {
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(image);
    }
    finally
    {
      // This runs even when writing fails. The flush pushes buffered bytes to out before the image
      // stream closes; out itself stays open.
      writer.dispose();
      ios.flush();
      ios.close();
    }
  }

  /**
   * Reads an image from a stream; the format is recognised from its content.
   * @throws IOException if the data is not a readable image
   */
  public static BufferedImage getImage(InputStream in) throws IOException
  {
    // ImageIO.read returns null, rather than throwing, when no reader recognises the data.
    BufferedImage image = ImageIO.read(in);
    if (image == null)
      throw new IOException("Unrecognised image data");
    return image;
  }

  /**
   * Reads an image from a "data:" URI (RFC 2397), base64 encoded or not, or from any URL.
   * @throws IOException if the data is not a readable image
   */
  public static BufferedImage getImage(URI uri) throws IOException
  {
    if ("data".equalsIgnoreCase(uri.getScheme()))
    {
      // For "data:image/png;base64,..." the header is "image/png;base64". An empty header, as in
      // "data:,...", means raw bytes.
      String s = uri.getSchemeSpecificPart();
      int comma = s.indexOf(',');
      if (comma < 0)
        throw new IOException("Malformed data URI");
      String header = s.substring(0, comma);
      byte[] data;
      if (header.endsWith(";base64"))
        data = Base64Codec.decode(s.substring(comma + 1).getBytes("US-ASCII"));
      else
        data = s.substring(comma + 1).getBytes("ISO-8859-1");
      return getImage(new ByteArrayInputStream(data));
    }
    // Any other scheme is opened as a URL and closed here, even when reading fails.
    InputStream in = uri.toURL().openStream();
    try
    {
      return getImage(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Reads an image from a stream with the reader registered for a file suffix, e.g. "bmp".
   * @throws IOException if no reader handles the suffix or reading fails
   */
  public static RenderedImage getImageBySuffix(InputStream in, String suffix) throws IOException
  {
    Iterator readers = ImageIO.getImageReadersBySuffix(suffix);
    if (!readers.hasNext())
      throw new IOException("No image reader for suffix " + suffix);
    ImageReader reader = (ImageReader) readers.next();
    ImageInputStream iis = ImageIO.createImageInputStream(in);
    try
    {
      // The second argument, true, allows forward-only seeking. Only the first image, index 0, is
      // read.
      reader.setInput(iis, true);
      return reader.read(0);
    }
    finally
    {
      reader.dispose();
      iis.close();
    }
  }

  /**
   * Loads an image resource found through the given class, e.g. "/images/open.gif".
   * @return the image, or null if the resource does not exist or cannot be read
   */
  public static Image getImage(String resource, Class base)
  {
    // A resource name without a leading "/" is relative to base's package.
    URL url = base.getResource(resource);
    if (url == null)
      return null;
    try
    {
      // Also returns null when no reader recognises the resource.
      return ImageIO.read(url);
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
