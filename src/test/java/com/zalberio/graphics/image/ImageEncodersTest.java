/*
 * Each test draws the fixture with image(), encodes it in memory with one encoder, and decodes it
 * through read(), which also checks that the 40 x 30 size survived. The probed pixels lie in the
 * square, on the line or on the untouched background.
 */
package com.zalberio.graphics.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A map-like image (transparent background, filled red square, blue line) is written through the
 * GIF, PNG and JPEG encoders and read back with javax.imageio.
 */
public class ImageEncodersTest
{
  private static BufferedImage image()
  {
    // ARGB and never cleared, so pixels outside the drawing keep alpha 0. The square covers x and
    // y from 5 to 14; the line is column 20, rows 0 to 29.
    BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.red);
    g.fillRect(5, 5, 10, 10);
    g.setColor(Color.blue);
    g.drawLine(20, 0, 20, 29);
    g.dispose();
    return img;
  }

  private static BufferedImage read(ByteArrayOutputStream out) throws Exception
  {
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(40, img.getWidth());
    assertEquals(30, img.getHeight());
    return img;
  }

  @Test
  public void gifKeepsColoursAndTransparency() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GifEncoder(image()).Write(out);
    // The first six bytes are the ASCII GIF signature.
    assertTrue(new String(out.toByteArray(), 0, 6, "US-ASCII").startsWith("GIF8"));
    BufferedImage img = read(out);
    assertEquals(0xffff0000, img.getRGB(7, 7));
    assertEquals(0xff0000ff, img.getRGB(20, 10));
    // The >>> 24 takes the alpha byte without sign; 0 means the transparent background came back
    // transparent.
    assertEquals(0, img.getRGB(35, 25) >>> 24);
  }

  @Test
  public void pngIsLossless() throws Exception
  {
    BufferedImage src = image();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PngImageEncoder(src, true).toStream(out);
    BufferedImage img = read(out);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        assertEquals(src.getRGB(x, y), img.getRGB(x, y));
  }

  @Test
  public void jpegQualityChangesSize() throws Exception
  {
    ByteArrayOutputStream high = new ByteArrayOutputStream();
    new JpegImageEncoder(image(), 95).toStream(high);
    ByteArrayOutputStream low = new ByteArrayOutputStream();
    new JpegImageEncoder(image(), 5).toStream(low);
    assertTrue(low.size() < high.size());

    BufferedImage img = read(high);
    Color c = new Color(img.getRGB(9, 9));
    // JPEG is lossy, so (9, 9) inside the square only has to stay near red.
    assertTrue(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
  }
}
