package com.zalberio.graphics.image;

import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.RasterUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;

/**
 * Applies a RasterRendition to an image, with the same filters RasterUtil applies to image
 * producers.
 */
public final class RasterRenditionOps
{
  private RasterRenditionOps()
  {
  }

  /**
   * Returns the image with the rendition's brightness, contrast, grayscale, transparent colour
   * and translucency applied; unset properties leave the image as it is, and a rendition that
   * changes nothing returns the image itself.
   */
  public static RenderedImage applyRasterRendition(RenderedImage image, RasterRendition rendition) throws Exception
  {
    // The image is returned as it is when merging the rendition into the default leaves the
    // default unchanged, so no filter would have any effect.
    RasterRendition style = RasterRendition.getDefaultRendition();
    if (rendition == null || style.equals(merged(style, rendition)))
      return image;
    // The filters run on ARGB pixels, so translucency and a transparent colour can be expressed.
    BufferedImage source = ImageUtilities.toBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    ImageProducer producer = RasterUtil.addRasterFilters(style, rendition, source.getSource());
    Image filtered = Toolkit.getDefaultToolkit().createImage(producer);
    try
    {
      return ImageUtilities.toBufferedImage(filtered, BufferedImage.TYPE_INT_ARGB);
    }
    finally
    {
      // Once the pixels are copied, flush() frees the resources of the Toolkit image built from
      // the producer.
      filtered.flush();
    }
  }

  private static RasterRendition merged(RasterRendition base, RasterRendition rendition)
  {
    RasterRendition copy = base.getCopy();
    copy.merge(rendition);
    return copy;
  }
}
